package com.elverel.tabadmin.webapp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;

/**
 * A {@link ConnectionFactory} that can sniff the protocol of a connection and if the protocol is not
 * SSL then responds with a 301.
 */
public class HttpToHttpsRedirectingConnectionFactory extends DetectorConnectionFactory
{
    public HttpToHttpsRedirectingConnectionFactory(SslConnectionFactory sslConnectionFactory)
    {
        super(sslConnectionFactory);
    }

    /**
     * Called when the bytes do not look like TLS. The reply ends its headers with a blank line, has no body and no
     * Content-Length, and the connection is closed once the write completes, whether it succeeded
     * or failed.
     */
    @Override
    protected void nextProtocol(Connector connector, EndPoint endPoint, ByteBuffer buffer)
    {
        String response = "HTTP/1.1 301 Moved Permanently\r\n" +
            "Location: https://" + endPoint.getLocalAddress().getHostName() + ":" + endPoint.getLocalAddress().getPort() + "\r\n\r\n";

        Callback.Completable completable = new Callback.Completable();
        endPoint.write(completable, ByteBuffer.wrap(response.getBytes(StandardCharsets.UTF_8)));
        completable.whenComplete((r, x) -> endPoint.close());
    }

    @Override
    public List<String> getProtocols()
    {
        // Reports "ssl" so that this detector takes the place of the TLS factory in the
        // connector's protocol chain.
        return Arrays.asList("ssl");
    }

    @Override
    public String getProtocol()
    {
        return "ssl";
    }
}
