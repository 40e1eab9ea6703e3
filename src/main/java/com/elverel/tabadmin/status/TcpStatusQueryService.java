/*
 * Checks a service by connecting over TCP to its status port on localhost, with the port found
 * through the shared status query helper. If no port is found, the result is STATUS_UNAVAILABLE
 * with a detail naming the instance, and no connection is tried. Otherwise the status comes from a
 * TcpStatusMonitor built with a TcpStatusFactory. The query data is not read.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.TcpStatusFactory;
import com.elverel.service.status.TcpStatusMonitor;
import com.elverel.service.status.TcpStatusQueryDataType;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TcpStatusQueryService implements IStatusQueryService<TcpStatusQueryDataType> {

    private static final int STATUS_QUERY_TIMEOUT = 4000;  // 4s
    private final IStatusQueryHelper m_helper;

    @Autowired
    public TcpStatusQueryService(IStatusQueryHelper helper) {
        m_helper = helper;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(TcpStatusQueryDataType data, ServiceEnvironment environment) {
        // Every path returns a present Optional, so callers never reach their empty-result
        // fallback from this service.
        Optional<Integer> port = m_helper.getStatusPort(environment);
        if (!port.isPresent()) {
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                                                           .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                                                           .withDetailMessage("No port found for "
                                                                              + environment.getInstanceName())
                                                           .build());
        }

        // Only localhost is probed, so this covers a service on the current node. The monitor and
        // its factory decide how the connection outcome maps to a status.
        TcpStatusMonitor<ServiceInstanceStatus> monitor = new TcpStatusMonitor<>(new TcpStatusFactory(), "localhost", port.get(), STATUS_QUERY_TIMEOUT);
        ServiceInstanceStatus status = monitor.getStatus();
        return Optional.of(status);
    }
}
