/*
 * Runtime exception for server-side failures that can carry the ErrorType parsed from a TSM
 * response; authentication and authorization exceptions extend it.
 */
package com.elverel.tabadmin;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.viewmodels.ErrorType;

/**
 *  Exception thrown when TSM returns an error
 */
public class TabadminServerException extends RuntimeException
{
    private ErrorType m_serverError;

    public TabadminServerException()
    {
        super();
    }

    public TabadminServerException(String message)
    {
        super(message);
    }

    public TabadminServerException(Throwable cause)
    {
        super(cause);
    }

    public TabadminServerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * This constructor sets no message, so getMessage returns null and toString relies on the
     * ErrorType.
     */
    public TabadminServerException(ErrorType serverError)
    {
        m_serverError = serverError;
    }

    public TabadminServerException(String message, ErrorType serverError)
    {
        super(message);
        m_serverError = serverError;
    }

    public ErrorType getServerError()
    {
        return m_serverError;
    }

    public boolean isError(RestApiErrorResponseCode code)
    {
        // Null-safe: false when no server error or no code is present, otherwise compares the
        // numeric code with the enum's value.
        return getServerError() != null && getServerError().getCode() != null && getServerError().getCode().intValue() == code.getValue();
    }

    @Override
    public String toString()
    {
        if (null != m_serverError)
        {
            // Uses summary and detail even when they match, unlike the message built by
            // TSMErrorHandler.
            return m_serverError.getSummary() + ": " + m_serverError.getDetail();
        }
        else
        {
            return super.toString();
        }
    }
}
