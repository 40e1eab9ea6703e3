// Stand-in for the vallalor certificates library's CertManager (not served by any registry).
// Keeps a real trusted certificate store: the JDK's default trusted certificates plus the ones
// added here, which can be saved to a key store file (javax.net.ssl.trustStore when set, else
// <user home>/.certmanager/truststore.p12).
package com.vallalor.certificates;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Certificate encoding and the trusted certificate store.
 */
public class CertManager {
    private static final Logger s_logger = LoggerFactory.getLogger(CertManager.class);
    private static final int PEM_LINE_LENGTH = 64;
    /**
     * Certificates trusted in this process, by alias.
     */
    private static final Map<String, Certificate> s_addedCertificates = new ConcurrentHashMap<>();

    /**
     * @param certificate a certificate
     * @return it in PEM form
     * @throws CertificateEncodingException if it cannot be encoded
     */
    public static String encodeCertificateToPEM(Certificate certificate) throws CertificateEncodingException {
        Preconditions.checkNotNull(certificate, "certificate");
        String body = Base64.getMimeEncoder(PEM_LINE_LENGTH, "\n".getBytes()).encodeToString(certificate.getEncoded());
        return "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * @return a key store with the JDK's default trusted certificates, those in the trusted store
     *         file and those added in this process
     */
    public static KeyStore getDefaultTrustedKeyStore() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        int index = 0;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    trusted.setCertificateEntry("default-" + index++, certificate);
                }
            }
        }
        KeyStore fileStore = loadTrustStoreFile();
        for (String alias : Collections.list(fileStore.aliases())) {
            trusted.setCertificateEntry(alias, fileStore.getCertificate(alias));
        }
        for (Map.Entry<String, Certificate> entry : s_addedCertificates.entrySet()) {
            trusted.setCertificateEntry(entry.getKey(), entry.getValue());
        }
        return trusted;
    }

    /**
     * Trusts a certificate from now on in this process and, if asked, in the trusted store file.
     *
     * @param certificate the certificate to trust
     * @param alias the name to keep it under; replaces a certificate already under it
     * @param saveFile whether the trusted store file is updated too
     */
    public void addCertificateToTrustedStore(Certificate certificate, String alias, boolean saveFile)
            throws IOException, GeneralSecurityException {
        Preconditions.checkNotNull(certificate, "certificate");
        Preconditions.checkNotNull(alias, "alias");
        s_addedCertificates.put(alias, certificate);
        if (saveFile) {
            KeyStore fileStore = loadTrustStoreFile();
            fileStore.setCertificateEntry(alias, certificate);
            Path file = getTrustStoreFile();
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (OutputStream out = Files.newOutputStream(file)) {
                fileStore.store(out, getTrustStorePassword());
            }
            s_logger.info("Saved trusted certificate {} to {}", alias, file);
        }
    }

    private static KeyStore loadTrustStoreFile() throws IOException, GeneralSecurityException {
        Path file = getTrustStoreFile();
        if (Files.exists(file)) {
            return KeyStore.getInstance(file.toFile(), getTrustStorePassword());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        return keyStore;
    }

    private static Path getTrustStoreFile() {
        String configured = System.getProperty("javax.net.ssl.trustStore");
        return configured != null ? Paths.get(configured)
                : Paths.get(System.getProperty("user.home"), ".certmanager", "truststore.p12");
    }

    private static char[] getTrustStorePassword() {
        return System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    }
}
