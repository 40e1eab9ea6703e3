package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.vallalor.certificates.CertificateUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * Writes JKS keystores and truststores from PEM certificates and encrypted PEM keys held in the
 * configuration, for the deployers.
 */
public final class KeyStoreFiles {
    private KeyStoreFiles() {
    }

    /**
     * Writes a truststore that trusts the given certificates.
     *
     * @param file the truststore file
     * @param password its password
     * @param alias the alias of the first certificate; later ones get a number appended
     * @param certificatesPem one or more PEM certificates
     */
    public static void writeTrustStore(Path file, String password, String alias, String certificatesPem)
            throws IOException, GeneralSecurityException {
        KeyStore store = newKeyStore();
        int index = 0;
        for (Certificate certificate : readCertificates(certificatesPem)) {
            // Example: alias "ca" with three certificates gives the entries ca, ca1 and ca2.
            store.setCertificateEntry(index == 0 ? alias : alias + index, certificate);
            index++;
        }
        write(store, file, password);
    }

    /**
     * Writes a keystore with one private key and its certificate chain: openssl bundles them into
     * a PKCS#12 file, which keytool imports into a new JKS keystore. The files holding the key and
     * the passwords on the way are removed afterwards.
     *
     * @param environment the service environment, whose openssl, keytool and temp folder are used
     * @param file the keystore file
     * @param password the password of the keystore and of the key entry
     * @param alias the key entry's alias
     * @param certificatesPem the PEM certificate chain
     * @param keyPem the PEM private key, encrypted with the passphrase
     * @param keyPassphrase the passphrase of the key
     */
    public static void writeKeyStore(ServiceEnvironment environment, Path file, String password, String alias,
            String certificatesPem, String keyPem, String keyPassphrase) throws Exception {
        JavaCertManager certManager = new JavaCertManager(environment);
        // The temp folder is created if missing, and each call gets its own subdirectory, so
        // concurrent calls never share these files.
        Path work = Files.createTempDirectory(Files.createDirectories(environment.getTempDir()), "keystore");
        try {
            Path certificateFile = Files.writeString(work.resolve("certificate.pem"), certificatesPem);
            Path keyFile = Files.writeString(work.resolve("key.pem"), keyPem);
            Path keyPassphraseFile = work.resolve("key.passphrase");
            CertificateUtils.writePasswordToFile(keyPassphraseFile, keyPassphrase);
            Path passwordFile = work.resolve("keystore.password");
            CertificateUtils.writePasswordToFile(passwordFile, password);
            Path bundle = work.resolve("keystore.p12");
            certManager.generatePkcs12FromCertAndKey(certificateFile, keyFile, bundle, keyPassphraseFile, passwordFile, alias);
            Files.createDirectories(file.toAbsolutePath().getParent());
            certManager.createEmptyKeystoreFile("JKS", file, password);
            // The same password file is passed for every password the import needs, so the bundle,
            // the keystore and the key entry all share one password.
            certManager.importPkcs12WithCertAndKeyIntoKeystore(passwordFile, passwordFile, file, bundle, passwordFile, alias);
        } finally {
            // Runs on failure too, removing the files with the key, passphrase and password;
            // deleteQuietly swallows its own errors, so a failed delete never hides the original
            // exception.
            FileUtils.deleteQuietly(work.toFile());
        }
    }

    private static KeyStore newKeyStore() throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading from a null stream initializes an empty keystore; entries cannot be set before a
        // load.
        store.load(null, null);
        return store;
    }

    private static Collection<? extends Certificate> readCertificates(String pem) throws GeneralSecurityException {
        // PEM is ASCII text; the factory reads every certificate in the string in sequence.
        return CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    private static void write(KeyStore store, Path file, String password) throws IOException, GeneralSecurityException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        // newOutputStream truncates an existing file, so the whole store is replaced.
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }
}
