package com.elverel.commandline.commons;

/**
 * A session cookie that cannot be used.
 */
public class BadCookieException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong with the cookie
     */
    public BadCookieException(String message) {
        // Unchecked, so it passes through callers without a throws clause.
        super(message);
    }
}
