/*
 * Decides a Tomcat container's status from the text its manager returns when listing applications,
 * given a map from microservice name to context name. A failed request, an HTTP code of 400 or
 * more, or a body not starting with "OK" yields DOWN. Otherwise each context line is parsed into a
 * table of context states, and every configured microservice is looked up there. The status
 * carries an ACTIVE or DOWN entry for each microservice and is DOWN when any of them is not
 * running.
 */
package com.elverel.service.status;

import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Creates a Tomcat container status from its manager's application list ("/context:state:sessions:name"
 * lines): ACTIVE when every microservice's context is running, else DOWN naming those that are not.
 */
public final class HttpMicroserviceStatusFactory extends StatusFactoryBase
    implements IStatusFactory<HttpStatusContext, ServiceInstanceStatus>
{
    private static final String RUNNING = "running";

    private final Map<String, String> m_contextNames;

    /**
     * @param contextNames microservice name to its context name in the container
     */
    public HttpMicroserviceStatusFactory(Map<String, String> contextNames)
    {
        m_contextNames = Preconditions.checkNotNull(contextNames);
    }

    @Override
    public ServiceInstanceStatus createStatus(HttpStatusContext context, Exception exception)
    {
        final ServiceInstanceStatusBuilder statusBld = ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp();
        final HttpResponse response = context.getResponse();
        final String body;
        try
        {
            if (exception != null || response == null)
            {
                // Rethrowing the passed exception sends it through the same catch as a failure to
                // read the body, so both give DOWN with that exception's message.
                throw exception != null ? exception : new IllegalStateException("No HTTP response");
            }
            body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
        }
        catch (Exception e)
        {
            logError(String.format("Failed to list the applications at %s", context.getURL()), e);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(e.getMessage()).build();
        }

        final int statusCode = response.getStatusLine().getStatusCode();
        statusBld.withDetailCode(Integer.toString(statusCode));
        if (statusCode >= 400 || !body.startsWith("OK"))
        {
            final String message = String.format("Unexpected answer (%d) from %s: %s", statusCode, context.getURL(), body.trim());
            logError(message, null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(message).build();
        }

        final Map<String, String> contextStates = new HashMap<>();
        // \R splits on any line break, including \r\n. The header line "OK - ..." is skipped
        // because it does not start with "/", and a later line for the same context overwrites an
        // earlier one.
        for (String line : body.split("\\R"))
        {
            final String[] fields = line.split(":");
            if (fields.length >= 2 && fields[0].startsWith("/"))
            {
                // For example, "/reports:running:0:reports" stores reports as running, and
                // "/:running:0:ROOT" stores the empty name.
                contextStates.put(fields[0].substring(1), fields[1]);
            }
        }
        final List<String> notRunning = new ArrayList<>();
        final Map<String, ServiceProcessStatus> microservices = new HashMap<>();
        m_contextNames.forEach((microservice, contextName) -> {
            // Leading slashes are stripped on both sides, so a configured "/reports" or "reports"
            // matches the same line. A context missing from the list counts as not running.
            final String name = contextName.startsWith("/") ? contextName.substring(1) : contextName;
            final boolean running = RUNNING.equals(contextStates.get(name));
            microservices.put(microservice, running ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN);
            if (!running)
            {
                notRunning.add(microservice);
            }
        });
        statusBld.withMicroservices(microservices);
        // An empty context map gives ACTIVE with an empty microservice map.
        if (!notRunning.isEmpty())
        {
            final String message = "Microservices not running: " + String.join(", ", notRunning);
            logError(message, null);
            return statusBld.withProcessStatus(ServiceProcessStatus.DOWN).withDetailMessage(message).build();
        }
        resetErrorCount();
        return statusBld.withProcessStatus(ServiceProcessStatus.ACTIVE).build();
    }
}
