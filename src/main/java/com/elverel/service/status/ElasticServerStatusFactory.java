/*
 * Maps one Elasticsearch cluster health answer to a ServiceInstanceStatus stamped with the current
 * time. A passed exception or a missing response gives DOWN at once. Otherwise the "status" field
 * of the body decides the result and becomes the detail code; the body is read only from answers
 * below 400.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Creates an Elasticsearch status from its cluster health answer: DOWN without an answer, on an
 * HTTP error or when the cluster is red, else ACTIVE; the health colour is the detail code.
 */
public class ElasticServerStatusFactory extends StatusFactoryBase
    implements IStatusFactory<HttpStatusContext, ServiceInstanceStatus>
{
    private static final ObjectMapper s_mapper = new ObjectMapper();

    @Override
    public ServiceInstanceStatus createStatus(HttpStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp();
        final HttpResponse response = context.getResponse();
        // A missing response without an exception is also DOWN; logError then gets a null
        // exception and the detail message is null.
        if (exception != null || response == null)
        {
            logError(String.format("Failed to get cluster health from %s", context.getURL()), exception);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN)
                .withDetailMessage(exception != null ? exception.getMessage() : null).build();
        }

        final int statusCode = response.getStatusLine().getStatusCode();
        // Health stays null when the HTTP code is 400 or above, the answer has no body, or the
        // body cannot be parsed or lacks a "status" field. Each of these ends as DOWN below.
        String health = null;
        try
        {
            if (statusCode < 400 && response.getEntity() != null)
            {
                final JsonNode body = s_mapper.readTree(EntityUtils.toString(response.getEntity()));
                health = body.path("status").asText(null);
            }
        }
        catch (Exception e)
        {
            logError(String.format("Unreadable cluster health from %s", context.getURL()), e);
        }

        // Only red or an unknown health is DOWN, so yellow counts as ACTIVE. For example, HTTP 200
        // with {"status":"yellow"} gives ACTIVE with detail code "yellow", while HTTP 503 gives
        // DOWN with a message ending "HTTP 503, status null".
        if (health == null || "red".equals(health))
        {
            final String message = String.format("Cluster health from %s: HTTP %d, status %s", context.getURL(), statusCode, health);
            logError(message, null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailCode(health).withDetailMessage(message).build();
        }
        resetErrorCount();
        return statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE).withDetailCode(health).build();
    }
}
