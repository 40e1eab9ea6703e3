/*
 * Builds a Thrift certificate and encrypted private key and returns them as in-memory strings
 * together with their passphrase. A fresh passphrase goes to a temp file, JavaCertManager writes
 * the key and PEM certificate into the same temp directory, both are read back, and all three temp
 * files are deleted before returning.
 */
package com.elverel.tabadmin.certmanager;

import com.vallalor.certificates.CertificateUtils;
import com.vallalor.utils.PasswordGenerator;

import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for generating the certificate and key used by Thrift.
 */
public class ThriftCertificateHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThriftCertificateHelper.class);

    public static CertificateKeyPair generateKeyPair(Path keytoolExecPath, Path opensslExecPath, Path opensslConfPath, Path tempDirPath) {
        final Path privateKeyPath = tempDirPath.resolve("thrift_mtls_key.key");
        final Path publicCertPath = tempDirPath.resolve("thrift_mtls_cert.pem");
        final Path passphraseFilePath = tempDirPath.resolve("thrift_tmls_key_passphrase.txt");

        try {
            // The passphrase is kept in memory for the result and also written to disk, because
            // the generator takes it by file path.
            final String passphrase = PasswordGenerator.generatePassword();
            CertificateUtils.writePasswordToFile(passphraseFilePath, passphrase);

            LOGGER.debug("Generating private key {} and matching public cert {}", privateKeyPath, publicCertPath);

            IJavaCertManager certManager = new JavaCertManager(keytoolExecPath, opensslExecPath);
            certManager.generatePkcs10CertAndEncryptedKey(
                publicCertPath, privateKeyPath, "rsa:2048", 1825, "/CN=*", opensslConfPath, passphraseFilePath);

            final String privateKey = CertificateFileUtilities.readFile(privateKeyPath);
            final String publicCert = CertificateFileUtilities.readFile(publicCertPath);

            return new CertificateKeyPair(privateKey, publicCert, passphrase);
        } catch (Exception e) {
            // Any failure, from writing the passphrase to reading the files back, surfaces as an
            // unchecked exception wrapping the cause.
            throw new RuntimeException(e);
        } finally {
            // This runs on success and failure alike, so no key, certificate or passphrase file is
            // left behind; deleteQuietly ignores files that were never created.
            FileUtils.deleteQuietly(privateKeyPath.toFile());
            FileUtils.deleteQuietly(publicCertPath.toFile());
            FileUtils.deleteQuietly(passphraseFilePath.toFile());
        }
    }
}
