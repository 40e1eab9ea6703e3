/*
 * Signals a generic internal server error. The no-argument constructor fixes the
 * INTERNAL_SERVER_ERROR code, SUMMARY_KEY and a constant detail key, and it takes no cause or
 * arguments.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

/**
 * Exception for "Internal Server Error" responses.
 */
public class InternalServerErrorRestException extends RestException {

    public static final String SUMMARY_KEY = "errors.internal_server_error.summary";

    public InternalServerErrorRestException() {
        super(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
                SUMMARY_KEY,
                "errors.internal_server_error.detail");
    }
}
