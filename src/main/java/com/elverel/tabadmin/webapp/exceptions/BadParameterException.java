/*
 * Raises bad-parameter REST errors. Every constructor fixes the BAD_PARAMS code and SUMMARY_KEY,
 * then forwards the caller's detail key, plus any cause and arguments, to the RestException
 * constructor of the same shape.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

/**
 * Exception for "Bad Parameters" responses.
 */
public class BadParameterException extends RestException {

    public static final String SUMMARY_KEY = "errors.bad_params.summary";

    public BadParameterException(final String detailKeyResourceName) {
        super(RestApiErrorResponseCode.BAD_PARAMS, SUMMARY_KEY, detailKeyResourceName);
    }

    public BadParameterException(final String detailKeyResourceName, final Object... args) {
        super(RestApiErrorResponseCode.BAD_PARAMS, SUMMARY_KEY, detailKeyResourceName, args);
    }

    /**
     * If a lone Throwable follows the detail key, Java binds the call to this overload rather than
     * the varargs one, so the Throwable becomes the cause, not an argument.
     */
    public BadParameterException(final String detailKeyResourceName, final Throwable cause) {
        super(RestApiErrorResponseCode.BAD_PARAMS, SUMMARY_KEY, detailKeyResourceName, cause);
    }

    public BadParameterException(final String detailKeyResourceName,
            final Throwable cause,
            final Object... args) {
        super(RestApiErrorResponseCode.BAD_PARAMS, SUMMARY_KEY, detailKeyResourceName, cause, args);
    }
}
