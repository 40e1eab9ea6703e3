package com.elverel.domain.user.exceptions;

import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;

/**
 * Thrown when the server's licence does not cover what was asked for.
 */
public class InsufficientLicenseException extends DomainException {

    /**
     * @param errorCode what failed
     * @param message what the licence lacks
     */
    public InsufficientLicenseException(IErrorCode errorCode, String message) {
        // The message and error code pass to DomainException unchanged.
        super(errorCode, message);
    }
}
