package com.elverel.domain.exceptions;

/**
 * Thrown when an operation needs a feature flag that is off.
 */
public class FeatureNotEnabledException extends DomainException {

    /**
     * @param message which feature must be on
     */
    public FeatureNotEnabledException(String message) {
        // No error code applies, so getErrorCode returns null for this exception.
        super(null, message);
    }
}
