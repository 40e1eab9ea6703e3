package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.net.URL;

/**
 * Holds the URL of the backgrounder's status request and its answer: the HTTP status code (0 when
 * there was none) and the body, which says when the backgrounder is busy.
 */
public final class BackgrounderStatusContext
{
    private final URL m_url;
    private final int m_statusCode;
    private final String m_body;

    public BackgrounderStatusContext(URL url, int statusCode, String body)
    {
        // The URL is required because the factory puts it into log entries and messages. The code
        // and body may be 0 and null.
        m_url = Preconditions.checkNotNull(url);
        // 0 marks that there was no answer; it is never an HTTP code.
        m_statusCode = statusCode;
        m_body = body;
    }

    /** @return the URL asked */
    public URL getURL()
    {
        return m_url;
    }

    /** @return the HTTP status code, 0 when there was no answer */
    public int getStatusCode()
    {
        return m_statusCode;
    }

    /** @return the body of the answer, or null */
    public String getBody()
    {
        return m_body;
    }
}
