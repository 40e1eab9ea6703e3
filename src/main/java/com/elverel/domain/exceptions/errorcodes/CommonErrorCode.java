package com.elverel.domain.exceptions.errorcodes;

import com.elverel.domain.exceptions.IErrorCode;

/**
 * Error codes shared by all domains.
 */
public enum CommonErrorCode implements IErrorCode {
    /** The server's licence does not cover the operation. */
    UNLICENSED_SERVER,
    /** A service runs a version other than the one required. */
    INVALID_VERSION
}
