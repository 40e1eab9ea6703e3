/*
 * Runtime exception base that tags each instance with a correlation ID, either a fresh random UUID
 * string or one supplied by the caller.
 */
package com.elverel.tabadmin;

import java.util.UUID;

public abstract class AbstractCorrelatableException extends RuntimeException
{
    private final String m_errorCorrelationId;

    public AbstractCorrelatableException(String message)
    {
        super(message);
        m_errorCorrelationId = UUID.randomUUID().toString();
    }

    public AbstractCorrelatableException(String message, String errorCorrelationId)
    {
        super(message);
        // A caller-supplied ID is stored as given, even if null.
        m_errorCorrelationId = errorCorrelationId;
    }

    public String getErrorCorrelationId()
    {
        return m_errorCorrelationId;
    }
}
