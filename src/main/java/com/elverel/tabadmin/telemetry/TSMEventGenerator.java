/*
 * Builds telemetry `ProductUsageEvent` objects, one event category per public static method, by
 * copying named properties from cluster, node, job, schedule, preflight-check and log-zip inputs.
 * Each generator creates a fresh event, fills it and returns it; none of them sends it. The class
 * keeps no mutable state, only the category constants, a shared formatter and a logger. Job and
 * schedule timestamps go through `timestampToString` in UTC. Schedule run times go through
 * `timeToString` as a local time of day. The zip-log dates go through helpers that log and return
 * an empty string when formatting fails.
 */
package com.elverel.tabadmin.telemetry;

import com.google.common.base.Throwables;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabadmin.AbstractCorrelatableException;
import com.elverel.tabadmin.preflightchecks.PreflightChecksTelemetrySanitizer;
import com.elverel.tabadmin.webapp.asyncjobs.EnableJmxJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.ZiplogsJobParam;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobState;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to provide methods to create TSM specific product usage events.
 *
 */
public class TSMEventGenerator {

    /**
     * Used only by the two zip-log date helpers, to log a formatting failure they swallow.
     */
    private static Logger s_logger = LoggerFactory.getLogger(TSMEventGenerator.class);

    /**
     * Each constant names the `TelemetryEventCategory` of one generator below; `PFC` alone is
     * public.
     */
    private static final String CLUSTER_PROPERTIES = "cluster_properties";
    private static final String NODE_INFO = "node_info";
    private static final String JOBS = "jobs";
    private static final String I18N_SYSTEM_SETTING = "i18n_system_setting";
    public static final String PFC = "preflight_check";
    private static final String SCHEDULE_INFO = "schedule_info";
    private static final String SCHEDULED_JOB = "scheduled_job";
    private static final String ZIPLOGS = "ziplogs";
    private static final String JMXJOB = "jmxjob";

    /**
     * A `DateTimeFormatter` is immutable and can be shared across threads. The pattern has no
     * zone, so `timestampToString` attaches UTC before formatting an `Instant`, and `Z` then
     * prints the offset as +0000.
     */
    private static final DateTimeFormatter TELEMETRY_TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS Z");

    /**
     * Generates an event containing basic cluster properties such as the servicename, OS and version.
     *
     * @return telemetry event for cluster properties.
     */
    public static ProductUsageEvent generateClusterPropertiesEvent(String serviceName, String externalVersionString, String cloudPlatform) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(CLUSTER_PROPERTIES));
        event.setProperty( "service_name", serviceName );
        event.setProperty( "os_type", TSMOS.getPlatformName() );
        event.setProperty( "external_server_version", externalVersionString );
        event.setProperty( "cloud_platform", cloudPlatform );
        return event;
    }

    /**
     * Generate the initial i18n event with the default locale information.
     *
     * @return telemetry i18n system locale setting event
     */
    public static ProductUsageEvent generateInitialLocaleData(String actionName) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(I18N_SYSTEM_SETTING));
        // Takes the JVM default locale at the time of the call, rendered by `Locale.toString`,
        // e.g. "en_US".
        String localeName = Locale.getDefault().toString();
        event.setProperty("Product", "Server");
        event.setProperty("Action", actionName);
        event.setProperty("System_Locale", localeName);
        return event;
    }

    /**
     * Generates initial node info data for the given nodeinfo.
     *
     * @param serviceName is the service name provided in the clusterproperties event.
     * @param nodeId is the node's nodeId.
     * @param nodeInfo is the details about the computer.
     *
     * @return telemetry event for the nodeinfo for a particular node.
     */
    public static ProductUsageEvent generateNodeInfoEvent(String serviceName, String nodeId, NodeInfoType nodeInfo) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(NODE_INFO));
        event.setProperty( "service_name", serviceName );
        event.setProperty( "node_id", nodeId );
        event.setProperty( "cores", nodeInfo.getProcessorCount() );
        // Divides by 1024 and rounds up, stored as a double: e.g. 3000 becomes 2.9296875 and is
        // reported as 3.0.
        event.setProperty( "memory", Math.ceil(nodeInfo.getAvailableMemory() / 1024.0 ));
        // Disk space is optional; when it is null the property is left out rather than set.
        if (nodeInfo.getTotalDiskSpace() != null)
            event.setProperty( "total_disk_space", nodeInfo.getTotalDiskSpace().longValue());
        return event;
    }

    /**
     * @return telemetry event for schedule information.
     */
    public static ProductUsageEvent generateScheduleInfoEvent(ScheduleJobType scheduleJob, ScheduleJobState state) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(SCHEDULE_INFO));

        // Creation time is converted to an `Instant` and formatted in UTC with milliseconds and
        // offset.
        event.setProperty( "time_created", timestampToString(scheduleJob.getCreatedAt().toInstant()));
        event.setProperty("os_type", TSMOS.getPlatformName());
        event.setProperty("external_server_version", ProductVersion.getExternal());

        // `getJobType()` must be non-null here. For a backup job the args must hold an "origin"
        // entry, or `extractOrigin` throws.
        if(scheduleJob.getJobType().equals("GenerateBackupJob")) {
            event.setProperty("creation_source", extractOrigin(scheduleJob.getJobArgs()));
        }

        event.setProperty("job_type", scheduleJob.getJobType());
        // Only the time of day of the next run is sent, in the JVM default zone; the date part is
        // dropped.
        event.setProperty( "schedule_time", timeToString(scheduleJob.getNextRunAt()));
        event.setProperty("recurrence_interval", scheduleJob.getScheduleInfoType().getRecurrenceInterval().value());
        // Joins the recurrence values with commas, e.g. a list of 1, 3, 5 becomes "1,3,5".
        event.setProperty("recurrence", scheduleJob.getScheduleInfoType().getRecurence().stream().map(String::valueOf).collect(Collectors.joining(",")));
        event.setProperty("state", state.value());
        event.setProperty("schedule_id", scheduleJob.getScheduleJobId().intValue());

        return event;
    }

    // Job args are comma-separated key:value pairs; returns the value of the "origin" entry.
    private static String extractOrigin(String jobArgString) {
        String[] jobArgs = jobArgString.split(",");
        // A key matches if it merely contains "origin". With several matches, `findAny` may return
        // any of them. With no match, `get()` throws `NoSuchElementException`. E.g.
        // "origin:ui,foo:bar" yields the entry "origin:ui".
        String creationSource = Arrays.asList(jobArgs).stream().filter(param -> param.split(":")[0].contains("origin")).findAny().get();
        // Returns only the text between the first and second colon, so "origin:a:b" gives "a". An
        // entry with no colon throws `ArrayIndexOutOfBoundsException`.
        return creationSource.split(":")[1];
    }

    /**
     * Links a schedule to the async job it produced; both ids are unboxed, so neither may be null.
     */
    public static ProductUsageEvent generateScheduledJobEvent(Integer scheduleJobId, Integer asyncJobId) {
        ProductUsageEvent event = new ProductUsageEvent((new TelemetryEventCategory(SCHEDULED_JOB)));
        event.setProperty("schedule_id", scheduleJobId.intValue());
        event.setProperty("job_id", asyncJobId.intValue());
        return event;
    }

    /**
     * @return telemetry event for the jobs of a completed job.
     */
    public static ProductUsageEvent generateJobsEvent(AsyncJobType job, Throwable throwable) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(JOBS));
        event.setProperty("service_name", "tabadmincontroller");
        event.setProperty("job_id", job.getId().intValue());
        event.setProperty("job_type", job.getJobType());

        // Status and the two timestamps are optional; each is omitted when null instead of being
        // sent empty.
        if (job.getStatus() != null)
            event.setProperty("status", job.getStatus().toString());
        if (job.getCreatedAt() != null)
            event.setProperty("start_time", timestampToString(job.getCreatedAt().toInstant()));
        if (job.getCompletedAt() != null)
            event.setProperty("end_time", timestampToString(job.getCompletedAt().toInstant()));

        // Only the step of the first failed progress note is recorded, because the loop breaks
        // there. `getDetailedProgress()` must be non-null.
        for (ProgressNoteType progressNote : job.getDetailedProgress().getProgressNotes()) {
            if (progressNote.getStatus() == ProgressNoteStatusType.Failed) {
                event.setProperty("failed_step", progressNote.getStep());
                break;
            }
        }

        if (throwable != null) {
            // Guava follows the cause chain to the innermost throwable, so the type and stack
            // trace describe the original failure, not a wrapper.
            Throwable rootCause = Throwables.getRootCause(throwable);
            event.setProperty( "exception_type", rootCause.getClass().getName());
            event.setProperty( "stack_trace", getStackTrace(rootCause));

            // The correlation id is taken from the root cause first, then from the outer
            // throwable. Causes between the two are not checked, and if neither is correlatable no
            // `error_id` is set.
            if (rootCause instanceof  AbstractCorrelatableException) {
                event.setProperty("error_id", ((AbstractCorrelatableException)rootCause).getErrorCorrelationId());
            } else if (throwable instanceof AbstractCorrelatableException){
                event.setProperty("error_id", ((AbstractCorrelatableException)throwable).getErrorCorrelationId());
            }

        }
        return event;
    }

    public static ProductUsageEvent generateJmxJobEvent(AsyncJobType job, EnableJmxJobParam params) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(JMXJOB));
        event.setProperty("job_id", job.getId().intValue());
        event.setProperty("action", job.getJobType());
        // JMX settings are added only when the job type matches the `EnableJmxJob` name ignoring
        // case and params are given. Any other action sends just the id and action.
        if(job.getJobType().equalsIgnoreCase(JobDefinitions.EnableJmxJob.toString()) && params != null) {
            event.setProperty("jmx_secure", params.getSecure());
            event.setProperty("jmx_access", params.getAccess());
            event.setProperty("jmx_ssl", params.getUseSsl());
            event.setProperty("jmx_client_auth", params.getUseClientAuth());
        }
        return event;
    }

    public static ProductUsageEvent generatePFCEvent(Check check, PreflightCheckParameters params, PreflightCheckRunnerResults results, Map<Check, List<String>> errors, boolean isPreRelease, String serverVersion) {
        // A new sanitizer is built on every call; it is used only when `isPreRelease` is false.
        PreflightChecksTelemetrySanitizer sanitizer = new PreflightChecksTelemetrySanitizer();
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(PFC));
        event.setProperty("check",check.getDisplayName());
        event.setProperty("version", serverVersion);
        // Lookup is by display name, and the failed list wins: a check in both lists reports
        // "Error", and one in neither reports "Pass".
        String checkResult = results.getChecksFailed().contains(check.getDisplayName()) ? "Error"
                : results.getChecksWarned().contains(check.getDisplayName()) ? "Warn"
                : "Pass";
        event.setProperty("result", checkResult);
        // Pre-release builds send the raw `params.toString()`; release builds send the sanitized
        // form.
        event.setProperty("check_args", isPreRelease ? params.toString() : sanitizer.toStringWithSanitation(params));
        List<String> errorMessages = errors.get(check);
        // `check_errors` is left out when the map has no entry for the check or its list is empty.
        // Otherwise messages are joined one per line, sanitized first for release builds.
        if(errorMessages != null &&! errorMessages.isEmpty()) {
            String errorString = String.join("\n", isPreRelease ? errorMessages : sanitizer.sanitizeErrors(errorMessages));
            event.setProperty("check_errors",errorString);
        }
        return event;
    }

    public static ProductUsageEvent generateZiplogsEvent(int jobId, ZiplogsJobParam param) {
        ProductUsageEvent event = new ProductUsageEvent(new TelemetryEventCategory(ZIPLOGS));
        event.setProperty("job_id", jobId);
        event.setProperty("withNetstatInfo",param.isWithNetstatInfo());
        event.setProperty("withPostgresqlData",param.isWithPostgresqlData());
        event.setProperty("withLatestDump",param.isWithLatestDump());
        event.setProperty("withMSInfo",param.isWithMSInfo());
        // A null date makes `DateTimeFormatter.format` throw, which the helper catches, so the
        // property becomes an empty string rather than failing the event.
        event.setProperty("minimumDate",localDateToString(param.getMinimumDate()));
        event.setProperty("startDate",localDateTimeToString(param.getStartDate()));
        event.setProperty("endDate",localDateTimeToString(param.getEndDate()));
        event.setProperty("node",param.getNode());
        event.setProperty("nodesToZip",param.getNodesToZip());
        event.setProperty("zipCoreServices",param.isZipCoreServices());
        return event;
    }

    public static String timestampToString( Instant instant ) {
        // An `Instant` has no calendar fields, so the formatter must be given a zone before
        // formatting, or it throws.
        return TELEMETRY_TIMESTAMP_FORMAT.withZone( ZoneId.of("UTC")).format( instant );
    }

    private static String timeToString(Date date) {
        // A new `SimpleDateFormat` is made per call because that class is not thread-safe. It uses
        // the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        return dateFormat.format(date);
    }

    private static String localDateToString(LocalDate date) {
        String result = "";
        try {
            // Month/day/year order. Any exception, including a null date, leaves the result as "".
            DateTimeFormatter localDateFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            result = localDateFormatter.format(date);
        } catch (Exception ex) {
            s_logger.warn("Error converting localdate to string.  Message: {}", ex.getMessage());
        }
        return result;
    }

    private static String localDateTimeToString(LocalDateTime date){
        String result = "";
        try {
            // `H` is the unpadded 24-hour field, so 9:05 prints as "9:05", while minutes stay two
            // digits.
            DateTimeFormatter localDateTimeFormatter =  DateTimeFormatter.ofPattern("MM/dd/yyyy H:mm");
            result = localDateTimeFormatter.format(date);
        } catch (Exception ex) {
            s_logger.warn("Error converting localdatetime to string.  Message: {}", ex.getMessage());
        }
        return result;
    }

    public static String getStackTrace(Throwable throwable) {
        // A null throwable gives "". Otherwise each frame becomes class:method(file:line), one per
        // line. A frame without source info prints a null file name and a negative line number.
        return throwable == null ? "" :
                Arrays.stream(throwable.getStackTrace()).map(
                        e -> e.getClassName() +
                                ":" + e.getMethodName() +
                                "(" + e.getFileName() +
                                ":" + e.getLineNumber() + ")").collect(Collectors.joining("\n"));
    }
}
