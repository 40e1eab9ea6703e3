/*
 * Reports the index-and-search server's status by handing a localhost connection to
 * IndexAndSearchServerStatusMonitor. It uses the environment's status port and a username,
 * password and root certificate file read from configuration. A missing port short-circuits to a
 * timestamped STATUS_UNAVAILABLE. Otherwise the monitor's status is wrapped as is.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IndexAndSearchServerStatusFactory;
import com.elverel.service.status.IndexAndSearchServerStatusMonitor;
import com.elverel.service.status.IndexAndSearchServerStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service to query the status of the IndexAndSearchServer service
 *
 */
@Component
public class IndexAndSearchServerStatusQueryService implements IStatusQueryService<IndexAndSearchServerStatusQueryDataType> {
    /**
     * Provides the status port for the environment being queried.
     */
    private final IStatusQueryHelper m_helper;
    /**
     * Source of the client credentials and certificate path, read on each execute.
     */
    private final IConfiguration m_config;

    @Autowired
    public IndexAndSearchServerStatusQueryService(IStatusQueryHelper helper, IConfiguration config) {
        m_helper = helper;
        m_config = config;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(IndexAndSearchServerStatusQueryDataType dataType,
                                                   ServiceEnvironment serviceEnvironment) {
        // Find the port for the service
        Optional<Integer> port = m_helper.getStatusPort(serviceEnvironment);
        // The returned Optional is present even without a port; absence is expressed through
        // STATUS_UNAVAILABLE.
        if (!port.isPresent()) {
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                    .withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                    .build());
        }
        final IndexAndSearchServerStatusFactory factory = new IndexAndSearchServerStatusFactory();

        // A new factory and monitor are built per call, so no connection state persists between
        // queries.
        final IndexAndSearchServerStatusMonitor<ServiceInstanceStatus> monitor =
                new IndexAndSearchServerStatusMonitor<>(factory, "localhost",
                        port.get(),
                        m_config.getProperty("indexandsearchserver.client.username"),
                        m_config.getProperty("indexandsearchserver.client.password"),
                        m_config.getProperty("indexandsearchserver.ssl.root.cert.file"),
                        true);
        // Whatever the monitor reports, including failures, is passed through without remapping.
        return Optional.of(monitor.getStatus());
    }

}
