/*
 * Checks a file store instance by resolving its port named "status" through the helper and
 * querying a monitor on localhost. The monitor opens its connections through a StatusClientSpi. A
 * missing port yields a timestamped STATUS_UNAVAILABLE status naming the instance, and exceptions
 * from getStatus are not caught here.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.FileStoreStatusFactory;
import com.elverel.service.status.FileStoreStatusMonitor;
import com.elverel.service.status.FileStoreStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.tdfs.filestore.status.IClientStatusConnection;
import com.elverel.tdfs.filestore.status.StatusClientSpi;

import java.util.Optional;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileStoreStatusQueryService
        implements IStatusQueryService<FileStoreStatusQueryDataType>
{
    private final IStatusQueryHelper m_helper;

    @Autowired
    public FileStoreStatusQueryService(IStatusQueryHelper helper)
    {
        m_helper = helper;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
        FileStoreStatusQueryDataType data,
        ServiceEnvironment serviceEnvironment)
    {
        // The port is looked up by the explicit name "status" through getPort, not through
        // getStatusPort as the other services here do.
        Optional<Integer> port = m_helper.getPort(serviceEnvironment, "status");

        if (!port.isPresent())
        {
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                    .build());
        }

        // The monitor receives a connection factory rather than an open connection, so the monitor
        // decides when to call it with the host and port it was given.
        FileStoreStatusMonitor<ServiceInstanceStatus> monitor =
                new FileStoreStatusMonitor<ServiceInstanceStatus>(
                        new FileStoreStatusFactory(),
                        getFilestoreConnectionFactory(),
                        "localhost", port.get());
        ServiceInstanceStatus status = monitor.getStatus();

        return Optional.of(status);
    }

    /**
     * Each call creates one StatusClientSpi and returns a lambda bound to it, so every connection
     * made through that lambda uses the same instance. A fresh instance is made on every execute.
     */
    private BiFunction<String, Integer, IClientStatusConnection> getFilestoreConnectionFactory()
    {
        StatusClientSpi impl = new StatusClientSpi();
        return (host, port) -> impl.connect(host, port);
    }
}
