// Stand-in for the vallalor crypto library's SecretKeyGenerator (not served by any registry).
// Generates real random keys with javax.crypto.KeyGenerator.
package com.vallalor.crypto.util;

import com.vallalor.crypto.EncryptionAlgorithm;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Generates new random secret keys.
 */
public final class SecretKeyGenerator {
    private static final SecureRandom s_random = new SecureRandom();

    private SecretKeyGenerator() {
    }

    /**
     * @param algorithm the algorithm the key is for
     * @return a new random key of the algorithm's size
     * @throws NoSuchAlgorithmException if the JDK lacks the algorithm
     */
    public static SecretKey generateKey(EncryptionAlgorithm algorithm) throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm.getKeyAlgorithm());
        generator.init(algorithm.getKeySize(), s_random);
        return generator.generateKey();
    }
}
