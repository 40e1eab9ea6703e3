/*
 * Declares the certificate and keystore operations that callers depend on. It covers creating a
 * certificate with an unencrypted key, with a SAN extension name, with an encrypted key or as an
 * EC variant. It also covers bundling a certificate and key into PKCS#12 and importing that into a
 * keystore, converting PEM to DER, and importing, checking, deleting and reading keystore entries.
 * Every method is declared to throw Exception, so callers must catch or propagate it. Paths,
 * passwords and aliases arrive on each call rather than through setup methods.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Internal java certificates helper functions interface.
 *
 */
public interface IJavaCertManager {

    /**
     * Takes an alias and no passphrase, unlike the encrypted variants; the OpenSSL config path is
     * the last argument, as in each of the four generate methods.
     */
    void generatePkcs10CertAndUnencryptedKey(Path certFilePath,
                                             Path keyFilePath,
                                             String subjectName,
                                             int serialId,
                                             String alias,
                                             Path openSSLConfigFilePath) throws Exception;

    /**
     * Same arguments as the plain unencrypted variant, with sanExtensionName inserted just before
     * the config path.
     */
    void generatePkcs10CertAndUnencryptedKeyWithSAN(Path certFilePath,
                                                    Path keyFilePath,
                                                    String subjectName,
                                                    int serialId,
                                                    String alias,
                                                    String sanExtensionName,
                                                    Path openSSLConfigFilePath) throws Exception;

    /**
     * Takes both a passphrase string and a keyPassFilePath, and no alias.
     */
    void generatePkcs10CertAndEncryptedKey(Path certFilePath,
                                           Path keyFilePath,
                                           String subjectName,
                                           int serialId,
                                           String passphrase,
                                           Path keyPassFilePath,
                                           Path openSSLConfigFilePath) throws Exception;

    /**
     * Argument order differs from the other generate methods: key path comes before cert path and
     * serialId before subjectName, so positional calls must follow this order; only
     * keyPassFilePath is passed, with no passphrase string.
     */
    void generatePkcs10CertAndEncryptedKeyWithEC(Path keyFilePath,
                                                 Path certFilePath,
                                                 int serialId,
                                                 String subjectName,
                                                 Path keyPassFilePath,
                                                 Path openSSLConfigFilePath) throws Exception;

    /**
     * Takes a caFilePath alongside the cert and key, plus both a storePassFilePath and a
     * specifiedStorePassword string.
     */
    void generatePkcs12FromCertAndKey(Path certFilePath,
                                      Path keyFilePath,
                                      Path pkcs12FilePath,
                                      Path caFilePath,
                                      Path storePassFilePath,
                                      String specifiedStorePassword) throws Exception;

    /**
     * Has two password-file paths, one for the PKCS#12 store and one for the destination keystore,
     * plus a specifiedPassword string.
     */
    void importPkcs12WithCertAndKeyIntoKeystore(Path pkcs12FilePath,
                                                Path caFilePath,
                                                Path keystoreFilePath,
                                                Path storePassFilePath,
                                                Path keystorePassFilePath,
                                                String specifiedPassword) throws Exception;

    void convertPkcs10CertFromPEMToDER(Path certFilePath, Path destCertFilePath) throws Exception;

    /**
     * Takes the keystore password as a String rather than a file path, as do the keystore methods
     * that follow.
     */
    void importDERCertIntoJavaKeystore(Path certFilePath,
                                       String alias,
                                       Path keystoreFilePath,
                                       String keystorePassword) throws Exception;

    boolean isCertInJavaKeystore(String keystoreCertAlias,
                                 Path keystoreFilePath,
                                 String keystorePassword) throws Exception;

    /**
     * Same argument order as isCertInJavaKeystore: alias, keystore path, then password.
     */
    void deleteExistingCertFromJavaKeystore(String javaCertAlias,
                                            Path keystoreFilePath,
                                            String keystorePassword) throws Exception;

    /**
     * Unlike isCertInJavaKeystore, the password comes before the path, and the keystore type is
     * passed explicitly.
     */
    X509Certificate readCertFromKeystore(String keystoreCertAlias,
                                         String keyStorePassword,
                                         Path keyStorePath,
                                         String keystoreType) throws Exception;

    /**
     * Returns a KeyStore; password precedes destPath and keystoreType.
     */
    KeyStore createEmptyKeystoreFile(String password, Path destPath, String keystoreType) throws Exception;
}
