/*
 * Checks that ControllerCertManager creates a CA certificate in one key store and then an SSL
 * certificate for a node, signed by that CA, in another. It uses the JDK's keytool and
 * /usr/bin/openssl. The test reads the SSL store back through the KeyStore API to check the
 * signature, subject and alternative names. It also checks that the work directory is left holding
 * only the serial file.
 */
package com.elverel.tabadmin.certmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerCertManagerTest {

    @TempDir
    Path m_dir;

    @Test
    void generatesCaThenSslCertificateSignedByIt() throws Exception {
        // The key stores live outside this subdirectory, so the cleanup check at the end sees only
        // files the manager wrote there.
        Path temp = Files.createDirectory(m_dir.resolve("temp"));
        IControllerCertManager certManager = new ControllerCertManager(temp,
                Paths.get(System.getProperty("java.home"), "bin", "keytool"), Paths.get("/usr/bin/openssl"));
        Path caStore = m_dir.resolve("ca.jks");
        Path sslStore = m_dir.resolve("ssl.jks");

        Certificate ca = certManager.generateCACertificate("keypass", caStore, "storepass");
        certManager.generateAndSignSSLCertificate("node1", Set.of("node1", "node1.example"),
                caStore, sslStore, "storepass", "keypass");

        // Reading the CA store back by alias must return a certificate equal to the one
        // generateCACertificate returned.
        assertEquals(ca, certManager.getCertificate(caStore, "storepass", ControllerCertManager.CA_CERTIFICATE_ALIAS));
        KeyStore ssl = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(sslStore)) {
            ssl.load(in, "storepass".toCharArray());
        }
        Certificate[] chain = ssl.getCertificateChain(ControllerCertManager.SSL_CERTIFICATE_ALIAS);
        X509Certificate sslCert = (X509Certificate) chain[0];
        // verify throws if the certificate was not signed with the CA's key, so no separate
        // assertion is needed.
        sslCert.verify(ca.getPublicKey());
        assertEquals("CN=node1", sslCert.getSubjectX500Principal().getName());
        // Each alternative name is a two-element list whose second item holds the DNS name as a
        // String; sorting makes the comparison independent of order.
        List<String> altNames = sslCert.getSubjectAlternativeNames().stream()
                .map(name -> (String) name.get(1)).sorted().collect(Collectors.toList());
        assertEquals(List.of("node1", "node1.example"), altNames);
        try (Stream<Path> left = Files.list(temp)) {
            // cacert.srl is the serial-number file that openssl keeps for its CA; allMatch is also
            // true when the directory is empty.
            assertTrue(left.allMatch(p -> p.getFileName().toString().equals("cacert.srl")), "temp files removed");
        }
    }
}
