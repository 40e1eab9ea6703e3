// Stand-in for the vallalor utils library's PasswordGenerator (not served by any registry).
// Generates real random passwords with java.security.SecureRandom.
package com.vallalor.utils;

import java.security.SecureRandom;

/**
 * Generates random passwords for internal accounts and key stores.
 */
public final class PasswordGenerator {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 32;
    private static final SecureRandom s_random = new SecureRandom();

    private PasswordGenerator() {
    }

    /**
     * @return a new random password of letters and digits, safe to pass to command line tools
     */
    public static String generatePassword() {
        StringBuilder password = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            password.append(ALPHABET.charAt(s_random.nextInt(ALPHABET.length())));
        }
        return password.toString();
    }
}
