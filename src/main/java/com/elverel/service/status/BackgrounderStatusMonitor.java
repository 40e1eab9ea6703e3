/*
 * Reports a backgrounder's status by polling its status URL with GET through an HttpStatusMonitor.
 * The callback turns each outcome into a BackgrounderStatusContext of URL, HTTP code and body, and
 * hands it to the factory with any error. getStatus only delegates.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Status monitor of a backgrounder: GETs its status URL and hands the code and body to the factory.
 */
public final class BackgrounderStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private final HttpStatusMonitor<StatusType> m_httpMonitor;

    /**
     * @param connectionTimeout connect and read timeout in milliseconds
     */
    public BackgrounderStatusMonitor(IStatusFactory<BackgrounderStatusContext, StatusType> factory, URL url,
        int connectionTimeout)
    {
        Preconditions.checkNotNull(factory);
        m_httpMonitor = new HttpStatusMonitor<StatusType>((context, exception) -> {
            final HttpResponse response = context.getResponse();
            // A failed request and a missing response both give code 0 and no body. When there is
            // no exception, one naming the URL is made, so the factory always receives a cause.
            if (exception != null || response == null)
            {
                return factory.createStatus(new BackgrounderStatusContext(url, 0, null),
                    exception != null ? exception : new IOException("No response received from " + url));
            }
            try
            {
                // EntityUtils.toString reads the whole body, which also releases the connection
                // for the next poll. A response without an entity gives a null body.
                final String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
                return factory.createStatus(
                    new BackgrounderStatusContext(url, response.getStatusLine().getStatusCode(), body), null);
            }
            catch (IOException e)
            {
                // A body that cannot be read is reported like a failed request, with code 0, even
                // though a status code did arrive.
                return factory.createStatus(new BackgrounderStatusContext(url, 0, null), e);
            }
        }, url, connectionTimeout);
        m_httpMonitor.setRequestBuilderFactory(RequestBuilder::get);
    }

    @Override
    public StatusType getStatus()
    {
        return m_httpMonitor.getStatus();
    }
}
