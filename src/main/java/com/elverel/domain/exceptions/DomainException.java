package com.elverel.domain.exceptions;

/**
 * A failure of a domain operation, with the error code that says which one.
 */
public class DomainException extends RuntimeException {

    /**
     * May be null: FeatureNotEnabledException passes none, so readers of getErrorCode must check.
     */
    private final IErrorCode m_errorCode;

    /**
     * @param errorCode what failed
     * @param message a description for the log
     */
    public DomainException(IErrorCode errorCode, String message) {
        super(message);
        m_errorCode = errorCode;
    }

    /**
     * @param errorCode what failed
     * @param message a description for the log
     * @param cause the failure underneath
     */
    public DomainException(IErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        m_errorCode = errorCode;
    }

    /**
     * @return the error code; may be null
     */
    public IErrorCode getErrorCode() {
        return m_errorCode;
    }
}
