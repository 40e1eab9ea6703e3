package com.elverel.tabadmin;

/**
 * Exception thrown when TSM reports a request timeout error
 */
public class RequestTimeoutException extends RuntimeException {
    /**
     * Raised instead of TabadminServerException so callers can catch timeouts separately.
     */
    public RequestTimeoutException(String msg) {
        super(msg);
    }
}
