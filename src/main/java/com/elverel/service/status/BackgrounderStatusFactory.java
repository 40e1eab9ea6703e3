/*
 * Turns one backgrounder status request into a ServiceInstanceStatus stamped with the current
 * time. A passed exception wins over any answer and gives DOWN with the exception's message.
 * Otherwise the HTTP code becomes the detail code and decides between DOWN and ACTIVE.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;

/**
 * Creates a backgrounder status: DOWN without an answer or on an HTTP error, else ACTIVE with the
 * body of the answer as detail message.
 */
public final class BackgrounderStatusFactory extends StatusFactoryBase
    implements IStatusFactory<BackgrounderStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(BackgrounderStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp();
        if (exception != null)
        {
            logError(String.format("Failed to get status from backgrounder at %s", context.getURL()), exception);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(exception.getMessage()).build();
        }

        final int statusCode = context.getStatusCode();
        // The code is set before the error check, so DOWN and ACTIVE results both carry it; for
        // example, 503 gives detail code "503". The exception path above carries no detail code.
        statusBld.withDetailCode(Integer.toString(statusCode));
        if (statusCode >= 400)
        {
            final String message = String.format("Unexpected HTTP error response (%d) from %s", statusCode, context.getURL());
            logError(message, null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(message).build();
        }

        resetErrorCount();
        // A null body becomes an empty detail message.
        return statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE)
            .withDetailMessage(context.getBody() != null ? context.getBody() : "").build();
    }
}
