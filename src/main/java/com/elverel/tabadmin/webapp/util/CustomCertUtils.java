/*
 * Decodes a Base64 certificate string and parses it as X.509. It then copies the issuer, subject,
 * SHA-1 and SHA-256 fingerprints and validity dates into a CustomCertificateInfoType. Bytes that
 * do not parse as a certificate become a RestException with the BAD_PARAMS code.
 */
package com.elverel.tabadmin.webapp.util;

import com.elverel.tabadmin.certmanager.SslCertUtils;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.CustomCertificateInfoType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for dealing with Custom SSL certificates
 */
public class CustomCertUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomCertUtils.class);

    /**
     * Takes a base64 encoded certificate and extracts important fields
     * required by the REST API
     *
     * @param serializedCert - base64 encoded certificate
     */
    public static CustomCertificateInfoType extractFieldsFromCertificate(final String serializedCert)
            throws IOException
    {
        X509Certificate certificate;

        // Invalid Base64 makes decode throw IllegalArgumentException, which the
        // CertificateException catch does not handle, so it reaches the caller unchanged.
        try (final InputStream stream = new ByteArrayInputStream(Base64.getDecoder().decode(serializedCert)))
        {
            // generateCertificate reads one certificate from the stream. The cast holds because an
            // X.509 factory produces X509Certificate instances.
            certificate = (X509Certificate) CertificateFactory
                    .getInstance("X.509")
                    .generateCertificate(stream);

            LOGGER.info("Successfully parsed certificate with subject '{}'", certificate.getSubjectX500Principal().getName());
        }
        catch (CertificateException e)
        {
            throw new RestException(
                    RestApiErrorResponseCode.BAD_PARAMS,
                    "errors.bad_params.summary",
                    "errors.bad_params.certificates.file_is_not_a_cert",
                    e);
        }

        // These run after the stream is closed, since they need only the parsed certificate
        // object.
        final String sha1Fingerprint = SslCertUtils.getCertSHA1Thumbprint(certificate);
        final String sha256fingerprint = SslCertUtils.getCertSHA256Thumbprint(certificate);

        CustomCertificateInfoType certInfo = new CustomCertificateInfoType();
        // Each setter returns the info object, which allows this chain. The validity window is the
        // certificate's notBefore and notAfter dates.
        certInfo.setIssuerName(certificate.getIssuerX500Principal().getName())
                .setSubjectName(certificate.getSubjectX500Principal().getName())
                .setSha1Fingerprint(sha1Fingerprint)
                .setSha256Fingerprint(sha256fingerprint)
                .setValidFrom(certificate.getNotBefore())
                .setValidUntil(certificate.getNotAfter());

        return certInfo;
    }
}
