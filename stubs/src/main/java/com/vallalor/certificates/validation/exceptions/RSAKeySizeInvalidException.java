// Stand-in for the vallalor certificates library's RSAKeySizeInvalidException (not served by any registry).
package com.vallalor.certificates.validation.exceptions;

/**
 * An RSA key is shorter than allowed.
 */
public class RSAKeySizeInvalidException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int m_keySize;
    private final int m_minAllowedKeySize;

    /**
     * @param keySize the key's size in bits
     * @param minAllowedKeySize the smallest size allowed
     */
    public RSAKeySizeInvalidException(int keySize, int minAllowedKeySize) {
        super("The RSA key size " + keySize + " is less than the minimum " + minAllowedKeySize);
        m_keySize = keySize;
        m_minAllowedKeySize = minAllowedKeySize;
    }

    /**
     * @return the key's size in bits
     */
    public int getKeySize() {
        return m_keySize;
    }

    /**
     * @return the smallest size allowed
     */
    public int getMinAllowedKeySize() {
        return m_minAllowedKeySize;
    }
}
