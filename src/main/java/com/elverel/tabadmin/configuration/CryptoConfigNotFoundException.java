/*
 * Unchecked exception carrying a message and cause, so callers need not declare it.
 */
package com.elverel.tabadmin.configuration;

public class CryptoConfigNotFoundException extends RuntimeException {

    public CryptoConfigNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
