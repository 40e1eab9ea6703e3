package com.elverel.tabadmin.status;

import com.elverel.service.ServiceStatus;
import com.elverel.service.ServiceStatusReportedState;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

/**
 * Creates a redis specific status
 */
public final class CacheServerStatusFactory extends StatusFactoryBase
    implements IStatusFactory<CacheServerStatusContext, ServiceStatus>
{
    @Override
    public ServiceStatus createStatus(CacheServerStatusContext context, Exception exception)
    {
        // The detail code is the raw ping reply and may be null when the ping threw.
        final ServiceStatusBuilder statusBld = ServiceStatusBuilder.newInstance().withDetailCode(context.getCode());

        // Check if there's a connection error
        if (exception != null)
        {
            logError("Failed to get status from CacheServer.", exception);

            return statusBld.withState(ServiceStatusReportedState.DOWN).withDetailMessage(
                exception.getMessage()).build();
        }

        // Check for a response
        if (context.responded())
        {
            this.getLogger().debug("Ping was successful.");
            statusBld.withState(ServiceStatusReportedState.ACTIVE);

            // The error count is reset only on a successful ping; every other branch logs an error
            // instead.
            resetErrorCount();
        }
        else if (context.getCode() != null && !context.getCode().isEmpty())
        {
            logError(String.format("Unexpected response after ping: %s", context.getCode()), null);

            statusBld.withState(ServiceStatusReportedState.STATUS_UNAVAILABLE);
        }
        else
        {
            logError("No status response after ping.", null);

            statusBld.withState(ServiceStatusReportedState.DOWN);
        }      
              
        return statusBld.build();
    }
}
