/*
 * Parses a service's REST status answer into a ServiceStatusResponse. The result is wrapped in an
 * Optional, so callers see a missing or unreadable answer as empty instead of an exception.
 */
package com.elverel.service.status;

import com.elverel.service.status.rest.ServiceStatusResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Reads a service's REST status answer; empty when there is no readable answer.
 */
public final class HttpRestStatusFactory extends StatusFactoryBase
    implements IStatusFactory<HttpStatusContext, Optional<ServiceStatusResponse>>
{
    private static final ObjectMapper s_mapper = new ObjectMapper();

    @Override
    public Optional<ServiceStatusResponse> createStatus(HttpStatusContext context, Exception exception)
    {
        final HttpResponse response = context.getResponse();
        // The HTTP code is not checked: any answer with a body is parsed, so an error answer
        // becomes empty only if its body fails to parse.
        if (exception != null || response == null || response.getEntity() == null)
        {
            logError(String.format("No status answer from %s", context.getURL()), exception);
            return Optional.empty();
        }
        try
        {
            final ServiceStatusResponse status =
                s_mapper.readValue(EntityUtils.toString(response.getEntity()), ServiceStatusResponse.class);
            resetErrorCount();
            // A body that is the JSON literal null parses to null, which gives empty while still
            // taking this path's resetErrorCount call.
            return Optional.ofNullable(status);
        }
        catch (Exception e)
        {
            logError(String.format("Unreadable status answer (HTTP %d) from %s",
                response.getStatusLine().getStatusCode(), context.getURL()), e);
            return Optional.empty();
        }
    }
}
