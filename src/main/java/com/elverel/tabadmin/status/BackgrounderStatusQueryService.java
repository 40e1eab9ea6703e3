/*
 * Queries a backgrounder over HTTP or HTTPS on localhost and returns its status, raising it to
 * BUSY when the detail message reports a busy worker. execute gets a monitor from create, which
 * takes the protocol and path from the query data and the port from the helper, and then asks that
 * monitor for the status. Any exception from building the monitor or fetching the status,
 * including a missing port, is logged and becomes a STATUS_UNAVAILABLE status carrying the
 * exception message. The returned Optional is therefore always present.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.BackgrounderStatusContext;
import com.elverel.service.status.BackgrounderStatusFactory;
import com.elverel.service.status.BackgrounderStatusMonitor;
import com.elverel.service.status.BackgrounderStatusQueryDataType;
import com.elverel.service.status.HttpStatusQueryDataType;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.IStatusMonitor;
import com.elverel.service.status.ServiceInstanceStatusBuilder;

import java.net.URL;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * BackgrounderStatusQueryService queries the backgrounder to retrieve its status.
 *
 */
@Component
public class BackgrounderStatusQueryService
    implements IStatusQueryService<BackgrounderStatusQueryDataType>
{
    /**
     * Timeout value handed to every monitor that create builds.
     */
    private static final int STATUS_QUERY_TIMEOUT = 4000;
    private IStatusQueryHelper m_statusQueryHelper;
    private static final Logger LOGGER = LoggerFactory.getLogger(BackgrounderStatusQueryService.class);

    @Autowired
    public BackgrounderStatusQueryService(IStatusQueryHelper helper)
    {
        m_statusQueryHelper = helper;
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
        BackgrounderStatusQueryDataType data,
        ServiceEnvironment serviceEnvironment)
    {
        ServiceInstanceStatus status;
        try
        {
            IStatusMonitor<ServiceInstanceStatus> monitor =
                this.create(new BackgrounderStatusFactory(), data, serviceEnvironment);

            // Fetch the status and set it to our return value
            status = monitor.getStatus();

            // Check to see if the return message tells us
            // the worker is busy. If yes, set the process status as busy.
            if (status.getDetails().getMessage().contains(
                " is busy"))
            {
                status.setProcessStatus(ServiceProcessStatus.BUSY);
            }

        }

        catch (Exception e)
        {
            LOGGER.info("Exception while trying to fetch status: {}",
                e.getMessage());
            // This fallback status gets no current timestamp, and its detail is the raw exception
            // message.
            status = ServiceInstanceStatusBuilder.newInstance().withProcessStatus(
                ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage(e.getMessage()).build();
        }

        return Optional.of(status);
    }

    public <StatusType> IStatusMonitor<StatusType> create(
        IStatusFactory<BackgrounderStatusContext, StatusType> statusFactory,
        BackgrounderStatusQueryDataType statusQueryData,
        ServiceEnvironment serviceEnvironment) throws Exception
    {
        HttpStatusQueryDataType.HttpProtocol protocol = statusQueryData.getProtocol();
        // A missing port throws IllegalStateException, which execute catches and reports with the
        // "No port found" message.
        Integer port = m_statusQueryHelper.getStatusPort(serviceEnvironment)
            .orElseThrow(() -> new IllegalStateException(
                "No port found for " + serviceEnvironment.getInstanceName()));
        URL url = new URL(protocol.name().toLowerCase(), "localhost", port, statusQueryData.getPath());

        return new BackgrounderStatusMonitor<>(statusFactory, url, STATUS_QUERY_TIMEOUT);
    }

}
