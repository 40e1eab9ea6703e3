/*
 * Polls an Elasticsearch cluster health endpoint. On each getStatus call it builds a URL, an HTTP
 * client and an HttpStatusMonitor, which sends the request and hands the answer to the factory.
 * With SSL on and a root certificate file given, the client trusts the certificates in that file;
 * with SSL on and no file, it keeps the builder's default trust. Nothing is kept between calls, so
 * the certificate file is read again on every poll.
 */
package com.elverel.service.status;

import com.google.common.base.Preconditions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

/**
 * Status monitor of an Elasticsearch server: GETs its cluster health, over https trusting the
 * given root certificate file when SSL is on, with basic authentication when a username is set.
 */
public class ElasticServerStatusMonitor<StatusType> implements IStatusMonitor<StatusType>
{
    private static final int STATUS_QUERY_TIMEOUT = 4000;

    private final IStatusFactory<HttpStatusContext, StatusType> m_factory;
    private final String m_host;
    private final int m_port;
    private final String m_username;
    private final String m_password;
    private final String m_rootCertFile;
    private final boolean m_useSsl;

    public ElasticServerStatusMonitor(IStatusFactory<HttpStatusContext, StatusType> factory, String host, int port,
        String username, String password, String rootCertFile, boolean useSsl)
    {
        m_factory = Preconditions.checkNotNull(factory);
        m_host = Preconditions.checkNotNull(host);
        m_port = port;
        m_username = username;
        m_password = password;
        m_rootCertFile = rootCertFile;
        m_useSsl = useSsl;
    }

    @Override
    public StatusType getStatus()
    {
        final URL url;
        try
        {
            url = new URL(m_useSsl ? "https" : "http", m_host, m_port, "/_cluster/health");
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(e);
        }
        final HttpClientBuilder clientBuilder = HttpClients.custom();
        try
        {
            if (m_useSsl && m_rootCertFile != null)
            {
                clientBuilder.setSSLContext(SSLContexts.custom().loadTrustMaterial(loadRootCertificates(), null).build());
            }
        }
        catch (IOException | GeneralSecurityException e)
        {
            // A certificate file that cannot be read or parsed is handed to the factory with the
            // exception and a context holding only the URL. The caller then gets the factory's
            // failure status instead of an exception from getStatus.
            return m_factory.createStatus(new HttpStatusContext(null, url), e);
        }
        final HttpStatusMonitor<StatusType> monitor =
            new HttpStatusMonitor<>(m_factory, url, STATUS_QUERY_TIMEOUT, clientBuilder.build());
        // GET is needed because the factory reads the JSON body of the answer.
        monitor.setRequestBuilderFactory(RequestBuilder::get);
        if (m_username != null)
        {
            // Credentials are joined as "user:password"; without a username no authentication is
            // set.
            monitor.setBasicAuthString(m_username + ":" + m_password);
        }
        return monitor.getStatus();
    }

    private KeyStore loadRootCertificates() throws IOException, GeneralSecurityException
    {
        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls initialises an empty key store, which must happen before any entry
        // can be added.
        keyStore.load(null, null);
        try (InputStream in = new FileInputStream(m_rootCertFile))
        {
            int i = 0;
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in))
            {
                // Each certificate in the file gets its own alias, so none overwrites another; for
                // example, a PEM bundle of two gives root0 and root1.
                keyStore.setCertificateEntry("root" + i++, certificate);
            }
        }
        return keyStore;
    }
}
