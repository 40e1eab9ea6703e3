// Stand-in for the vallalor crypto library's EncryptionAlgorithm (not served by any registry).
// The algorithm does the real work with javax.crypto: AES in GCM mode with a random 12-byte IV.
package com.vallalor.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Symmetric algorithms for master and configuration keys.
 */
public enum EncryptionAlgorithm {
    AES_GCM_256("AES", 256);

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom s_random = new SecureRandom();

    private final String m_keyAlgorithm;
    private final int m_keySize;

    EncryptionAlgorithm(String keyAlgorithm, int keySize) {
        m_keyAlgorithm = keyAlgorithm;
        m_keySize = keySize;
    }

    /**
     * @return the JCA name of the key algorithm
     */
    public String getKeyAlgorithm() {
        return m_keyAlgorithm;
    }

    /**
     * @return the key size in bits
     */
    public int getKeySize() {
        return m_keySize;
    }

    /**
     * Encrypts the plain bytes; the result is the IV followed by the cipher text and tag.
     */
    public byte[] encrypt(SecretKey key, byte[] plain, byte[] associatedData) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        s_random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(associatedData);
        byte[] cipherText = cipher.doFinal(plain);
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
        return result;
    }

    /**
     * Decrypts what {@link #encrypt} produced; fails if the data or associated data were altered.
     */
    public byte[] decrypt(SecretKey key, byte[] encrypted, byte[] associatedData) throws GeneralSecurityException {
        if (encrypted.length < IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted data is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, encrypted, 0, IV_LENGTH));
        cipher.updateAAD(associatedData);
        return cipher.doFinal(encrypted, IV_LENGTH, encrypted.length - IV_LENGTH);
    }
}
