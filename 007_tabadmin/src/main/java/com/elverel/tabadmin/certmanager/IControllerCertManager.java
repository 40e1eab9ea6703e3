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
     * Generates a CA Certificate in a truststore.
     * @param subjectName Specifies the certificate's subject name.
     * @param destination File path of the Truststore containing the generated Certificate.
     * @param alias The alias needed to retrieve the Certificate.
     * @return The generated CA Certificate.
     */
    Certificate generateCACertificate(String subjectName, Path destination, String alias) throws Exception;

    /**
     * Retrieves a Certificate from a Truststore.
     * @param trustStore The file path of the truststore.
     * @param certAlias The alias used to retrieve the Certificate.
     * @param trustStorePassword The truststore password.
     * @return The Certificate matching the certAlias.
     */
    Certificate getCertificate(Path trustStore, String certAlias, String trustStorePassword) throws Exception;

    /**
     * Generates a CA-signed SSL certificate in PEM format.
     * @param subjectName Contains subject name information.
     * @param subjectAltNames The subject alternative names for the certificate
     * @param privateKeyPemFile Where to save the generated private key in pem format.
     * @param publicCertPemFile  Where to save the generated public certificate in pem format.
     * @param rootP12File File path of the root Truststore containing the CA Certificate used to sign the new cert.
     * @param rootP12Password The password used to decrypt the root truststore.
     */
    void generateAndSignSSLCertificate(String subjectName, Set<String> subjectAltNames, Path privateKeyPemFile, Path publicCertPemFile, Path rootP12File, String rootP12Password) throws Exception;
}
