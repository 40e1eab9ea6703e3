/*
 * Builds a status for an ElasticServer instance by resolving its status port through the helper.
 * It then queries a monitor on localhost, passing client credentials, a root certificate file path
 * and an SSL feature flag read from configuration. A missing port yields a timestamped
 * STATUS_UNAVAILABLE status naming the instance. The configuration values go to the monitor
 * without checks, and exceptions from getStatus reach the caller.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ElasticServerStatusFactory;
import com.elverel.service.status.ElasticServerStatusMonitor;
import com.elverel.service.status.ElasticServerStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ElasticServerStatusQueryService implements
    IStatusQueryService<ElasticServerStatusQueryDataType>
{
    private final IStatusQueryHelper m_helper;
    private final IConfiguration m_config;

    @Autowired
    public ElasticServerStatusQueryService(IStatusQueryHelper helper, IConfiguration config)
    {
        m_helper = helper;
        m_config = config;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
            ElasticServerStatusQueryDataType data,
            ServiceEnvironment serviceEnvironment)
    {
        Optional<Integer> port = m_helper.getStatusPort(serviceEnvironment);

        if (!port.isPresent())
        {
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                    .build());
        }

        ElasticServerStatusFactory factory = new ElasticServerStatusFactory();
        // The username, password and certificate path use the single-argument getProperty, so
        // whatever it returns for an absent key goes straight into the monitor. Only the SSL flag
        // has an explicit default, false, which applies when "features.ElasticSearchSSL" is
        // absent.
        ElasticServerStatusMonitor<ServiceInstanceStatus> monitor =
                new ElasticServerStatusMonitor<>(
                        factory,
                        "localhost",
                        port.get(),
                        m_config.getProperty("elasticserver.client.username"),
                        m_config.getProperty("elasticserver.client.password"),
                        m_config.getProperty("elasticserver.ssl.root.cert.file"),
                        m_config.getProperty("features.ElasticSearchSSL", Boolean.class, false));
        ServiceInstanceStatus instanceStatus = monitor.getStatus();

        return Optional.of(instanceStatus);
    }
}
