/*
 * Maps an HTTP probe result to a ServiceInstanceStatus, always writing the requested URL as JSON
 * detail data. An exception or a missing response returns DOWN early. Otherwise the status code
 * becomes the detail code. Codes of 400 or more mean DOWN, with a message holding the reason
 * phrase, and lower codes mean ACTIVE and reset the error count kept by StatusFactoryBase.
 */
package com.elverel.service.status;

import com.google.common.collect.Maps;
import com.elverel.service.Json;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.IStatusFactory;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusFactoryBase;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Creates a status object based on responses from an HTTP service
 */
public final class HttpStatusFactory extends StatusFactoryBase implements IStatusFactory<HttpStatusContext, ServiceInstanceStatus>
{
    @Override
    public ServiceInstanceStatus createStatus(HttpStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance();
        
        // Include which url we hit
        final String url = context.getURL().toString();
        final Map<String, String> detailData = Maps.newHashMap();
        detailData.put("url", url);              
        final String data = Json.writePrettyValue(detailData);
        statusBld.withDetailData(data);

        // Check if there's a connection error        
        if (exception != null)
        {
            final String message = String.format("IOException connecting to HTTP server at %s", url);
            logError(message, exception);
            return statusBld.withDetailMessage(exception.getMessage()).withProcessStatus(ServiceProcessStatus.DOWN).build();            
        }

        // Check for a response
        final HttpResponse response = context.getResponse();
        // A null response with no exception yields DOWN, with no detail code and no message.
        if (response == null)
        {
            logError("No HTTP response", null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).build();
        }

        final StatusLine line = response.getStatusLine();
        final int statusCode = line.getStatusCode();
        this.getLogger().debug(String.format("HTTP %d from %s", statusCode, context.getURL().toString()));
        // The code is recorded before the range check, so both DOWN and ACTIVE results carry it,
        // e.g. "503".
        statusBld.withDetailCode(Integer.toString(statusCode));

        // Every code below 400, redirects included, counts as ACTIVE, e.g. 302 is ACTIVE while 404
        // and 500 are DOWN.
        if (statusCode >= 400)
        {
            // For example, 503 with reason "Service Unavailable" gives "Unexpected HTTP error
            // response (503): Service Unavailable".
            final String message = String.format("Unexpected HTTP error response (%d): %s", statusCode, line.getReasonPhrase());
            logError(message, null);
            statusBld.withDetailMessage(message).withProcessStatus(ServiceProcessStatus.DOWN);
        }
        else
        {
            statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE);

            resetErrorCount();
        }

        return statusBld.build();
    }
}
