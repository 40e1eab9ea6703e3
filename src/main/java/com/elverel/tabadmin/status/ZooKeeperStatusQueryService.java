/*
 * Reports a service instance's status by querying a ZooKeeper server on the local host. execute
 * reads client certificates from the configuration, asks the helper for the client port, and
 * returns an unavailable status naming the instance when no port is found. Otherwise it builds a
 * fresh ZooKeeperStatusMonitor and returns whatever status it produces; the injected helper and
 * configuration are shared across calls.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.ZooKeeperStatusFactory;
import com.elverel.service.status.ZooKeeperStatusMonitor;
import com.elverel.service.status.ZooKeeperStatusQueryDataType;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.auth.ZooKeeperClientCertificates;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link IStatusQueryService}
 * <p>
 * Returns a {@link ServiceInstanceStatus}  based on the results from querying ZooKeeper for the status of
 * the service.
 * </p>
 */
@Component
public class ZooKeeperStatusQueryService implements IStatusQueryService<ZooKeeperStatusQueryDataType> {
    private final IStatusQueryHelper m_helper;
    private final IConfiguration m_configuration;

    @Autowired
    public ZooKeeperStatusQueryService(IStatusQueryHelper helper, IConfiguration config) {
        m_helper = helper;
        m_configuration = config;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(ZooKeeperStatusQueryDataType data, ServiceEnvironment environment) {
        ZooKeeperClientCertificates zkClientCertificates = ZooKeeperConnectionInfoProvider.getZooKeeperClientCertificates(m_configuration);
        // Whether certificates were found is passed along so the port lookup can depend on it; a
        // null result means the flag is false.
        Optional<Integer> port = m_helper.getZookeeperClientPort(environment, (zkClientCertificates != null));
        if (!port.isPresent()) {
            // Unlike a monitor result, this status is stamped with the current time and carries a
            // detail message.
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                    .withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + environment.getInstanceName()).build());
        }

        // The certificates go to the monitor as found, so a null value reaches it unchanged.
        ZooKeeperStatusMonitor<ServiceInstanceStatus> monitor = new ZooKeeperStatusMonitor<>(
                new ZooKeeperStatusFactory(),
                "localhost",
                port.get(),
                zkClientCertificates);

        return Optional.of(monitor.getStatus());
    }
}
