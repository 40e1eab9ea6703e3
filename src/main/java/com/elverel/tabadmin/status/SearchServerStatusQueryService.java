/*
 * Reports the search server's status by asking its monitor on localhost at the instance's primary
 * port. It switches to HTTPS with client credentials and a truststore when the features.SolrSSL
 * flag is set. execute looks up the port through the status query helper and returns an
 * unavailable status naming the instance when none is configured; otherwise it delegates to
 * getSolrServerStatus. Unlike the other query services here, it does not catch exceptions from the
 * monitor.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.SearchServerStatusMonitor;
import com.elverel.service.status.SearchServerStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.SolrServerStatusFactory;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the status query service for the Search Server.
 *
 */
@Component
public class SearchServerStatusQueryService implements IStatusQueryService<SearchServerStatusQueryDataType>
{
    /**
     * Supplies the instance's primary port from configuration.
     */
    private final IStatusQueryHelper m_helper;

    /** We'll need a configuration in order to determine if we're using secure connections */
    private final IConfiguration m_config;

    /**
     * Constructor.
     */
    @Autowired
    public SearchServerStatusQueryService(IStatusQueryHelper helper, IConfiguration config)
    {
        m_helper = helper;
        m_config = config;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<ServiceInstanceStatus> execute(SearchServerStatusQueryDataType data,
                                                   ServiceEnvironment environment)
    {
        Optional<Integer> port = m_helper.getStatusPort(environment);
        if (!port.isPresent())
        {
            // Returns without any network call when no port is configured.
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + environment.getInstanceName())
                    .build());
        }

        ServiceInstanceStatus status = getSolrServerStatus(port.get());
        return Optional.of(status);
    }

    /**
     * Queries SolrServer on localhost to obtain its overall status.
     *
     * @param port The port the Solr Server listens on
     * @return Status of the Solr Server
     */
    private ServiceInstanceStatus getSolrServerStatus(int port)
    {
        // Plain HTTP with no credentials unless isHttps() says otherwise.
        String username = null;
        String password = null;
        boolean useHttps = false;

        if (isHttps())
        {
            username = m_config.getProperty("searchserver.client.username");
            password = m_config.getProperty("searchserver.client.password");
            useHttps = true;

            // Called before the monitor is constructed, and repeated on every HTTPS query.
            SearchServerStatusMonitor.setupClientForSSL(
                m_config.getProperty("searchserver.ssl.truststore"),
                m_config.getProperty("searchserver.truststore.password"));
        }

        // The host is always localhost; only the port comes from the instance configuration.
        final SearchServerStatusMonitor<ServiceInstanceStatus> solrStatusMonitor =
                new SearchServerStatusMonitor<>(new SolrServerStatusFactory(), "localhost", port, username, password, useHttps);

        return solrStatusMonitor.getStatus();
    }

    private boolean isHttps()
    {
        // Passes a constant true together with the features.SolrSSL flag, which defaults to false
        // when unset.
        return SearchServerStatusMonitor.isHttps(true,
                                                 m_config.getProperty("features.SolrSSL",
                                                                      Boolean.class,
                                                                      false));
    }
}
