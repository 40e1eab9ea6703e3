// Stand-in for the vallalor certificates library's CertificateDigestAlgorithmValidator (not served by any registry).
// Checks the certificate's real signature algorithm (java.security.cert).
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.CertificateDigestBlocklistException;
import com.vallalor.certificates.validators.CertificateValidator;

import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Rejects certificates signed with a blocked digest, e.g. "SHA1" blocks "SHA1withRSA".
 */
public class CertificateDigestAlgorithmValidator implements CertificateValidator {
    private final Set<String> m_blocklist;

    /**
     * @param blocklistedDigests digest names, compared ignoring case and hyphens ("SHA-1" = "sha1")
     */
    public CertificateDigestAlgorithmValidator(Set<String> blocklistedDigests) {
        m_blocklist = blocklistedDigests.stream().map(CertificateDigestAlgorithmValidator::normalize)
                .collect(Collectors.toSet());
    }

    @Override
    public void validate(X509Certificate certificate) {
        String signatureAlgorithm = certificate.getSigAlgName();
        int with = signatureAlgorithm.toUpperCase(Locale.ROOT).indexOf("WITH");
        String digest = with < 0 ? signatureAlgorithm : signatureAlgorithm.substring(0, with);
        if (m_blocklist.contains(normalize(digest))) {
            throw new CertificateDigestBlocklistException(digest);
        }
    }

    private static String normalize(String digest) {
        return digest.replace("-", "").trim().toUpperCase(Locale.ROOT);
    }
}
