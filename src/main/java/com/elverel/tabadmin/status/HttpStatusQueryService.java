/*
 * Retrieves the status of a service that answers status requests over HTTP. A monitor is built by
 * HttpStatusMonitorCreator and then queried. Any exception during creation or the query, such as a
 * missing port or a malformed URL, becomes a STATUS_UNAVAILABLE status carrying the exception
 * message, with no timestamp.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.HttpStatusFactory;
import com.elverel.service.status.HttpStatusQueryDataType;
import com.elverel.service.status.IStatusMonitor;
import com.elverel.service.status.ServiceInstanceStatusBuilder;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * HttpStatusQueryService is the implementation for
 * {@link IStatusQueryService} for retrieving status if
 * the queried service supports accepting status
 * requests over HTTP.
 *
 */
@Component
public class HttpStatusQueryService implements
    IStatusQueryService<HttpStatusQueryDataType>
{
    private final HttpStatusMonitorCreator m_httpStatusMonitorCreator;

    @Autowired
    public HttpStatusQueryService(IStatusQueryHelper helper)
    {
        // The creator is built once per service object and reused for every execute; it holds the
        // helper and a network address provider.
        m_httpStatusMonitorCreator = new HttpStatusMonitorCreator(helper);
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
        HttpStatusQueryDataType data,
        ServiceEnvironment serviceEnvironment)
    {
        ServiceInstanceStatus status = null;
        try
        {
            IStatusMonitor<ServiceInstanceStatus> monitor =
                m_httpStatusMonitorCreator.create(
                    new HttpStatusFactory(), data, serviceEnvironment);

            // Fetch the status and set it to our return value
            status = monitor.getStatus();
        }

        catch (Exception e)
        {
            status = ServiceInstanceStatusBuilder.newInstance().withProcessStatus(
                ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage(e.getMessage()).build();
        }

        // ofNullable turns a null status from the monitor into an empty Optional, while the catch
        // path always yields a present one.
        return Optional.ofNullable(status);
    }
}
