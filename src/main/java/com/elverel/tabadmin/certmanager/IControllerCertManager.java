package com.elverel.tabadmin.certmanager;

import com.vallalor.certificates.ICertManagerDelegate;

import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.Set;

/**
 * Controller certificate operations on top of the shared delegate; every method may throw any
 * checked exception.
 */
public interface IControllerCertManager extends ICertManagerDelegate
{
    /**
     * Generates a self-signed CA certificate and its key in a keystore.
     * @param caKeyPassword The password that protects the CA private key.
     * @param caKeyStorePath File path of the keystore that receives the CA certificate and key.
     * @param caStorePassword The password that protects the CA keystore.
     * @return The generated CA Certificate.
     */
    Certificate generateCACertificate(String caKeyPassword, Path caKeyStorePath, String caStorePassword) throws Exception;

    /**
     * Retrieves a Certificate from a keystore.
     * @param keyStorePath The file path of the keystore.
     * @param storePassword The keystore password.
     * @param alias The alias used to retrieve the Certificate.
     * @return The Certificate matching the alias.
     */
    Certificate getCertificate(Path keyStorePath, String storePassword, String alias) throws Exception;

    /**
     * Generates an SSL certificate signed by the CA in a keystore.
     * @param hostname The certificate's subject common name.
     * @param machineNames The subject alternative names for the certificate.
     * @param caKeystorePath File path of the keystore containing the CA certificate and key.
     * @param sslKeyStorePath File path of the keystore that receives the signed certificate and its key.
     * @param storePassword The password of the keystores.
     * @param keyPassword The password of the SSL private key.
     */
    void generateAndSignSSLCertificate(String hostname, Set<String> machineNames, Path caKeystorePath, Path sslKeyStorePath, String storePassword, String keyPassword) throws Exception;
}
