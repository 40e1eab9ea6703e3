/*
 * Checks a cache server by reading a connection timeout and a Redis password from configuration,
 * resolving the status port through the helper, and then querying a monitor on that port. The
 * prerequisites are checked in order: timeout, password, port. The first one missing
 * short-circuits to a timestamped STATUS_UNAVAILABLE status whose message names the missing item
 * and the instance. A monitor is built only when all three are present, and exceptions from its
 * getStatus are not caught here.
 */
package com.elverel.tabadmin.status;

import com.google.common.base.Strings;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.CacheServerStatusFactory;
import com.elverel.service.status.CacheServerStatusMonitor;
import com.elverel.service.status.CacheServerStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CacheServerStatusQueryService queries the cache_server to retrieve its status.
 *
 */
@Component
public class CacheServerStatusQueryService
    implements IStatusQueryService<CacheServerStatusQueryDataType>
{
    private final IStatusQueryHelper m_helper;
    private final IConfiguration m_config;

    @Autowired
    public CacheServerStatusQueryService(IStatusQueryHelper helper, IConfiguration config)
    {
        m_helper = helper;
        m_config = config;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
        CacheServerStatusQueryDataType data,
        ServiceEnvironment serviceEnvironment)
    {
        // The null default makes an absent key detectable. The value is later multiplied by 1000
        // for the monitor, so 5 becomes 5000.
        Integer connectionTimeout =
            m_config.getProperty("redis.connection_timeout_s", Integer.class, null);
        if (null == connectionTimeout)
        {
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("Connection timeout not found in configuration for " + serviceEnvironment.getInstanceName())
                    .build());
        }

        // Only null stops the query here; an empty string passes this check.
        String password =
            m_config.getProperty("redis.password");
        if (null == password)
        {
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("Redis password not found in configuration for " + serviceEnvironment.getInstanceName())
                    .build());
        }
        // An empty password is converted to null, so the monitor receives null rather than "".
        password = Strings.emptyToNull(password);

        Optional<Integer> port = m_helper.getStatusPort(serviceEnvironment);

        if (!port.isPresent())
        {
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                    .build());
        }

        // The multiplication is int arithmetic, so 5 gives 5000 and values above 2147483 overflow.
        // The monitor is given a port, a timeout and a password but no host.
        CacheServerStatusMonitor<ServiceInstanceStatus> monitor =
                new CacheServerStatusMonitor<>(
                        new CacheServerStatusFactory(),
                        port.get(),
                        connectionTimeout * 1000,
                        password);

        ServiceInstanceStatus status = monitor.getStatus();

        return Optional.of(status);
    }

}
