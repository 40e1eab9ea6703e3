/*
 * Probes an HTTP endpoint and hands the outcome to a status factory. Each getStatus call builds a
 * new request from the request builder supplier, which is HEAD by default. It applies the timeout
 * to both connecting and reading, optionally adds Host and basic Authorization headers, and
 * executes the request on the shared client. The response, or the IOException, then goes to the
 * factory. Setters only affect later getStatus calls, since each call reads the fields afresh.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;
import com.elverel.service.status.IStatusFactory;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.function.Supplier;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

// Wrapper for HTTP service requests
public final class HttpStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private final IStatusFactory<HttpStatusContext, StatusType> m_factory;
    private final URL        m_url;
    private final int        m_connectionTimeout;
    private final HttpClient m_client;
    /**
     * Defaults to false, so no explicit Host header is sent unless this is set.
     */
    private boolean m_shouldAddHttpHostHeader;
    /**
     * A supplier is used because each probe needs its own new builder, e.g. RequestBuilder::get
     * switches probes to GET.
     */
    private Supplier<RequestBuilder> m_requestBuilderFactory = RequestBuilder::head;
    /**
     * Null means no Authorization header is sent.
     */
    private String m_basicAuthString;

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
        this(factory, url, connectionTimeout, HttpClients.createMinimal());
    }

    /**
     * Creates a monitor whose client trusts the certificates of the given key store (for https).
     */
    public HttpStatusMonitor(
        IStatusFactory<HttpStatusContext, StatusType> factory,
        URL url,
        int connectionTimeout,
        KeyStore trustStore) throws GeneralSecurityException
    {
        // With a null TrustStrategy, server certificates are checked against trustStore.
        this(factory, url, connectionTimeout,
            HttpClients.custom().setSSLContext(SSLContexts.custom().loadTrustMaterial(trustStore, null).build()).build());
    }

    public HttpStatusMonitor(
        IStatusFactory<HttpStatusContext, StatusType> factory,
        URL url,
        int connectionTimeout,
        HttpClient client)
    {
        // All three are required; connectionTimeout is not checked and is later passed to
        // RequestConfig as milliseconds.
        Preconditions.checkNotNull(factory);
        Preconditions.checkNotNull(url);
        Preconditions.checkNotNull(client);

        this.m_url = url;
        this.m_connectionTimeout = connectionTimeout;
        this.m_factory = factory;
        this.m_client = client;
    }

    /**
     * @param shouldAddHttpHostHeader true to send the URL's host and port as the Host header
     */
    public void setShouldAddHttpHostHeader(boolean shouldAddHttpHostHeader)
    {
        m_shouldAddHttpHostHeader = shouldAddHttpHostHeader;
    }

    /**
     * @param requestBuilderFactory makes the request builder (HEAD unless set)
     */
    public void setRequestBuilderFactory(Supplier<RequestBuilder> requestBuilderFactory)
    {
        // Null is rejected here because getStatus calls get() on the supplier for every probe.
        m_requestBuilderFactory = Preconditions.checkNotNull(requestBuilderFactory);
    }

    /**
     * @param basicAuthString "user:password" sent as HTTP basic authentication
     */
    public void setBasicAuthString(String basicAuthString)
    {
        m_basicAuthString = basicAuthString;
    }

    @Override
    public StatusType getStatus()
    {
        final String urlStr = this.m_url.toString();

        StatusType status;
        try
        {
            // The same value bounds both connecting and waiting for data, e.g. 5000 allows up to 5
            // seconds for each.
            final RequestConfig reqConfig = RequestConfig.custom().setConnectTimeout(
                this.m_connectionTimeout).setSocketTimeout(this.m_connectionTimeout).build();

            // HEAD (the default request) fetches only the status line and headers, so no body has to be read or
            // released.
            final RequestBuilder reqBuilder = m_requestBuilderFactory.get().setConfig(reqConfig).setUri(urlStr);
            // Port -1 means the URL names no port, so only the host is sent, e.g. host h with port
            // 8080 sends "h:8080", and without a port it sends "h".
            if (m_shouldAddHttpHostHeader)
            {
                reqBuilder.addHeader(HttpHeaders.HOST,
                    m_url.getPort() == -1 ? m_url.getHost() : m_url.getHost() + ":" + m_url.getPort());
            }
            if (m_basicAuthString != null)
            {
                // The string is encoded as UTF-8 bytes and then Base64, e.g. "user:pw" gives
                // "Basic dXNlcjpwdw==".
                reqBuilder.addHeader(HttpHeaders.AUTHORIZATION, "Basic "
                    + Base64.getEncoder().encodeToString(m_basicAuthString.getBytes(StandardCharsets.UTF_8)));
            }
            final HttpUriRequest req = reqBuilder.build();

            // Connection failures and timeouts surface as IOException and are reported through the
            // factory below.
            final HttpResponse response = this.m_client.execute(req);
           
            status = this.m_factory.createStatus(new HttpStatusContext(response, this.m_url), null);
            // The factory reads the status line first, and the entity is then consumed so the
            // connection is released even when a non-HEAD request returned a body; consumeQuietly
            // ignores a null entity and read errors.
            EntityUtils.consumeQuietly(response.getEntity());
        }
        catch (IOException e)
        {
            // HttpStatusFactory turns this null response plus exception into DOWN with the
            // exception message.
            status = this.m_factory.createStatus(new HttpStatusContext(null, this.m_url), e);
        }
        
        return status;
     }
}
