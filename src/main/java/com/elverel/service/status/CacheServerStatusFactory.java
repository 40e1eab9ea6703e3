/*
 * Turns the outcome of a cache server ping into a ServiceInstanceStatus with one of three process
 * states. An exception gives DOWN with its message. A reply equal to the alive reply gives ACTIVE
 * and resets the error count kept by StatusFactoryBase. Any other non-empty reply gives
 * STATUS_UNAVAILABLE, and a null or empty reply gives DOWN.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

/**
 * Creates a redis specific status
 */
public final class CacheServerStatusFactory extends StatusFactoryBase
    implements IStatusFactory<CacheServerStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(CacheServerStatusContext context, Exception exception)
    {
        // The detail code is set before branching, so every outcome records the raw reply the
        // context holds.
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance().withDetailCode(context.getCode());

        // Check if there's a connection error
        if (exception != null)
        {
            logError("Failed to get status from CacheServer.", exception);

            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(
                exception.getMessage()).build();
        }

        // Check for a response
        if (context.responded())
        {
            this.getLogger().debug("Ping was successful.");
            statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);

            // Only the successful path calls resetErrorCount.
            resetErrorCount();
        }
        else if (context.getCode() != null && !context.getCode().isEmpty())
        {
            // A reply that is present but is not the alive reply means something answered, so this
            // reports STATUS_UNAVAILABLE rather than DOWN.
            logError(String.format("Unexpected response after ping: %s", context.getCode()), null);

            statusBld.withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE);
        }
        else
        {
            // Reached when there is no exception and the reply is null or empty, so nothing usable
            // came back from the ping.
            logError("No status response after ping.", null);

            statusBld.withProcessStatus(ServiceProcessStatus.DOWN);
        }      
              
        return statusBld.build();
    }
}
