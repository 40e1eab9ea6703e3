/*
 * Builds a status for an ActiveMQ instance by resolving its status port through the shared helper
 * and querying a monitor on localhost at that port. A missing port does not throw; it yields a
 * timestamped STATUS_UNAVAILABLE status that names the instance.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ActiveMQStatusFactory;
import com.elverel.service.status.ActiveMQStatusMonitor;
import com.elverel.service.status.ActiveMQStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActiveMQStatusQueryService implements
    IStatusQueryService<ActiveMQStatusQueryDataType>
{
    private final IStatusQueryHelper m_helper;

    @Autowired
    public ActiveMQStatusQueryService(IStatusQueryHelper helper)
    {
        m_helper = helper;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
            ActiveMQStatusQueryDataType data,
            ServiceEnvironment environment)
    {
        // An empty port is handled below as a status rather than an error, so execute returns a
        // present Optional on that path.
        Optional<Integer> port = m_helper.getStatusPort(environment);

        if (!port.isPresent())
        {
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + environment.getInstanceName())
                    .build());
        }

        // A new monitor is built on every call and always targets localhost, so only a broker on
        // this machine is reached. Exceptions from getStatus are not caught here and reach the
        // caller.
        ActiveMQStatusMonitor<ServiceInstanceStatus> monitor =
                new ActiveMQStatusMonitor<>(
                    new ActiveMQStatusFactory(),
                    "localhost",
                    port.get());

        ServiceInstanceStatus status = monitor.getStatus();

        return Optional.of(status);
    }

}
