// Stand-in for the vallalor certificates library's CertificateDigestBlocklistException (not served by any registry).
package com.vallalor.certificates.validation.exceptions;

/**
 * A certificate is signed with a digest algorithm on the block list.
 */
public class CertificateDigestBlocklistException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param digestAlgorithm the blocked digest algorithm
     */
    public CertificateDigestBlocklistException(String digestAlgorithm) {
        super("The certificate is signed with the blocked digest algorithm " + digestAlgorithm);
    }
}
