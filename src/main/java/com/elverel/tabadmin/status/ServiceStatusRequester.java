package com.elverel.tabadmin.status;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.elverel.exec.StringSinkProcessor;
import com.elverel.exec.TabProcessRunner;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.Services;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatusQueryDataType;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for running the status command line for a service and translating its output into a
 * <code>ServiceInstanceStatus</code> representing the status.
 *
 */
@Component
public class ServiceStatusRequester
{
    /** Logger. */
    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusRequester.class);

    /** This key is used to retrieve the maximum time (in milliseconds) a status call is allowed to take. */
    public static final String STATUS_TIMEOUT_CONFIG_KEY = "service.status.timeout_milliseconds";

    /** matches serialized version of JSON structure */
    private static final Pattern JSON_PATTERN = Pattern.compile("\\{.*\\}", Pattern.DOTALL);
    private final Supplier<Duration>            m_requestTimeout;
    private final StatusQueryServiceRegistry    m_queryRegistry;
    private final ExecutorService               m_executor;

    /**
     * Creates an instance. It is capable of generating a status call if given the status command line.
     * @param config [in] Reference to the configuration implementation
     * @param queryRegistry [in] Reference to the query service registry
     */
    @Autowired
    public ServiceStatusRequester(IConfiguration config,
                                  StatusQueryServiceRegistry queryRegistry)
    {
        // Daemon threads keep a status call that never returns from blocking JVM shutdown. The
        // cached pool adds a thread whenever every existing one is busy.
        m_executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build());

        m_requestTimeout = ()-> {
            // Fetch the value dynamically allowing user config changes
            String stringValue = config.getProperty(STATUS_TIMEOUT_CONFIG_KEY);
            // The timeout is parsed on every use. A missing or non-numeric value throws
            // NumberFormatException from whichever call reads it.
            long value = Long.parseLong(stringValue);
            return Duration.ofMillis(value);
        };

        m_queryRegistry = queryRegistry;
    }

    /**
     * Given a ServiceEnvironment, retrieve the service status and return it in an InstanceStatus
     * object. If the service manifest has no status query, the status command may be run
     * via command line, depending on the parameter.
     *
     * @param environment [in] Describes the environment of the service
     * @param runStatusCommandIfServiceStatusUnavailable [in] Run the status command in case the manifest has no
     *                                                        status query
     *
     * @return The instance status if retrieved, otherwise Optional.empty
     */
    public Optional<ServiceInstanceStatus> executeStatusRequest(ServiceEnvironment environment,
                                                                boolean runStatusCommandIfServiceStatusUnavailable)
    {
        Optional<ServiceInstanceStatus> status;
        ServiceIdentity identity = environment.getIdentity();
        s_logger.debug("Processing status request for {}", identity.getInstanceName());
        StatusQueryDataType queryData = environment.getManifest().getStatusQuery();
        // A null registry is handled the same way as a manifest with no status query.
        if ((queryData == null) || (m_queryRegistry == null))
        {
            // Status query not specified by the service manifest, call the command line method
            if (runStatusCommandIfServiceStatusUnavailable) // Only run the command if we are not likely in a loop
            {
                status = executeStatusRequestCommandLine(environment);
            }
            else
            {
                status = Optional.of(buildSimpleStatusWithErrorMessage(
                        "statusQuery missing from service manifest. Not falling back to command line to avoid recursion",
                        environment.getIdentity()));
            }
        }
        else
        {
            // Status query is specified by the service manifest, so call the appropriate service to get it.
            IStatusQueryService<StatusQueryDataType> service = m_queryRegistry.getService(queryData);
            // Each query service runs on the executor so that a hung query cannot block the caller
            // beyond the configured timeout.
            status = executeStatusCallWithTimeout(service, queryData, environment);
        }
        if (status.isPresent())
        {
            //
            // some status services only return the process status, so we need to set the
            // instance name and version here in case it was not set by the status query
            // service
            //
            if (status.get().getInstanceName() == null)
            {
                // Identity fields are only filled in where the query service left them null, so
                // values the service already set are kept.
                status.get().setInstanceName(identity.getInstanceName());
            }
            if (status.get().getVersion() == null)
            {
                status.get().setVersion(identity.getVersion());
            }
        }

        return status;
    }

    private Optional<ServiceInstanceStatus> executeStatusCallWithTimeout(
            final IStatusQueryService<StatusQueryDataType> service, final StatusQueryDataType queryData,
            final ServiceEnvironment environment)
    {
        // Continue the thread naming scheme of the calling thread
        final String parentThreadName = Thread.currentThread().getName();
        // The worker thread is renamed on every task and the name is never restored, so a pooled
        // thread keeps the last name it was given.
        Future<Optional<ServiceInstanceStatus>> statusResult = m_executor.submit(()-> {
            // Child name will be parent-name-request
            Thread.currentThread().setName(parentThreadName + "-request");
            return service.execute(queryData, environment);
        });
        try
        {
            // Poll the future status result for the timeout period
            return statusResult.get(m_requestTimeout.get().toMillis(), TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            // A timed-out task is cancelled and its pool thread is interrupted.
            statusResult.cancel(true);
            s_logger.warn("Timed out after {} milliseconds retrieving status from {}",
                    m_requestTimeout.get().toMillis(),
                    environment.getInstanceName());
            // The timeout value is read again here, so if the configuration changed during the
            // wait, the reported value can differ from the one actually used.
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("Unable to retrieve status after " +
                            m_requestTimeout.get().toMillis() + " milliseconds")
                    .withCurrentTimestamp()
                    .build());
        }
        catch (InterruptedException | ExecutionException e)
        {
            // Interruption and failures inside the service are rethrown unchecked, and the
            // interrupt flag is not restored here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the status command for a ServiceEnvironment over the command line.
     * @param environment [in] The service environment we are retrieving status from
     * @return the status object returned by the service, or Optional.empty if not processed
     */
    public Optional<ServiceInstanceStatus> executeStatusRequestCommandLine(ServiceEnvironment environment)
    {
        final StringBuilder outputSink = new StringBuilder();
        final ServiceInstanceStatus status;
        ServiceIdentity identity = environment.getIdentity();
        String serviceInstanceName = identity.getInstanceName();
        final String statusRequestCommand;

        try
        {
            // Generate the actual command line from the template string.
            statusRequestCommand = Services.getActionCommandLine(environment, environment.getManifest().getActions().getStatus());
        }
        catch (Services.UnresolvedSubstitutionsException exc)
        {
            // Skip the status call for this service instance. The status call may contain substitutions that cannot
            // be resolved before configure is run.
            s_logger.debug("Service manifest for {} contains unresolved substitutions. If this is happening before " + //NOSONAR
                    "'configure' has been run for this service, this can be ignored.", serviceInstanceName, exc);
            s_logger.warn("Service {} does not properly support status action because the command line had unresolved " +
                    "substitutions {}, skipped. Was this run before 'configure'?",
                    serviceInstanceName, exc.getUnresolved());
            // Empty means no status was produced, which is different from a status that reports
            // the service as down.
            return Optional.empty();
        }
        catch (RuntimeException exc)
        {
            // If the service manifest is broken, skip processing of the service status.
            s_logger.debug("Service manifest for {} is missing or invalid.", serviceInstanceName, exc);
            s_logger.warn("Service {} does not properly support status action, skipped.", serviceInstanceName);
            return Optional.empty();
        }

        s_logger.debug("Executing status command: {}", statusRequestCommand);

        TabProcessRunner statusProcess = TabProcessRunner.newInstance()
                .withCommandLine(statusRequestCommand)
                .withLineProcessor(new StringSinkProcessor(outputSink))
                .withLightLogging();

        try
        {
            // The same configured timeout limits the external status process.
            statusProcess.execute(m_requestTimeout.get().toMillis(), TimeUnit.MILLISECONDS);
            status = deserialize(outputSink.toString(), identity);
        }
        catch (TimeoutException | IOException exc)
        {
            // This message says "timed out" even when the exception was an IOException.
            s_logger.warn("Timed out waiting for status from {}. Message: {}", serviceInstanceName, exc.getMessage());
            // A status command that times out or fails is reported as down rather than unavailable
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                    .withInstanceName(serviceInstanceName)
                    .withProcessStatus(ServiceProcessStatus.DOWN)
                    .withVersion(identity.getVersion())
                    .build());
        }
        catch (InterruptedException e)
        {
            // Caused by thread interrupt, set flag so caller unwinds and mark as no status since we weren't done
            Thread.currentThread().interrupt();
            s_logger.warn("Status request for {} was interrupted or aborted.", serviceInstanceName);
            s_logger.trace("Exception details", e);
            return Optional.empty();
        }
        catch (ExecutionException e)
        {
            s_logger.warn("Exception while executing status request for {}.", serviceInstanceName, e);
            return Optional.empty();
        }

        // Fall through is success (we got the output, which is the success case)
        return Optional.of(status);
    }

    /**
     * Generate a status object from an error message and service identity
     * @param errorMessage Message explaining the problem
     * @param identity Identifying information about the service
     * @return A status instance that can be returned over different mechanisms, but is lacking service specific
     * information
     */
    private ServiceInstanceStatus buildSimpleStatusWithErrorMessage(String errorMessage, ServiceIdentity identity)
    {
        return ServiceInstanceStatusBuilder.newInstance()
                .withInstanceName(identity.getInstanceName())
                .withVersion(identity.getVersion())
                .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                .withDetailMessage(errorMessage)
                .build();
    }

    /**
     * Take the data from a status call and convert it into a struct that can be processed and used to make additional
     * decisions.
     * @param data The data from a command line execution, includes other strings besides JSON so we must extract
     * @param identity The service that generated this data for error reporting to the user
     * @return Object that can be queried for various parts of the status
     */
    private ServiceInstanceStatus deserialize(String data, ServiceIdentity identity)
    {
        // Process the output from the status request. The output from the status call may be a JSON string, or a
        // JSON string formatted with other data. Explicitly filter the output to extract the JSON string.
        String jsonData = extractJson(data);

        // Output containing no braces at all is reported as STATUS_UNAVAILABLE, with the raw text
        // logged.
        if (jsonData == null)
        {
            final String message = "No JSON content in status response";
            s_logger.error("{} from {}. Raw data: {}", message, identity.getInstanceName(), data != null ? data : "<null>");
            return buildSimpleStatusWithErrorMessage(message, identity);
        }
        try
        {
            return ServiceInstanceStatusBuilder.fromJson(jsonData);
        }
        catch (Exception e)
        {
            s_logger.error("Invalid JSON in status response from {}. Raw data: {}", identity.getInstanceName(), jsonData, e);
            // A JSON parse failure also gives STATUS_UNAVAILABLE, with the parser's message as
            // detail.
            return buildSimpleStatusWithErrorMessage(e.getMessage(), identity);
        }
    }

    /**
     * Find the json portion of a data string.
     * @param data The data from a status call that may have additional logging information, in which case we want to
     * filter that out
     * @return the json portion of the status call data, null if not found
     */
    @VisibleForTesting String extractJson(String data)
    {
        String jsonData;
        if (data == null)
        {
            jsonData = null;
        }
        else
        {
            // The pattern is greedy and DOTALL, so it spans from the first '{' to the last '}'
            // across lines. For example, "log {a} x {b}" gives "{a} x {b}", and a match like that
            // may then fail to parse as JSON.
            final Matcher jsonMatcher = JSON_PATTERN.matcher(data);

            if (!jsonMatcher.find())
            {
                s_logger.error("The following does not contain serialized JSON:\n{}", data);
                jsonData = null;
            }
            else
            {
                jsonData = jsonMatcher.group(0);
            }
        }
        return jsonData;
    }
}
