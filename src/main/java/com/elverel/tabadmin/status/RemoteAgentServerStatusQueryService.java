/*
 * Builds a keepalive URL on localhost from the configured port and REST path settings, then probes
 * it with an HTTP GET through an HttpStatusMonitor to report the RemoteAgentServer's status.
 * execute reads the timeout and the URL settings from configuration on every call, so changed
 * settings take effect on the next probe. Any failure is turned into a STATUS_UNAVAILABLE status
 * carrying the exception message, whether it is a missing setting or a failed request, so execute
 * always returns a present Optional.
 */
package com.elverel.tabadmin.status;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.HttpStatusFactory;
import com.elverel.service.status.HttpStatusMonitor;
import com.elverel.service.status.RemoteAgentServerStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the status query service for the RemoteAgentServer.
 *
 * Ping the keepalive path on the <remoteagentserver.rest.path.prefix> path prefix as given
 * in configuration.
 */
@Component
public class RemoteAgentServerStatusQueryService implements IStatusQueryService<RemoteAgentServerStatusQueryDataType>
{
    /**
     * Timeout in milliseconds, in case it's not configured
     */
    private static final int STATUS_QUERY_TIMEOUT_DEFAULT = 4000;

    /**
     * Our configuration provider
     */
    private final IConfiguration m_config;

    /**
     * Constructor.
     */
    @Autowired
    public RemoteAgentServerStatusQueryService(IConfiguration config)
    {
        m_config = config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<ServiceInstanceStatus> execute(RemoteAgentServerStatusQueryDataType data,
                                                   ServiceEnvironment environment)
    {
        ServiceInstanceStatus status;
        try
        {
            // Throws IllegalArgumentException when the port or either path is missing; the catch
            // below turns that into an unavailable status.
            URL url = getKeepaliveUrl();

            // Read on each call; 4000 ms is passed as the default for when the key is not set.
            final Integer timeout = m_config.getProperty("remoteagentserver.rest.keepalive.timeout_ms",
                                                                                   Integer.class,
                                                                                   STATUS_QUERY_TIMEOUT_DEFAULT);
            HttpStatusMonitor<ServiceInstanceStatus> httpStatusMonitor =
                    new HttpStatusMonitor<>(new HttpStatusFactory(), url, timeout);
            // Makes each request the monitor builds a plain GET.
            httpStatusMonitor.setRequestBuilderFactory(() -> RequestBuilder.get());
            status = httpStatusMonitor.getStatus();
        }
        catch (Exception exception)
        {
            // A failed precondition in getKeepaliveUrl throws without a message, so the detail
            // message can be null here.
            status = ServiceInstanceStatusBuilder.newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage(exception.getMessage())
                    .build();
        }

        return Optional.of(status);
    }

    /**
     * Calculates the keepalive URL of the RemoteAgentServer
     * @return the URL to keepalive
     */
    private URL getKeepaliveUrl()
    {
        Integer port = m_config.getProperty("remoteagentserver.port", Integer.class, null);
        // The port has no usable default; null is passed as the default so that a missing setting
        // is caught by this check.
        Preconditions.checkArgument(port != null);
        String pathPrefix = m_config.getProperty("remoteagentserver.rest.path.prefix");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(pathPrefix));
        String pathKeepalive = m_config.getProperty("remoteagentserver.rest.keepalive.path");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(pathKeepalive));

        // The trailing slash makes the prefix act as a directory for resolve below; without it,
        // resolving "keepalive" against "/api" would replace the last segment and give
        // "/keepalive" instead of "/api/keepalive".
        final String pathPrefixDirectory = pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/";
        // resolving an absolute (root) path or URL will completely replace the base path
        final String pathKeepaliveNonRoot =
                pathKeepalive.startsWith("/") ? pathKeepalive.substring(1) : pathKeepalive;
        try
        {
            // Use URIBuilder to be more defensive against slash mistakes
            URI uri = new URIBuilder("http://localhost")
                    .setPort(port)
                    .setPath(pathPrefixDirectory)
                    .build();
            // return a URL because that is what our monitor requires
            return uri.resolve(pathKeepaliveNonRoot).toURL();
        }
        catch (URISyntaxException | MalformedURLException e)
        {
            // Rethrown as IllegalArgumentException so execute reports it like any other
            // configuration error.
            throw new IllegalArgumentException(String.format(
                    "Cannot build URI with port %s, base path %s, keepalive path %s",
                    port, pathPrefixDirectory, pathKeepaliveNonRoot), e);
        }
    }
}
