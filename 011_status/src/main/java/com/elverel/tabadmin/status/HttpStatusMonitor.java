package com.elverel.tabadmin.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;

import java.io.IOException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.HttpClients;

// Wrapper for HTTP service requests
public final class HttpStatusMonitor<StatusType>
{
    private final IStatusFactory<HttpStatusContext, StatusType> m_factory;
    private final URL        m_url;
    private final int        m_connectionTimeout;
    private final HttpClient m_client;

    /**
     * Creates a HttpStatusMonitor object
     * 
     * @param factory
     * @param url
     * @param connectionTimeout
     */
    public HttpStatusMonitor(
        IStatusFactory<HttpStatusContext, StatusType> factory,
        URL url,
        int connectionTimeout)
    {
        // Each monitor built this way gets its own minimal client.
        this(factory, url, connectionTimeout, HttpClients.createMinimal());
    }

    public HttpStatusMonitor(
        IStatusFactory<HttpStatusContext, StatusType> factory,
        URL url,
        int connectionTimeout,
        HttpClient client)
    {
        Preconditions.checkNotNull(factory);
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(client);

        this.m_url = url;
        this.m_connectionTimeout = connectionTimeout;
        this.m_factory = factory;
        this.m_client = client;
    }

    public StatusType getStatus()
    {
        final String urlStr = this.m_url.toString();

        StatusType status;
        try
        {
            // The same value is used for connect and socket read timeouts, in milliseconds.
            final RequestConfig reqConfig = RequestConfig.custom().setConnectTimeout(
                this.m_connectionTimeout).setSocketTimeout(this.m_connectionTimeout).build();

            // HEAD fetches only the status line and headers, so no body has to be read or
            // released.
            final HttpUriRequest req = RequestBuilder.head().setConfig(reqConfig).setUri(
                urlStr).build();

            // A redirect is not necessarily followed; its 3xx code still counts as active.
            final HttpResponse response = this.m_client.execute(req);
           
            status = this.m_factory.createStatus(new HttpStatusContext(response, this.m_url), null);
        }
        catch (IOException e)
        {
            status = this.m_factory.createStatus(new HttpStatusContext(null, this.m_url), e);
        }
        
        return status;
     }
}
