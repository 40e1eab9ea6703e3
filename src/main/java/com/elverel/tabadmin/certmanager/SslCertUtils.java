package com.elverel.tabadmin.certmanager;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslCertUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SslCertUtils.class);
    public static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    public static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
    /**
     * The lookahead splits just before each BEGIN marker, so every piece keeps its own header
     * instead of losing it to the split.
     */
    private static final String BUNDLE_SPLIT_REGEX = String.format("(?=%s)", BEGIN_CERTIFICATE); // ?= keeps the separator

    public static boolean certStillValid(X509Certificate certificate) {
        return certStillValid(certificate, 0);
    }

    /**
     * A certificate counts as valid only if it is still valid minDaysValid days from now; 0 checks
     * the current moment, 30 asks whether it survives the next month.
     */
    public static boolean certStillValid(X509Certificate certificate, int minDaysValid) {
        boolean certStillValid = false;
        Date dateToCheck = Date.from(Instant.now().plus(minDaysValid, ChronoUnit.DAYS));
        try {
            LOGGER.info("Checking validity of certificate {}:{} on {}. Cert start {}, expiry {}.", certificate.getSubjectDN(),
                certificate.getSerialNumber(), dateToCheck, certificate.getNotBefore(), certificate.getNotAfter());
            certificate.checkValidity(dateToCheck);
            certStillValid = true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            LOGGER.info("Certificate will be invalid on {}.", dateToCheck);
        }
        return certStillValid;
    }

    /**
     * Retrieves CA cert from a list of certificates
     *
     * @param certs Certificate list
     * @return Optional as the CA cert might not be present in tableau certificates
     */
    public static Optional<X509Certificate> getCaCert(Certificate[] certs) {
        // Every entry is cast to X509Certificate, so a non-X.509 certificate in the array throws
        // ClassCastException. The first CA match wins.
        for (Certificate cert : certs) {
            X509Certificate x509Cert = (X509Certificate) cert;

            // getBasicConstraints returns -1 for non-CA certificates, so only entries marked as
            // CAs get past this check.
            if (x509Cert.getBasicConstraints() != -1) {
                // Check KeyUsage: KeyCertSign (bit 5) should be set for CA certificates
                boolean[] keyUsage = x509Cert.getKeyUsage();

                // keyUsage is null when the extension is absent; such certificates are skipped
                // even if basic constraints mark them as a CA.
                if (keyUsage != null && keyUsage[5]) {
                    LOGGER.info("Found CA cert {} with serial {}.", x509Cert.getSubjectDN(), x509Cert.getSerialNumber());
                    return Optional.of(x509Cert);
                }
            }
        }
        return Optional.empty();
    }

    public static String getCertSHA1Thumbprint(X509Certificate cert) {
        return getCertThumbprint(cert, "SHA-1");
    }

    public static String getCertSHA256Thumbprint(X509Certificate cert) {
        return getCertThumbprint(cert, "SHA-256");
    }

    private static String getCertThumbprint(X509Certificate cert, String algorithm) {
        String thumbprint = "";
        try {
            // The digest covers the DER encoding, so the same certificate yields the same
            // thumbprint whatever text form it was loaded from.
            String rawThumbprint = DatatypeConverter.printHexBinary(
                MessageDigest.getInstance(algorithm).digest(cert.getEncoded())
            );
            // Hex is grouped in byte pairs, e.g. "AB12CD" becomes "AB 12 CD".
            thumbprint = Joiner.on(" ").join(Splitter.fixedLength(2).split(rawThumbprint)).toUpperCase();
        } catch (Exception e) {
            LOGGER.warn("Failed to generate certificate thumbprint.", e);
        }

        return thumbprint;
    }

    /**
     * Given a byte string that might consist of one, or more PEM-encoded X.509 certificates, split it into individual certificates
     * as byte arrays.  This method only parses PEM-encoded certificates, it will ignore other content in the input.
     *
     * @param certOrBundle PEM-encoded certificate or certificate bundle
     * @return A {@link List} containing one byte[] per certificate.  Note that a byte[] in the return is actually a fully
     *         PEM-encoded certificate, including {@link #BEGIN_CERTIFICATE} and {@link #END_CERTIFICATE}.
     */
    public static List<byte[]> splitPEMIntoCerts(byte[] certOrBundle) {
        LOGGER.debug("incoming PEM or PEM bundle: {}", certOrBundle);
        String pemString = new String(certOrBundle, StandardCharsets.UTF_8);
        String[] certs = pemString.split(SslCertUtils.BUNDLE_SPLIT_REGEX);

        return Arrays.asList(certs)
            .stream()
            .peek(s -> LOGGER.debug("single cert: >{}<", s))
            .map(String::trim)
            .map(s -> s.contains(SslCertUtils.END_CERTIFICATE)
                ? s.substring(0, s.indexOf(SslCertUtils.END_CERTIFICATE) + SslCertUtils.END_CERTIFICATE.length())
                : s)
            .filter(s -> s.startsWith(SslCertUtils.BEGIN_CERTIFICATE))
            .filter(s -> s.endsWith(SslCertUtils.END_CERTIFICATE))
            .map(s -> s.getBytes(StandardCharsets.UTF_8))
            .collect(Collectors.toList());
    }
}
