package com.elverel.tabadmin.webapp.exceptions;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * This determines on WebApp side that Authentication Server is not available or not responding with timeout.
 */
public class AuthenticationServiceTimeoutException extends AuthenticationServiceException {
    /**
     * Constructs exception with a message describing the error.
     * @param msg exception message
     */
    public AuthenticationServiceTimeoutException(String msg) {
        // Passing only a message keeps this usable where Spring Security expects an
        // AuthenticationServiceException, so existing handlers for that type also catch timeouts.
        super(msg);
    }
}
