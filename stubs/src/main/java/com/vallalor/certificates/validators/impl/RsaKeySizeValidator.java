// Stand-in for the vallalor certificates library's RsaKeySizeValidator (not served by any registry).
package com.vallalor.certificates.validators.impl;

import com.vallalor.certificates.validation.exceptions.RSAKeySizeInvalidException;
import com.vallalor.certificates.validators.KeyValidator;

import java.security.Key;
import java.security.interfaces.RSAKey;

/**
 * Rejects RSA keys shorter than a minimum; other keys pass.
 */
public class RsaKeySizeValidator implements KeyValidator {
    private final int m_minKeySize;

    /**
     * @param minKeySize the smallest modulus size allowed, in bits
     */
    public RsaKeySizeValidator(int minKeySize) {
        m_minKeySize = minKeySize;
    }

    @Override
    public void validate(Key key) {
        if (key instanceof RSAKey) {
            int keySize = ((RSAKey) key).getModulus().bitLength();
            if (keySize < m_minKeySize) {
                throw new RSAKeySizeInvalidException(keySize, m_minKeySize);
            }
        }
    }
}
