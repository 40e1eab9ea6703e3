// Stand-in for the vallalor certificates library's CertificateUtils (not served by any registry).
// Parses and checks certificates for real with java.security.cert.
package com.vallalor.certificates;

import com.vallalor.certificates.validators.CertificateValidator;
import com.vallalor.certificates.validators.KeyValidator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

/**
 * Certificate reading, checking and password file helpers.
 */
public final class CertificateUtils {
    private static final String PEM_BEGIN = "-----BEGIN";

    private CertificateUtils() {
    }

    /**
     * Reads the X.509 certificates of a PEM or DER file and checks each of them.
     *
     * @param path the certificate file
     * @param certificateValidators rules every certificate must meet
     * @param keyValidators rules every certificate's public key must meet
     * @return the first certificate in the file
     * @throws CertificateException if the file holds no certificate or one cannot be parsed
     * @throws IOException if the file cannot be read
     */
    public static X509Certificate getCertificateFromFile(String path,
                                                         List<CertificateValidator> certificateValidators,
                                                         List<KeyValidator> keyValidators) throws CertificateException, IOException {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            return validate(CertificateFactory.getInstance("X.509").generateCertificates(in),
                    certificateValidators, keyValidators);
        }
    }

    /**
     * Reads the X.509 certificates of PEM text, or of bare Base64 as in SAML metadata, and checks
     * each of them.
     *
     * @param content the certificate text
     * @param certificateValidators rules every certificate must meet
     * @param keyValidators rules every certificate's public key must meet
     * @return the first certificate
     * @throws CertificateException if the text holds no certificate or one cannot be parsed
     */
    public static X509Certificate getCertificateFromString(String content,
                                                           List<CertificateValidator> certificateValidators,
                                                           List<KeyValidator> keyValidators) throws CertificateException {
        byte[] bytes;
        if (content.contains(PEM_BEGIN)) {
            bytes = content.getBytes(StandardCharsets.US_ASCII);
        } else {
            try {
                bytes = Base64.getMimeDecoder().decode(content.trim());
            } catch (IllegalArgumentException e) {
                throw new CertificateException("The certificate text is neither PEM nor Base64", e);
            }
        }
        return validate(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(bytes)),
                certificateValidators, keyValidators);
    }

    private static X509Certificate validate(Collection<? extends Certificate> certificates,
                                            List<CertificateValidator> certificateValidators,
                                            List<KeyValidator> keyValidators) throws CertificateException {
        List<X509Certificate> x509Certificates = new ArrayList<>();
        for (Certificate certificate : certificates) {
            if (certificate instanceof X509Certificate) {
                x509Certificates.add((X509Certificate) certificate);
            }
        }
        if (x509Certificates.isEmpty()) {
            throw new CertificateException("No X.509 certificate found");
        }
        for (X509Certificate certificate : x509Certificates) {
            certificateValidators.forEach(validator -> validator.validate(certificate));
            keyValidators.forEach(validator -> validator.validate(certificate.getPublicKey()));
        }
        return x509Certificates.get(0);
    }

    /**
     * Writes a password to a file readable only by its owner (where the file system has POSIX
     * permissions), replacing any earlier content. The file holds the password with no newline.
     *
     * @param path the file
     * @param password the password
     * @throws java.io.UncheckedIOException if the file cannot be written
     */
    public static void writePasswordToFile(Path path, String password) {
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.write(path, password.getBytes(StandardCharsets.UTF_8));
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
