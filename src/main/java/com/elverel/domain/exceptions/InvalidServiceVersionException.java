package com.elverel.domain.exceptions;

/**
 * Thrown when a service runs a version other than the one required.
 */
public class InvalidServiceVersionException extends DomainException {

    /**
     * @param errorCode what failed
     * @param message the required and the found version
     */
    public InvalidServiceVersionException(IErrorCode errorCode, String message) {
        // The caller picks the code; nothing here fixes it to CommonErrorCode.INVALID_VERSION.
        super(errorCode, message);
    }
}
