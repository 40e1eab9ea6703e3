// Stand-in for the vallalor certificates library's CertificateValidator (not served by any registry).
package com.vallalor.certificates.validators;

import java.security.cert.X509Certificate;

/**
 * A rule a certificate must meet; throws an unchecked exception when it does not.
 */
public interface CertificateValidator {
    /**
     * @param certificate the certificate to check
     */
    void validate(X509Certificate certificate);
}
