/*
 * Exposes maintenance operations over REST: log archives, site import and export, site unlock,
 * backup and restore, search rebuild, cleanup, metadata services, JMX and preflight checks. Almost
 * every endpoint validates its parameters, packs them into a job parameter object and queues a
 * named job in the AsyncJobStore, returning a job response at once instead of doing the work
 * inline. Finished archives are looked up through the ArchiveStore and streamed back by
 * serveFileDownload. A configuration flag read by isTSMWebFileIOEnabled decides between the two
 * families of file endpoints. When that web file IO is off, the fixed-file endpoints validate
 * client paths and the direct upload/download endpoints answer 404.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.sun.jna.Platform;
import com.elverel.domain.site.ISite;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.backup.BackupArchive;
import com.elverel.tabadmin.siteimportexport.SiteExportArchive;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.CleanupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.EnableJmxJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.EnableMetadataServicesParam;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.InitializeServerJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.PreflightCheckPermissionsJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.S3StorageParams;
import com.elverel.tabadmin.webapp.asyncjobs.SendlogsJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.SiteExportJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.SiteImportJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.SiteImportVerifiedJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.SiteUnlockJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.StorageParams;
import com.elverel.tabadmin.webapp.asyncjobs.ValidateResourcesJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.ZiplogsJobParam;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ArchiveStore;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.schedule.ScheduleJob;
import com.elverel.tabadmin.webapp.schedule.ScheduleJobService;
import com.elverel.tabadmin.webapp.schedule.ScheduleJobTypeFactory;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.util.SpringControllerUtils;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.BackupArchiveType;
import com.elverel.tabadmin.webapp.viewmodels.BackupsInfoType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.LogSnapshotInfoType;
import com.elverel.tabadmin.webapp.viewmodels.LogSnapshotType;
import com.elverel.tabadmin.webapp.viewmodels.PreflightCheckParametersType;
import com.elverel.tabadmin.webapp.viewmodels.RemoteStorageEncryptionInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;
import com.elverel.tabadmin.ziplogs.ZipLogsJobSpecificData;
import com.elverel.tabadmin.ziplogs.ZiplogsArchive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * REST controller under /api/0.5 that can answer in XML or JSON; every job response built here
 * also carries the version string "0.5".
 */
@RestController
@RequestMapping(value = "/api/0.5", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class MaintenanceController {
    public static final int REQUIRED_ENCRYPTION_KEY_LENGTH = 32;
    private static Logger s_logger = LoggerFactory.getLogger(MaintenanceController.class);

    // How far back log collection reaches when a ziplogs request gives no minimum, start or end
    // date; only its whole-day count is used.
    public static final Duration ZIPLOGS_DEFAULT_MINIMUM_DATE = Duration.ofDays(2);

    // Product name handed to site import and export jobs whenever the request leaves productName
    // null or empty.
    private static final String DEFAULT_PRODUCT_NAME = "Tableau Server";

    // Site id that is matched case-insensitively and replaced by the empty string before a site
    // job is queued.
    private static final String DEFAULT_SITE = "default";

    // Message key for an unknown node; the rejected node name is passed with it as the message
    // argument.
    private static final String UNKNOWN_NODE = "errors.bad_params.unknown_node.detail";

    private static final String INVALID_DESIRED_STATE = "errors.bad_params.siteunlock.desired_state.invalid";
    private static final String DESIRED_STATE_CANNOT_BE_LOCKED = "errors.bad_params.siteunlock.desired_state.cannot_be_locked";

    private static final String INVALID_STORAGE_TYPE = "errors.bad_params.invalid_storage";

    private static final String BUCKET_NAME_REQUIRED = "errors.bad_params.bucket_name.required";

    // Storage type names are compile-time constants because request parameter annotations use
    // FILESYSTEM as a default value; getStorageSettings matches them after lowercasing the input.
    static final String S3 = "s3";
    static final String FILESYSTEM = "filesystem";

    private final AsyncJobStore m_asyncJobStore;
    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfiguration m_springEnvironment;
    private final NodeInfoService m_nodeInfoService;
    // Identifier of the node serving this request, read once at construction; endpoints fall back
    // to it when the caller names no node.
    private final String m_thisNodeId;
    private final TopologyService m_topologyService;
    private final ArchiveStore m_archiveStore;
    private final ObjectMapper m_objectMapper;
    private final ServiceStatusWatcher m_serviceStatusWatcher;

    private static final String PREFLIGHT_CHECK_FEATURE = "features.PreflightCheck";

    // Tags passed to parseDateTime so it knows which default time of day to append to a bare date
    // and whether to stretch the value to the end of its minute.
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    // Appended to a date-only start so it begins at midnight, and to a date-only end so it covers
    // up to 23:59 before parseDateTime adds the final seconds.
    private static final String START_DATE_DEFAULT_TIME = "T00:00";
    private static final String END_DATE_DEFAULT_TIME = "T23:59";

    // Optional dependency set through a setter; the backup schedule branch in
    // generateBackupFixedFile is the only code here that uses it.
    private ScheduleJobService m_scheduleJobService;

    // All collaborators arrive through constructor injection; only the node identifier is taken
    // from NodeInfoProvider, so the provider itself is not kept.
    @Autowired
    public MaintenanceController(ServiceEnvironment serviceEnvironment,
                                 IConfiguration springEnvironment,
                                 NodeInfoService nodeInfoService,
                                 AsyncJobStore asyncJobStore,
                                 NodeInfoProvider nodeInfoProvider,
                                 TopologyService topologyService,
                                 ArchiveStore archiveStore,
                                 ObjectMapper objectMapper,
                                 ServiceStatusWatcher serviceStatusWatcher) {
        m_serviceEnvironment = serviceEnvironment;
        m_springEnvironment = springEnvironment;
        m_nodeInfoService = nodeInfoService;
        m_asyncJobStore = asyncJobStore;
        m_thisNodeId = nodeInfoProvider.getUniqueNodeIdentifier();
        m_topologyService = topologyService;
        m_archiveStore = archiveStore;
        m_objectMapper = objectMapper;
        m_serviceStatusWatcher = serviceStatusWatcher;
    }

    // required = false lets the controller start when no ScheduleJobService bean exists, leaving
    // the field null in that case.
    @Autowired(required = false)
    public void setScheduleJobService(ScheduleJobService scheduleJobService) {
        m_scheduleJobService = scheduleJobService;
    }

    // Queues a log-collection job for a named node or this one, with an optional time window and
    // optional extra data sources. Returns the async job response straight away; the archive
    // becomes available later through the snapshot endpoints.
    @RequestMapping(value = "/ziplogs", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> generateZiplogs(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
            @RequestParam(value = "withNetstatInfo", defaultValue = "false") Boolean withNetstatInfo,
            @RequestParam(value = "withPostgresqlData", defaultValue = "false") Boolean withPostgresqlData,
            @RequestParam(value = "withMSInfo", defaultValue = "false") Boolean withMSInfo,
            @RequestParam(value = "withLatestDump" , defaultValue = "false") Boolean withLatestDump,
            @RequestParam(value = "minimumDate", required = false) String minimumDate,
            @RequestParam(value = "startDate", required = false) String startDate,
            @RequestParam(value = "endDate", required = false) String endDate,
            @RequestParam(value = "description", required = false) String description,
            @RequestParam(value = "node", required = false) String node,
            @RequestParam(value = "nodesToZip", required = false) String nodesToZip,
            @RequestParam(value = "zipCoreServices", required = false) Boolean zipCoreServices,
            @RequestParam(value = "writePath", required = false) String clientWritePath) throws Exception {
        // A named node must be known to the NodeInfoService or the request fails with a
        // bad-parameter error; the copy into fnode is needed because the exception supplier lambda
        // needs an effectively final variable.
        if (!Strings.isNullOrEmpty(node)) {
            final String fnode = node;
            NodeController.getNodeInfoOrThrow(m_nodeInfoService, node, () -> new BadParameterException(UNKNOWN_NODE, fnode));
        } else {
            node = m_thisNodeId;
        }

        // Parsing comes first so malformed text fails with its own message key before any
        // cross-field date checks run.
        Optional<LocalDate> optionalParsedMinimumDate = parseDate(Optional.ofNullable(minimumDate), "errors.bad_params.ziplogs.malformatted_minimum_date.detail");
        Optional<LocalDateTime> optionalParsedStartDate = parseDateTime(Optional.ofNullable(startDate),"errors.bad_params.ziplogs.malformatted_start_date.detail", START_DATE);
        Optional<LocalDateTime> optionalParsedEndDate = parseDateTime(Optional.ofNullable(endDate),"errors.bad_params.ziplogs.malformatted_end_date.detail", END_DATE);

        // The default must be filled in before validateDates: it is only added when all three
        // dates are missing, so it can never clash with a start or end date.
        optionalParsedMinimumDate = getDefaultMinimumDate(optionalParsedMinimumDate, optionalParsedStartDate, optionalParsedEndDate);
        // Enforces either a minimum date alone or a start and end pair, none in the future, with
        // start not after end.
        validateDates(optionalParsedMinimumDate, optionalParsedStartDate, optionalParsedEndDate);

        // A null zipCoreServices is sent as false; dates that are still empty are passed as null
        // to the job parameters.
        ZiplogsJobParam params = new ZiplogsJobParam(withNetstatInfo, withPostgresqlData, withLatestDump, withMSInfo,
                optionalParsedMinimumDate.orElse(null),
                optionalParsedStartDate.orElse(null),
                optionalParsedEndDate.orElse(null),
                description, node, nodesToZip, zipCoreServices == null ? false : zipCoreServices, clientWritePath);
        // The job is created with a single parameter object; an absent jobTimeoutSeconds becomes
        // an empty Optional, leaving the job store to decide the timeout.
        AsyncJobType ziplogsJob =
                m_asyncJobStore.create(JobDefinitions.ZiplogsJob.toString(),
                        Arrays.asList(params),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", ziplogsJob, ImmutableMap.of());
    }

    // Variant of generateZiplogs that always collects from this node and writes to a client-chosen
    // path, with an overwrite flag that governs whether an existing file may be replaced.
    @RequestMapping(value = "/ziplogsFixedFile", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> generateZiplogsFixedFile(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
            @RequestParam(value = "withNetstatInfo", defaultValue = "false") Boolean withNetstatInfo,
            @RequestParam(value = "withPostgresqlData", defaultValue = "false") Boolean withPostgresqlData,
            @RequestParam(value = "withLatestDump" , defaultValue = "false") Boolean withLatestDump,
            @RequestParam(value = "withMSInfo", defaultValue = "false") Boolean withMSInfo,
            @RequestParam(value = "overwrite", defaultValue = "false") Boolean overwrite,
            @RequestParam(value = "minimumDate", required = false) String minimumDate,
            @RequestParam(value = "startDate", required = false) String startDate,
            @RequestParam(value = "endDate", required = false) String endDate,
            @RequestParam(value = "description", required = false) String description,
            @RequestParam(value = "nodesToZip", required = false) String nodesToZip,
            @RequestParam(value = "zipCoreServices", required = false) Boolean zipCoreServices,
            @RequestParam(value = "writePath", required = true) String clientWritePath) throws Exception {

        Optional<LocalDate> optionalParsedMinimumDate = parseDate(Optional.ofNullable(minimumDate), "errors.bad_params.ziplogs.malformatted_minimum_date.detail");
        Optional<LocalDateTime> optionalParsedStartDate = parseDateTime(Optional.ofNullable(startDate),"errors.bad_params.ziplogs.malformatted_start_date.detail", START_DATE);
        Optional<LocalDateTime> optionalParsedEndDate = parseDateTime(Optional.ofNullable(endDate),"errors.bad_params.ziplogs.malformatted_end_date.detail", END_DATE);

        optionalParsedMinimumDate = getDefaultMinimumDate(optionalParsedMinimumDate, optionalParsedStartDate, optionalParsedEndDate);
        validateDates(optionalParsedMinimumDate, optionalParsedStartDate, optionalParsedEndDate);

        // Unlike generateZiplogs there is no node parameter: the job is always tied to this node's
        // identifier.
        ZiplogsJobParam params = new ZiplogsJobParam(withNetstatInfo, withPostgresqlData, withLatestDump, withMSInfo,
                optionalParsedMinimumDate.orElse(null),
                optionalParsedStartDate.orElse(null),
                optionalParsedEndDate.orElse(null),
                description, m_thisNodeId, nodesToZip, zipCoreServices == null ? false : zipCoreServices, clientWritePath);

        // The write path is checked against the log archive base path only when web file IO is
        // disabled; the last argument is the inverse of overwrite, so overwrite=false makes the
        // check reject an existing file.
        if (!isTSMWebFileIOEnabled()) {
            Path outputPath = BackupRestoreConfigurationUtils.validateFixedFileForRestService(m_springEnvironment,
                    "basefilepath.log_archive",
                    clientWritePath,
                    !overwrite);
            s_logger.debug("Fixed file output path: {}", outputPath);
        }

        // The validated path is only logged; the job still receives the caller's original
        // writePath string through params.
        AsyncJobType ziplogsJob =
                m_asyncJobStore.create(JobDefinitions.ZiplogsJob.toString(),
                        Arrays.asList(params),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", ziplogsJob, ImmutableMap.of());
    }

    // Converts an optional ISO date such as the format accepted by LocalDate.parse into a
    // LocalDate, mapping parse failures to a BadParameterException under the caller's message key.
    // An absent value stays empty rather than failing.
    @VisibleForTesting
    static Optional<LocalDate> parseDate(Optional<String> date, String errorKey) {
        if (!date.isPresent()) {
            return Optional.empty();
        }
        String presentDate = date.get();
        LocalDate parsedDate;
        try {
            parsedDate = LocalDate.parse(presentDate);
        } catch (DateTimeParseException e) {
            throw new BadParameterException(errorKey);
        }
        return Optional.of(parsedDate);
    }

    // True when the text parses as a plain ISO date with no time part; used by parseDateTime to
    // decide whether a default time must be appended.
    static boolean isDate(String presentValue) {
        try {
            LocalDate.parse(presentValue);
        } catch (DateTimeParseException exception) {
            return false;
        }
        return true;
    }

    // Parses an optional date-time, also accepting a bare date. For START_DATE a bare date gets
    // T00:00, for END_DATE it gets T23:59. End values, whether bare or full, then have seconds and
    // nanoseconds pushed to 59 and 999999999, so a bare end date becomes 23:59:59.999999999. Any
    // other paramTitle leaves a bare date without a time, which then fails LocalDateTime parsing.
    @VisibleForTesting
    static Optional<LocalDateTime> parseDateTime(Optional<String> optionValue, String errorKey, String paramTitle) {
        if (!optionValue.isPresent()) {
            return Optional.empty();
        }
        String presentValue = optionValue.get();
        // A value that already carries a time is left unchanged here; only a date-only value gets
        // a default time appended.
        if (isDate(presentValue)) {
            if (paramTitle == START_DATE) {
                presentValue = presentValue + START_DATE_DEFAULT_TIME;
            }
            if (paramTitle == END_DATE) {
                presentValue = presentValue + END_DATE_DEFAULT_TIME;
            }
        }
        LocalDateTime parsedDateTime;
        try {
            parsedDateTime = LocalDateTime.parse(presentValue);
            // Extend the end time to the last instant of its minute
            if (paramTitle == END_DATE) {
                parsedDateTime = parsedDateTime.withSecond(59).withNano(999999999);
            }
        } catch (DateTimeParseException e) {
            throw new BadParameterException(errorKey);
        }
        return Optional.of(parsedDateTime);
    }

    // Supplies a minimum date of today in GMT minus ZIPLOGS_DEFAULT_MINIMUM_DATE days, but only
    // when none of the three date parameters was given; otherwise it returns the minimum date
    // argument unchanged, even if it is empty.
    @VisibleForTesting
    Optional<LocalDate> getDefaultMinimumDate(Optional<LocalDate> optionalParsedMinimumDate, Optional<LocalDateTime> optionalParsedStartDate, Optional<LocalDateTime> optionalParsedEndDate) {
        if (!optionalParsedMinimumDate.isPresent() &&
                !optionalParsedStartDate.isPresent() && !optionalParsedEndDate.isPresent()) {
            ZoneId zoneId = ZoneId.of("GMT");
            LocalDateTime now = LocalDateTime.now(zoneId);
            // With the two-day default this yields the GMT calendar date two days before today,
            // and the range starts at midnight of that day.
            return Optional.of(now.toLocalDate().minusDays(ZIPLOGS_DEFAULT_MINIMUM_DATE.toDays()));
        }
        return optionalParsedMinimumDate;
    }

    // Cross-checks the three optional ziplogs dates against each other and against the current GMT
    // time, throwing a BadParameterException with a specific key for the first rule broken. All
    // three empty passes without error.
    @VisibleForTesting
    void validateDates(Optional<LocalDate> optionalMinimumDate, Optional<LocalDateTime> optionalStartDate, Optional<LocalDateTime> optionalEndDate) {
        ZoneId zoneId = ZoneId.of("GMT");
        LocalDateTime now = LocalDateTime.now(zoneId);
        // The comparison is by calendar date, so a minimum date of today is accepted and tomorrow
        // is rejected.
        if (optionalMinimumDate.isPresent() && optionalMinimumDate.get().isAfter(now.toLocalDate())) {
            throw new BadParameterException("errors.bad_params.ziplogs.future_minimum_date.detail");
        }
        // A start date requires an end date, excludes a minimum date and must not lie after the
        // current moment.
        if (optionalStartDate.isPresent()) {
            if (optionalMinimumDate.isPresent()) {
                throw new BadParameterException("errors.bad_params.ziplogs.start_and_minimum_date.detail");
            }
            if (!optionalEndDate.isPresent()) {
                throw new BadParameterException("errors.bad_params.ziplogs.missing_end_date.detail");
            }
            if(optionalStartDate.get().isAfter(now)) {
                throw new BadParameterException("errors.bad_params.ziplogs.future_start_date.detail");
            }
        }

        // The end date mirrors those rules, but it may go up to the last nanosecond of today, so
        // an end of 23:59 today passes even though it lies in the future.
        if (optionalEndDate.isPresent()) {
            if (optionalMinimumDate.isPresent()) {
                throw new BadParameterException("errors.bad_params.ziplogs.end_and_minimum_date.detail");
            }
            if (!optionalStartDate.isPresent()) {
                throw new BadParameterException("errors.bad_params.ziplogs.missing_start_date.detail");
            }
            if (optionalEndDate.get().isAfter(endOfDay(now))) {
                throw new BadParameterException("errors.bad_params.ziplogs.future_end_date.detail");
            }
            // Equal start and end are allowed; only a start strictly after the end is rejected.
            if (optionalStartDate.get().isAfter(optionalEndDate.get())) {
                throw new BadParameterException("errors.bad_params.ziplogs.start_occurs_after_end.detail");
            }
        }
    }

    // Streams the stored ziplogs archive as ziplogs.zip after getZiplogsArchive has confirmed that
    // the record exists, is not marked deleted and still has its file on disk.
    @RequestMapping(value = "/ziplogs/{id}", method = RequestMethod.GET)
    public ResponseEntity<StreamingResponseBody> getZiplogs(@PathVariable int id) throws Exception {
        ZiplogsArchive archive = getZiplogsArchive(id);
        return serveFileDownload(new MediaType("application", "zip"), "ziplogs.zip", archive.getPath());
    }

    // Resolves an archive id to a usable ZiplogsArchive, throwing ResourceNotFoundException with a
    // distinct key for a missing record, a deleted record or a missing file. Both the download and
    // delete paths call it, and the snapshot list uses it to skip unusable archives.
    public ZiplogsArchive getZiplogsArchive(int id) throws Exception {
        Optional<ZiplogsArchive> optionalArchive = m_archiveStore.getZiplogsArchive(id);
        if (!optionalArchive.isPresent()) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.ziplogs.record", id);
        }
        ZiplogsArchive archive = optionalArchive.get();
        if (archive.isDeleted()) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.ziplogs.deleted", id);
        }
        // The file check reports the archive's node id, since the file is expected on that node's
        // disk.
        if (!archive.hasPath() || !Files.exists(archive.getPath())) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.ziplogs.file", archive.getNodeIdentifier().getId());
        }
        return archive;
    }

    // Deletes a ziplogs archive and then keeps its record flagged as deleted, so later lookups
    // report deleted rather than missing. Responds 204 with no body.
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/ziplogs/{id}", method = RequestMethod.DELETE)
    public void deleteZiplogs(@PathVariable int id) throws Exception {
        // Loading first means a missing or already deleted archive fails with 404 before any
        // deletion is attempted.
        ZiplogsArchive archive = getZiplogsArchive(id);
        if (!m_archiveStore.deleteArchive(id, ArchiveStore.ArchiveType.ZIPLOGS)) {
            throw new RestException(RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                                    "errors.not_processed.summary",
                                    "errors.not_processed.detail");
        }
        // The record is rewritten as a copy of the loaded archive with only the deleted flag
        // changed.
        ZiplogsArchive.Builder builder = new ZiplogsArchive.Builder().copyOf(archive).withDeleted(true);
        m_archiveStore.updateArchive(id, ArchiveStore.ArchiveType.ZIPLOGS, builder.build());
    }

    // Extracts the ziplogs archive id stored in a job's type-specific data, which may be either a
    // plain integer or JSON holding a job id.
    int getZiplogsId(String jobTypeSpecificData) throws JsonParseException, JsonMappingException, IOException {
        try {
            return Integer.parseInt(jobTypeSpecificData);
        } catch (NumberFormatException e) {
            // When the text is not a plain integer it is read as ZipLogsJobSpecificData JSON;
            // invalid JSON propagates as the declared Jackson or IO exception.
            return new ObjectMapper().readValue(jobTypeSpecificData, ZipLogsJobSpecificData.class).getJobId();
        }
    }

    // Builds the snapshot list from ziplogs jobs in the Created, Running, Failed and Succeeded
    // states, adding archive size and the latest send status for succeeded jobs.
    @RequestMapping(value = "/snapshots", method = RequestMethod.GET)
    public TsmResponse getLogSnapshotList() throws Exception {
        LogSnapshotInfoType snapshotModels = new LogSnapshotInfoType();
        // Both job queries leave out other states such as Cancelled, so a snapshot cancelled
        // through deleteSnapshot drops out of this list.
        Map<Integer, AsyncJobType> ziplogsJobs = m_asyncJobStore.getJobsByTypeAndStatus(JobDefinitions.ZiplogsJob, Arrays.asList(JobStatusType.Created, JobStatusType.Running, JobStatusType.Failed, JobStatusType.Succeeded));
        Collection<AsyncJobType> sendlogsJobs = m_asyncJobStore.getJobsByTypeAndStatus(JobDefinitions.SendlogsJob, Arrays.asList(JobStatusType.Created, JobStatusType.Running, JobStatusType.Failed, JobStatusType.Succeeded)).values();

        // Sendlogs jobs store the id of the ziplogs job they came from as their type-specific
        // data; this map keeps, per ziplogs job id, the sendlogs job created most recently.
        Map<Integer, AsyncJobType> ziplogsToSendlogsMap = new HashMap<>();
        for (AsyncJobType sendlogsJob : sendlogsJobs) {
            String mappedJobId = sendlogsJob.getJobTypeSpecificData();
            if (mappedJobId != null) {
                int ziplogsJobId = Integer.parseInt(mappedJobId);
                // A later entry replaces the stored one only when the stored job was created
                // strictly earlier, so for equal timestamps the first one seen stays.
                if (!ziplogsToSendlogsMap.containsKey(ziplogsJobId) || ziplogsToSendlogsMap.get(ziplogsJobId).getCreatedAt().compareTo(sendlogsJob.getCreatedAt()) < 0) {
                    ziplogsToSendlogsMap.put(ziplogsJobId, sendlogsJob);
                }
            }
        }

        for (AsyncJobType job : ziplogsJobs.values()) {
            // Each job's stored arguments are deserialised back into ZiplogsJobParam to recover
            // the description, node and date range shown in the listing.
            ZiplogsJobParam params =  ZiplogsJobParam.deserializeInput(m_objectMapper, job.getArgs());
            LogSnapshotType viewmodel = new LogSnapshotType()
                    .setId(job.getId())
                    .setZiplogsStatus(job.getStatus())
                    .setCreatedDate(job.getCreatedAt())
                    .setDescription(params.getDescription())
                    .setNode(params.getNode())
                    .setRange(getZiplogsRangeInHours(params, job.getCreatedAt().toInstant()));

            String jobTypeSpecificData = job.getJobTypeSpecificData();
            // Size and send status are only filled for succeeded jobs that recorded archive data;
            // other jobs are listed with status, dates and range alone.
            if (jobTypeSpecificData != null && job.getStatus() == JobStatusType.Succeeded) {
                int jobId = getZiplogsId(jobTypeSpecificData);
                ZiplogsArchive ziplogsArchive;
                try {
                    ziplogsArchive = getZiplogsArchive(jobId);
                } catch (ResourceNotFoundException e) {
                    s_logger.debug("Ignoring archive id {} because {}", jobId, e.getDetailKey());
                    // A succeeded job whose archive is missing, deleted or gone from disk is
                    // skipped entirely, so it is never added to the response.
                    continue;
                }
                viewmodel.setArchiveSize(ziplogsArchive.getSizeInBytes());

                // The map is keyed by ziplogs job id, not archive id, which is why the job's own
                // id is used for this lookup.
                AsyncJobType sendlogsJob = ziplogsToSendlogsMap.get(job.getId());
                if (sendlogsJob != null) {
                    viewmodel.setSendlogsStatus(sendlogsJob.getStatus());
                }
            }
            snapshotModels.addSnapshots(viewmodel);
        }

        TsmResponse rval = new TsmResponse();
        rval.setLogSnapshotInfo(snapshotModels);
        return rval;
    }

    // Downloads the archive behind a snapshot, where the snapshot id is the ziplogs job id; the
    // job's type-specific data supplies the archive id.
    @RequestMapping(value = "/snapshots/{id}", method = RequestMethod.GET)
    public ResponseEntity<StreamingResponseBody> getSnapshot(@PathVariable int id) throws Exception {
        Optional<AsyncJobType> job = m_asyncJobStore.getJobById(id);
        if (job.isPresent()) {
           return getZiplogs(getZiplogsId(job.get().getJobTypeSpecificData()));
        } else {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.job", id);
        }

    }

    // Removes a snapshot: a succeeded job has its archive deleted through deleteZiplogs, while any
    // other job is marked Cancelled and saved back to the job store.
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/snapshots/{id}", method = RequestMethod.DELETE)
    public void deleteSnapshot(@PathVariable int id) throws Exception {
        Optional<AsyncJobType> job = m_asyncJobStore.getJobById(id);
        if (job.isPresent()) {
            if (job.get().getStatus() == JobStatusType.Succeeded) {
                deleteZiplogs(getZiplogsId(job.get().getJobTypeSpecificData()));
            } else {
                // Cancelling here only changes the stored status; nothing in this controller stops
                // work already running for the job.
                job.get().setStatus(JobStatusType.Cancelled);
                m_asyncJobStore.update(job.get());
            }
        } else {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.job", id);
        }
    }

    // Queues a job that sends a log package along with a case number and email. The package is
    // either a path given directly or the archive behind the ziplogs job named by snapshotId.
    @RequestMapping(value = "/sendlogs", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> uploadZiplogsSnapshot(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                             @RequestParam(value = "snapshotId", required = false) Integer snapshotId,
                                                             @RequestParam(value = "logPackagePath", required = false) String logPackagePath,
                                                             @RequestParam(value = "caseNumber") String caseNumber,
                                                             @RequestParam(value = "email") String email) throws Exception {
        // At least one source is required; when both are given, logPackagePath wins and snapshotId
        // only links the new job to the snapshot.
        if (StringUtils.isEmpty(logPackagePath) && snapshotId == null) {
            throw new BadParameterException("errors.bad_params.sendlogs.missing_log");
        }

        // Resolves snapshotId through job, then archive id, then archive record to the archive's
        // path on disk.
        if (StringUtils.isEmpty(logPackagePath)) {
            Optional<AsyncJobType> job = m_asyncJobStore.getJobById(snapshotId);
            if (!job.isPresent()) {
                throw new ResourceNotFoundException("errors.resource_not_found.detail.job", snapshotId);
            }

            String jobTypeSpecificData = job.get().getJobTypeSpecificData();
            if (jobTypeSpecificData == null) {
                throw new ResourceNotFoundException("errors.resource_not_found.detail.ziplogs.record");
            }

            int archiveId = getZiplogsId(jobTypeSpecificData);
            Optional<ZiplogsArchive> optionalArchive = m_archiveStore.getZiplogsArchive(archiveId);
            if (!optionalArchive.isPresent()) {
                throw new ResourceNotFoundException("errors.resource_not_found.detail.ziplogs.record", archiveId);
            }
            ZiplogsArchive archive = optionalArchive.get();
            if (!archive.hasPath()) {
                throw new ResourceNotFoundException("errors.resource_not_found.detail.ziplogs.file", archive.getNodeIdentifier().getId());
            }
            // The resolved archive path replaces the empty logPackagePath so the job parameters
            // always carry a concrete path.
            logPackagePath = archive.getPath().toString();
        }

        SendlogsJobParam params = new SendlogsJobParam(logPackagePath, email, caseNumber);
        // snapshotId, when present, is stored as the new job's type-specific data;
        // getLogSnapshotList reads this value to attach the send status to the matching snapshot.
        AsyncJobType sendlogsJob =
                m_asyncJobStore.create(JobDefinitions.SendlogsJob.toString(),
                        Arrays.asList(params),
                        Optional.ofNullable(jobTimeout),
                        snapshotId == null ? null : snapshotId.toString());
        return AsyncJobUtils.makeAsyncJobResponse("0.5", sendlogsJob, ImmutableMap.of());
    }

    // Works out the length in hours of a ziplogs job's collection window for the snapshot listing,
    // using the system default time zone. Jobs with neither a start and end pair nor a minimum
    // date report 0.
    int getZiplogsRangeInHours(ZiplogsJobParam params, Instant creationTimestamp) {
        long hours = 0;

        if (params.getStartDate() != null && params.getEndDate() != null) {
            Instant localStartTime = ZonedDateTime.of(params.getStartDate(), ZoneId.systemDefault()).toInstant();
            Instant localEndTime = ZonedDateTime.of(params.getEndDate(), ZoneId.systemDefault()).toInstant();
            // One hour is added to the whole hours between start and end, so a full day from 00:00
            // to 23:59:59.999999999 is 23 whole hours and is reported as 24.
            hours = Duration.between(localStartTime, localEndTime).toHours() + 1;
        } else if (params.getMinimumDate() != null) {
            // With only a minimum date the window runs from its midnight up to the job's creation
            // time, truncated to whole hours; a minimum two days back and creation at 10:30 gives
            // 58.
            Instant localMinimumTime = ZonedDateTime.of(params.getMinimumDate(), LocalTime.MIDNIGHT, ZoneId.systemDefault()).toInstant();
            hours = Duration.between(localMinimumTime, creationTimestamp).toHours();
        }

        // Ranges beyond the int range are capped at Integer.MAX_VALUE
        if( hours > Integer.MAX_VALUE ) {
            return Integer.MAX_VALUE;
        } else {
            return (int)hours;
        }
    }

    // Queues a site import from a relative export file name, on a chosen node or this one, with
    // optional S3 storage and an encryption key taken from the optional request body.
    @RequestMapping(value = "sites/{siteId}/import", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> siteImport(@PathVariable String siteId,
                                                  @RequestParam(value = "skipManualVerification", defaultValue = "false") Boolean skipManualVerification,
                                                  @RequestParam(value = "continueOnIgnorableErrors", defaultValue = "false") Boolean continueOnIgnorableErrors,
                                                  @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                  @RequestParam(value = "node", required = false) String node,
                                                  @RequestParam(value = "exportFile", required = true) String exportFile,
                                                  @RequestParam(value = "scheduleMapperFile", required = false) String scheduleMapperFile,
                                                  @RequestParam(value = "productName", required = false) String productName,
                                                  @RequestParam(value = "storageType", defaultValue = FILESYSTEM) String storageType,
                                                  @RequestParam(value = "bucketName", defaultValue = "") String bucketName,
                                                  @Valid @RequestBody(required = false) TsmRequest request) throws Exception {

        // An unknown named node is rejected; an empty or missing node means this node.
        if (!Strings.isNullOrEmpty(node)) {
            final String fnode = node;
            NodeController.getNodeInfoOrThrow(m_nodeInfoService, node, () -> new BadParameterException(UNKNOWN_NODE, fnode));
        } else {
            node = m_thisNodeId;
        }

        // The export file must be a relative path that stays under its base folder once
        // normalised; otherwise the error carries the file name and the configured site import
        // exports directory.
        if (Paths.get(exportFile).isAbsolute() || Paths.get(exportFile).getRoot() != null || leavesBaseFolder(exportFile)) {
            throw new BadParameterException("errors.resource_not_found.detail.fixed_file", exportFile, Paths.get(m_springEnvironment.getProperty("basefilepath.site_import.exports")).toString());
        }

        if(Strings.isNullOrEmpty(productName)) {
            productName = DEFAULT_PRODUCT_NAME;
        }

        // The default site is sent to the job as the empty site URL; any other site id passes
        // through unchanged.
        if (DEFAULT_SITE.equalsIgnoreCase(siteId)) {
            siteId = "";
        }

        // S3 imports need a non-empty bucket name and must skip manual verification; a verified
        // import with S3 fails with UnsupportedOperationException.
        if (isS3(storageType)) {
            if (bucketName.equals("")) {
                throw new BadParameterException(BUCKET_NAME_REQUIRED, S3);
            }

            if (!skipManualVerification) {
                s_logger.error("Verified imports with S3 storage are not supported.");
                throw new UnsupportedOperationException("Verified imports with S3 storage are not supported.");
            }
        }

        // The key is null when there is no body or no encryption info, and getStorageSettings
        // returns null for filesystem storage, so either may reach the builder as null.
        String encryptionKey = getEncryptionKeyFromRequest(request);
        StorageParams storageParams = getStorageSettings(storageType, bucketName, encryptionKey);

        SiteImportJobParam param = new SiteImportJobParam.Builder()
                .withExportName(exportFile)
                .withSiteUrl(siteId)
                .withNode(node)
                .withProductName(productName)
                .withScheduleMapperFileName(scheduleMapperFile) // may be null
                .withSkipVerification(skipManualVerification)
                .withContinueOnIgnorableErrors(continueOnIgnorableErrors)
                .withStorageParams(storageParams)
                .build();

        AsyncJobType siteImportJob =
                m_asyncJobStore.create(JobDefinitions.SiteImportJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", siteImportJob, ImmutableMap.of());
    }

    // Queues the follow-up import for a site whose import was verified manually, pointing the job
    // at the working directory kept from the earlier import.
    @RequestMapping(value = "sites/{siteId}/importverified", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> siteImportVerified(@PathVariable String siteId,
                                                          @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                          @RequestParam(value = "node", required = false) String node,
                                                          @RequestParam(value = "workingDirectory", required = true) String workingDirectory,
                                                          @RequestParam(value = "productName", required = false) String productName,
                                                          @RequestParam(value = "continueOnIgnorableErrors", defaultValue = "false") Boolean continueOnIgnorableErrors) throws Exception {

        if (!Strings.isNullOrEmpty(node)) {
            final String fnode = node;
            NodeController.getNodeInfoOrThrow(m_nodeInfoService, node, () -> new BadParameterException(UNKNOWN_NODE, fnode));
        } else {
            node = m_thisNodeId;
        }

        if(Strings.isNullOrEmpty(productName)) {
            productName = DEFAULT_PRODUCT_NAME;
        }

        // The same default-site mapping as the other site endpoints keeps the site URL consistent
        // with the earlier import job.
        if (DEFAULT_SITE.equalsIgnoreCase(siteId)) {
            siteId = "";
        }

        SiteImportVerifiedJobParam param = new SiteImportVerifiedJobParam.Builder()
                .withSiteUrl(siteId)
                .withNode(node)
                .withProductName(productName)
                .withWorkingDirectory(workingDirectory)
                .withContinueOnIgnorableErrors(continueOnIgnorableErrors)
                .build();

        AsyncJobType siteImportJob =
                m_asyncJobStore.create(JobDefinitions.SiteImportVerifiedJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", siteImportJob, ImmutableMap.of());
    }

    // Queues a site export to a relative file name on a chosen node or this one, optionally to S3
    // storage with an encryption key from the request body.
    @RequestMapping(value = "sites/{siteId}/export", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> siteExport(@PathVariable String siteId,
                                                   @RequestParam(value = "exportFile", required = true) String exportFile,
                                                   @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                   @RequestParam(value = "node", required = false) String node,
                                                   @RequestParam(value = "productName", required = false) String productName,
                                                   @RequestParam(value = "overwrite", defaultValue = "false") Boolean overwriteExportFile,
                                                   @RequestParam(value = "storageType", defaultValue = FILESYSTEM) String storageType,
                                                   @RequestParam(value = "bucketName", defaultValue = "") String bucketName,
                                                   @Valid @RequestBody(required = false) TsmRequest request) throws Exception {
        if (!Strings.isNullOrEmpty(node)) {
            final String fnode = node;
            NodeController.getNodeInfoOrThrow(m_nodeInfoService, node, () -> new BadParameterException(UNKNOWN_NODE, fnode));
        } else {
            node = m_thisNodeId;
        }

        // Rejects absolute paths, paths with a root and paths that climb out of the base folder,
        // naming the configured site export exports directory in the error.
        if (Paths.get(exportFile).isAbsolute() || Paths.get(exportFile).getRoot() != null || leavesBaseFolder(exportFile)) {
            throw new BadParameterException("errors.bad_params.path.absolute.detail", Paths.get(m_springEnvironment.getProperty("basefilepath.site_export.exports")).toString());
        }

        // The .zip suffix is added when missing, so report.zip stays as it is and report becomes
        // report.zip.
        if (!exportFile.endsWith(".zip")) {
            exportFile += ".zip";
        }

        if(Strings.isNullOrEmpty(productName)) {
            productName = DEFAULT_PRODUCT_NAME;
        }

        if (DEFAULT_SITE.equalsIgnoreCase(siteId)) {
            siteId = "";
        }

        // Unlike import, an S3 export only needs a bucket name; there is no verification
        // restriction here.
        if (isS3(storageType) && bucketName.equals("")) {
            throw new BadParameterException(BUCKET_NAME_REQUIRED, S3);
        }

        String encryptionKey = getEncryptionKeyFromRequest(request);
        StorageParams storageParams = getStorageSettings(storageType, bucketName, encryptionKey);

        SiteExportJobParam param = new SiteExportJobParam.Builder()
                .withExportName(exportFile)
                .withSiteUrl(siteId)
                .withNode(node)
                .withProductName(productName)
                .withOverwriteExportFile(overwriteExportFile)
                .withStorageParams(storageParams)
                .build();

        AsyncJobType siteExportJob =
                m_asyncJobStore.create(JobDefinitions.SiteExportJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", siteExportJob, ImmutableMap.of());
    }

    // Normalises the path and checks whether its first element is "..": a/../../b becomes ../b and
    // returns true, while a/../b becomes b and returns false.
    private static boolean leavesBaseFolder(String relativePath) {
        return Paths.get(relativePath).normalize().startsWith("..");
    }

    // Reads the remote storage encryption key from the optional request body, returning null when
    // the body or its encryption info is absent.
    private String getEncryptionKeyFromRequest(TsmRequest request) {
        if (request == null) { return null; }

        RemoteStorageEncryptionInfoType encryptionInfo = request.getRemoteStorageEncryptionInfo();

        if (encryptionInfo == null) { return null; }

        return encryptionInfo.getKey();
    }

    // Streams a stored site export archive, using the export's own file name as the attachment
    // name.
    @RequestMapping(value = "/sites/exports/{archiveId}", method = RequestMethod.GET)
    public ResponseEntity<StreamingResponseBody> getSiteExport(@PathVariable int archiveId) throws Exception {
        Optional<SiteExportArchive> optionalArchive = m_archiveStore.getSiteExportArchive(archiveId);
        if (!optionalArchive.isPresent()) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.site_export.record", archiveId);
        }
        SiteExportArchive archive = optionalArchive.get();
        // Distinguishes a missing record from a record whose file is absent on its node, reporting
        // that node's id in the second case.
        if (!archive.hasPath() || !Files.exists(archive.getPath())) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.site_export", archive.getNodeIdentifier().getId());
        }
        String attachmentName = archive.getExportFileName();

        return serveFileDownload(new MediaType("application", "zip"), attachmentName, archive.getPath());
    }

    // Queues a job that moves a site out of the locked state, to active by default or to the state
    // the caller names.
    @RequestMapping(value = "sites/{siteId}/unlock", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> siteUnlock(@PathVariable String siteId,
                                                   @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                   @RequestParam(value = "desiredState", required = false) String desiredState) throws Exception {
        if (DEFAULT_SITE.equalsIgnoreCase(siteId)) {
            siteId = "";
        }

        ISite.Status parsedDesiredState;

        // desiredState must match an ISite.Status constant name exactly, since valueOf is
        // case-sensitive; the name locked is rejected because unlocking to locked makes no sense.
        if (!Strings.isNullOrEmpty(desiredState)) {
            try {
                parsedDesiredState = ISite.Status.valueOf(desiredState);
            } catch (IllegalArgumentException e) {
                throw new BadParameterException(INVALID_DESIRED_STATE, desiredState);
            }

            if (parsedDesiredState.equals(ISite.Status.locked)) {
                throw new BadParameterException(DESIRED_STATE_CANNOT_BE_LOCKED);
            }
        } else {
            // default is active
            parsedDesiredState = ISite.Status.active;
        }

        SiteUnlockJobParam param = new SiteUnlockJobParam.Builder()
                .withSiteUrl(siteId)
                .withDesiredState(parsedDesiredState)
                .build();

        AsyncJobType siteUnlockJob =
                m_asyncJobStore.create(JobDefinitions.SiteUnlockJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", siteUnlockJob, ImmutableMap.of());
    }

    // Queues a resource validation for a site, optionally repairing what it finds; the default
    // site maps to the empty site URL as elsewhere.
    @RequestMapping(value = "maintenance/{siteId}/validateresources", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> validateresources(@PathVariable String siteId,
                                                         @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                         @RequestParam(value = "repairResources", required = false) boolean repairResources) throws Exception {

        if (DEFAULT_SITE.equalsIgnoreCase(siteId)) {
            siteId = "";
        }

        ValidateResourcesJobParam param = null;
        param = new ValidateResourcesJobParam(siteId, repairResources);

        AsyncJobType validateResourcesJob =
                m_asyncJobStore.create(JobDefinitions.ValidateResourcesJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", validateResourcesJob, ImmutableMap.of());
    }

    // Queues a backup to a client-chosen path on this node, or, when a request body is present and
    // schedules are enabled, creates or updates a schedule for that backup instead and returns the
    // schedule.
    @RequestMapping(value = "/backupFixedFile", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> generateBackupFixedFile(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                               @RequestParam(value = "description", required = false) String description,
                                                               @RequestParam(value = "origin", defaultValue = "OTHER") GenerateBackupJobParam.Origin origin,
                                                               @RequestParam(value = "skipVerification", defaultValue = "false") Boolean skipVerification,
                                                               @RequestParam(value = "writePath", required = true) String clientWritePath,
                                                               @RequestParam(value = "overrideDiskSpaceCheck", defaultValue = "false") Boolean overrideDiskSpaceCheck,
                                                               @RequestParam(value = "pgOnly", defaultValue = "false") Boolean pgOnly,
                                                               @RequestParam(value = "skipCompression", defaultValue = "false") Boolean skipCompression,
                                                               @RequestParam(value = "multithreaded", defaultValue = "false") Boolean multithreaded,
                                                               @RequestBody(required = false) TsmRequest tsmRequest) throws Exception {
        // The write path is checked against the backup base path only when web file IO is
        // disabled; the last argument is true here, the same position the ziplogs endpoint fills
        // with the inverse of overwrite.
        if (!isTSMWebFileIOEnabled()) {
            Path outputPath = BackupRestoreConfigurationUtils.validateFixedFileForRestService(m_springEnvironment,
                                                                                              "basefilepath.backuprestore",
                                                                                              clientWritePath,
                                                                                              true);
            s_logger.debug("Fixed file output path: {}", outputPath);
        }

        // singleNode is true exactly when the cluster reports one node; the node is always this
        // one because the endpoint takes no node parameter.
        GenerateBackupJobParam param = new GenerateBackupJobParam.Builder()
                .withSkipVerification(skipVerification)
                .withDescription(description)
                .withNode(m_thisNodeId)
                .withOrigin(origin)
                .withWritePath(clientWritePath)
                .withOverrideDiskSpaceCheck(overrideDiskSpaceCheck)
                .withSingleNode(m_nodeInfoService.getClusterNodes().getNodes().size() == 1)
                .withPostgresOnly(pgOnly)
                .withSkipCompression(skipCompression)
                .withMultithreaded(multithreaded)
                .build();

        // The schedule path needs both a body and the features.TsmSchedules flag; otherwise a
        // one-off job is queued even if the body holds schedule info.
        if (tsmRequest != null && m_springEnvironment.getRequiredProperty("features.TsmSchedules", Boolean.class)) {
            // create or update a schedule
            s_logger.debug("Creating or updating a schedule for GenerateBackupJob");
            ScheduleInfoType scheduleInfoType = tsmRequest.getScheduleInfo();
            // The schedule stores the same job name, parameters and timeout that the one-off
            // branch would have queued, and the response carries the schedule rather than an async
            // job.
            ScheduleJob schedule = m_scheduleJobService.createOrUpdateSchedule(
                    JobDefinitions.GenerateBackupJob.toString(),
                    Arrays.asList(param),
                    scheduleInfoType,
                    Optional.ofNullable(jobTimeout));
            ScheduleJobType scheduleJobType = ScheduleJobTypeFactory.buildScheduleJobType(schedule);
            TsmResponse response = new TsmResponse();
            response.setScheduleJobType(scheduleJobType);
            return new ResponseEntity<>(response, HttpStatus.OK);
        } else {
            AsyncJobType generateBackupJob =
                    m_asyncJobStore.create(JobDefinitions.GenerateBackupJob.toString(),
                            Arrays.asList(param),
                            Optional.ofNullable(jobTimeout));
            return AsyncJobUtils.makeAsyncJobResponse("0.5", generateBackupJob, ImmutableMap.of());
        }
    }

    // Queues a job with no parameters that checks access to the backup and restore base file path.
    @RequestMapping(value = "/validateBackupRestoreBaseFilePath", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> validateBackupPathAccess(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout) throws Exception  {
        AsyncJobType validateBackupPathAccessJob = m_asyncJobStore.create(JobDefinitions.ValidateBackupPathAccessJob.toString(), Optional.ofNullable(jobTimeout));
            return AsyncJobUtils.makeAsyncJobResponse("0.5", validateBackupPathAccessJob, Collections.emptyMap());
    }

    // Queues a backup on a chosen node or this one, with an optional write path. This endpoint is
    // only served when web file IO is enabled.
    @RequestMapping(value = "/backup", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> generateBackup(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                      @RequestParam(value = "description", required = false) String description,
                                                      @RequestParam(value = "node", required = false) String node,
                                                      @RequestParam(value = "origin", defaultValue = "OTHER") GenerateBackupJobParam.Origin origin,
                                                      @RequestParam(value = "skipVerification", defaultValue = "false") Boolean skipVerification,
                                                      @RequestParam(value = "writePath", required = false) String clientWritePath,
                                                      @RequestParam(value = "overrideDiskSpaceCheck", defaultValue = "false") Boolean overrideDiskSpaceCheck,
                                                      @RequestParam(value = "pgOnly", defaultValue = "false") Boolean pgOnly,
                                                      @RequestParam(value = "skipCompression", defaultValue = "false") Boolean skipCompression,
                                                      @RequestParam(value = "multithreaded", defaultValue = "false") Boolean multithreaded) throws Exception {

        s_logger.warn("backup method, pgOnly =" + pgOnly);
        // This endpoint and the fixed-file variant cover opposite settings of the same flag: here
        // disabled web file IO means 404, there it means the path gets validated.
        if (!isTSMWebFileIOEnabled()) {
            s_logger.warn("TSMWebFileIO is disabled.  Returning 404 for the backup API");
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        if (!Strings.isNullOrEmpty(node)) {
            final String fnode = node;
            NodeController.getNodeInfoOrThrow(m_nodeInfoService, node, () -> new BadParameterException(UNKNOWN_NODE, fnode));
        } else {
            node = m_thisNodeId;
        }

        GenerateBackupJobParam param = new GenerateBackupJobParam.Builder()
                .withSkipVerification(skipVerification)
                .withDescription(description)
                .withNode(node)
                .withOrigin(origin)
                .withWritePath(clientWritePath)
                .withOverrideDiskSpaceCheck(overrideDiskSpaceCheck)
                .withSingleNode(m_nodeInfoService.getClusterNodes().getNodes().size() == 1)
                .withPostgresOnly(pgOnly)
                .withSkipCompression(skipCompression)
                .withMultithreaded(multithreaded)
                .build();

        AsyncJobType generateBackupJob =
                m_asyncJobStore.create(JobDefinitions.GenerateBackupJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", generateBackupJob, ImmutableMap.of());
    }

    // Downloads a stored backup as backup.tsbak when web file IO is enabled, failing with 404 for
    // a missing record or file.
    @RequestMapping(value = "/backup/{id}", method = RequestMethod.GET)
    public ResponseEntity<StreamingResponseBody> getBackup(@PathVariable int id) throws Exception {
        if (!isTSMWebFileIOEnabled()) {
            s_logger.warn("TSMWebFileIO is disabled.  Returning 404 for the backup API");
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        Path archivePath = getPathForBackup(id);

        return serveFileDownload(new MediaType("application", "zip"), "backup.tsbak", archivePath);
    }

    // Deletes a stored backup archive; a false result from the archive store becomes a
    // request-not-processed error rather than a 404.
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/backup/{id}", method = RequestMethod.DELETE)
    public void deleteBackup(@PathVariable int id) throws Exception {
        if (!m_archiveStore.deleteArchive(id, ArchiveStore.ArchiveType.BACKUP)) {
            throw new RestException(RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                                    "errors.not_processed.summary",
                                    "errors.not_processed.detail");
        }
    }

    // Lists stored backup archives with id, size, description, build version and origin, adding
    // node, creation time and last restore time only when the archive has them.
    @RequestMapping(value = "/backup", method = RequestMethod.GET)
    public ResponseEntity<TsmResponse> getBackupsList() throws Exception {
        if (!isTSMWebFileIOEnabled()) {
            s_logger.warn("TSMWebFileIO is disabled.  Returning 404 for the backup API");
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        BackupsInfoType info = new BackupsInfoType();

        // The map key is the archive id that the download, delete and restore endpoints expect.
        for(Map.Entry<Integer, BackupArchive> entry: m_archiveStore.getArchives(ArchiveStore.ArchiveType.BACKUP, BackupArchive.class).entrySet()) {
            BackupArchive archive = entry.getValue();

            BackupArchiveType viewmodel = new BackupArchiveType()
                    .setId(entry.getKey())
                    .setArchiveSize(archive.getSizeInBytes())
                    .setDescription(archive.getDescription())
                    .setServerBuildVersion(archive.getBuildVersion())
                    .setOrigin(archive.getOrigin());

            if (archive.getNodeIdentifier() != null) {
                viewmodel = viewmodel.setNode(archive.getNodeIdentifier().getId());
            }
            if (archive.getCreationTimestamp() != null) {
                viewmodel = viewmodel.setCreatedDate(Date.from(archive.getCreationTimestamp()));
            }
            if (archive.getLastRestoredTimestamp() != null) {
                viewmodel = viewmodel.setLastRestored(Date.from(archive.getLastRestoredTimestamp()));
            }

            info.addArchives(viewmodel);
        }

        TsmResponse rval = new TsmResponse();
        rval.setBackupsInfo(info);
        return new ResponseEntity<>(rval, HttpStatus.OK);
    }

    // Builds a 200 response whose body streams a file from disk as an attachment under the given
    // name.
    private ResponseEntity<StreamingResponseBody> serveFileDownload(MediaType mediaType, String attachmentName, Path fileOnDisk) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(mediaType);
        // The attachment name is inserted unquoted into the Content-Disposition header.
        headers.set(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + attachmentName);

        // The file is opened only when the framework writes the body, after this method has
        // returned, so an I/O failure at that point surfaces while streaming rather than as an
        // error status here.
        StreamingResponseBody body = new StreamingResponseBody() {
            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                try (InputStream archiveStream = Files.newInputStream(fileOnDisk)) {
                    // copyLarge copies with a long byte count, so files above 2 GB are handled;
                    // try-with-resources closes the file even when the client disconnects
                    // mid-copy.
                    long bytes = IOUtils.copyLarge(archiveStream, outputStream);
                    s_logger.debug("Sent {} bytes for file {}", bytes, fileOnDisk);
                }
            }
        };

        return new ResponseEntity<>(body, headers, HttpStatus.OK);
    }

    // Queues a restore from a backup file named by the client, plus an optional asset key file.
    // The job is marked as not uploaded so it reads the given path directly.
    @RequestMapping(value = "/restoreFixedFile", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> restoreFixedFile(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                        @RequestParam(value = "no-config", required = false) Boolean noConfig,
                                                        @RequestParam(value = "no-topology", required = false) Boolean noTopology,
                                                        @RequestParam(value = "restart", required = false) Boolean restart,
                                                        @RequestParam(value = "fixedFile", required = true) String fixedFile,
                                                        @RequestParam(value = "assetKeyFile", required = false) String assetKeyFile,
                                                        @RequestParam(value = "pgOnly", defaultValue = "false") Boolean pgOnly,
                                                        @RequestParam(value = "skipIdentityStoreVerification", defaultValue = "false") Boolean skipIdentityStoreVerification,
                                                        @RequestParam(value = "noKeys", defaultValue = "false") Boolean skipKms,
                                                        @RequestParam(value = "overrideDiskSpaceCheck", defaultValue = "false") Boolean overrideDiskSpaceCheck,
                                                        HttpServletRequest request)
    throws Exception {
        s_logger.info("Restoring fixed file {}", fixedFile);

        // With web file IO disabled both files are validated against the backup and restore base
        // path; the false final argument is the one that ziplogs fills with the inverse of
        // overwrite.
        if (!isTSMWebFileIOEnabled()) {
            BackupRestoreConfigurationUtils.validateFixedFileForRestService(m_springEnvironment,
                    "basefilepath.backuprestore",
                    fixedFile,
                    false);

            if (assetKeyFile != null) {
                BackupRestoreConfigurationUtils.validateFixedFileForRestService(m_springEnvironment,
                                                                                "basefilepath.backuprestore",
                                                                                assetKeyFile,
                                                                                false);
            }
        }

        RestoreJobParam param = new RestoreJobParam.Builder()
                                                   .withNoConfig(noConfig)
                                                   .withNoTopology(noTopology)
                                                   .withRestart(restart)
                                                   .withUploaded(false)
                                                   .withTsbakPath(fixedFile)
                                                   .withAssetKeyPath(assetKeyFile)
                                                   .withPostgresOnly(pgOnly)
                                                   .withSkipIdentityStoreVerification(skipIdentityStoreVerification)
                                                   .withNoKeys(skipKms)
                                                   .withOverrideDiskSpaceCheck(overrideDiskSpaceCheck)
                                                   .build();

        AsyncJobType restoreJob =
                m_asyncJobStore.create(JobDefinitions.RestoreJob.toString(),
                                                Arrays.asList(param),
                                                Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", restoreJob, ImmutableMap.of());
    }

    // Queues a restore when web file IO is enabled, picking the backup source in this order:
    // stored backup id, then a local file path, then a file uploaded with the request.
    @RequestMapping(value = "/restore", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> restore(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                               @RequestParam(value = "no-config", required = false) Boolean noConfig,
                                               @RequestParam(value = "no-topology", required = false) Boolean noTopology,
                                               @RequestParam(value = "restart", required = false) Boolean restart,
                                               @RequestParam(value = "uploaded", required = false) Boolean uploaded,
                                               @RequestParam(value = "localFile", required = false) String localFile,
                                               @RequestParam(value = "backupId", required = false) Integer backupId,
                                               @RequestParam(value = "assetKeyFile", required = false) String assetKeyFile,
                                               @RequestParam(value = "pgOnly", defaultValue = "false") Boolean pgOnly,
                                               @RequestParam(value = "skipIdentityStoreVerification", defaultValue = "false") Boolean skipIdentityStoreVerification,
                                               @RequestParam(value = "noKeys", defaultValue = "false") Boolean skipKms,
                                               @RequestParam(value = "overrideDiskSpaceCheck", defaultValue = "false") Boolean overrideDiskSpaceCheck,
                                               HttpServletRequest request) throws Exception {
        if (!isTSMWebFileIOEnabled()) {
            s_logger.warn("TSMWebFileIO is disabled.  Returning 404 for the restore API");
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        Path tsbakPath;
        // backupId takes precedence; when it is given, localFile and any uploaded content are not
        // used as the source.
        if (backupId == null) {
            // no stored backup given; use the local file or the uploaded one
            if (localFile != null) {
                s_logger.info("Restoring local file {}", localFile);
                tsbakPath = checkLocalFile(localFile);
            } else {
                s_logger.info("Restoring uploaded file");
                tsbakPath = uploadFile(request);
            }
        } else {
            s_logger.info("Restoring backup with id {}", backupId);
            tsbakPath = getPathForBackup(backupId);
        }

        String assetKeyPathString = null;
        // The asset key file is only checked for readability by this process; unlike
        // restoreFixedFile, no base path rule is applied to it.
        if (assetKeyFile != null) {
            s_logger.info("Restoring asset key file {}", assetKeyFile);
            assetKeyPathString = checkLocalFile(assetKeyFile).toString();
        }

        // Reading the size here touches the chosen file before the job is queued;
        // toFile().length() yields 0 rather than failing for an unreadable path.
        s_logger.debug("Tsbak file is {}, size {}", tsbakPath, tsbakPath.toFile().length());

        // Besides the resolved tsbak path, the job also gets the raw localFile and backupId, so it
        // can tell which source was used.
        RestoreJobParam param = new RestoreJobParam.Builder()
                .withNoConfig(noConfig)
                .withNoTopology(noTopology)
                .withRestart(restart)
                .withUploaded(uploaded)
                .withTsbakPath(tsbakPath.toString())
                .withInputFilePath(localFile)
                .withBackupId(backupId)
                .withPostgresOnly(pgOnly)
                .withSkipIdentityStoreVerification(skipIdentityStoreVerification)
                .withAssetKeyPath(assetKeyPathString)
                .withNoKeys(skipKms)
                .withOverrideDiskSpaceCheck(overrideDiskSpaceCheck)
                .build();

        AsyncJobType restoreJob =
                m_asyncJobStore.create(JobDefinitions.RestoreJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", restoreJob, ImmutableMap.of());
    }

    // Resolves a backup id to its file path, throwing one not-found key for a missing record and
    // another, with the node id, when the record has no file or the file is absent.
    private Path getPathForBackup(int backupId) throws Exception {
        Optional<BackupArchive> backup = m_archiveStore.getBackupArchive(backupId);
        if(!backup.isPresent()){
            throw new ResourceNotFoundException("errors.resource_not_found.detail.backup.record", backupId);
        }
        if (!backup.get().hasPath() || !Files.exists(backup.get().getPath())) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.backup.file", backup.get().getNodeIdentifier().getId());
        }
        return backup.get().getPath();
    }

    // Returns the path when the running process can read it and otherwise throws a
    // cannot-access-file error; the user.name system property is only used in the log messages.
    @VisibleForTesting
    static Path checkLocalFile(String localFile) {
        Path path = Paths.get(localFile);
        String user = System.getProperty("user.name");
        if (Files.isReadable(path)) {
            s_logger.debug("Able to read file '" + path +"'" + " as user '" + user + "'");
            return path;
        } else {
            s_logger.error("Failed to read file '" + path +"'" + " as user '" + user + "'");
            throw new RestException(RestApiErrorResponseCode.SERVER_CANNOT_ACCESS_FILE,
                                    "errors.restore.cannot_access_file.summary",
                                    "errors.restore.cannot_access_file.detail",
                                    localFile);
        }
    }

    // Saves the multipart part named file into a new temporary .tsbak file in the service data
    // directory and returns its path. Non-multipart requests are rejected.
    @VisibleForTesting
    Path uploadFile(HttpServletRequest request) throws IOException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            s_logger.error("Multipart request required for file transfer");
            throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                    "errors.request_content_not_allowed.summary",
                    "errors.request_content_not_allowed.detail");
        }

        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        MultipartFile file = multipartRequest.getFile("file");

        // Validation of the part and its filename is done by SpringControllerUtils before anything
        // is written.
        String filename = SpringControllerUtils.validateAndGetMultipartFilename(file);

        // The original name without extension becomes the temp file prefix, so an upload named
        // mybackup.tsbak turns into a file starting with mybackup and ending in .tsbak.
        Path uploadedPath = Files.createTempFile(m_serviceEnvironment.getDataDir(), FilenameUtils.removeExtension(filename), ".tsbak");
        s_logger.debug("Received restore request with filename {}, storing {} bytes to {}", filename, file.getSize(), uploadedPath);

        file.transferTo(uploadedPath.toFile());
        return uploadedPath;
    }

    // Maps a storage type to job storage settings: filesystem gives null, meaning local storage,
    // s3 gives S3 parameters, and anything else is a bad parameter.
    @VisibleForTesting
    StorageParams getStorageSettings(String storageType, String bucketName, String encryptionKey) {
        // Lowercasing first lets S3 or FileSystem match the lowercase constants.
        storageType = storageType.toLowerCase();
        switch (storageType) {
            case FILESYSTEM: return null;
            case S3: return getS3StorageParams(bucketName, encryptionKey);
            default: throw new BadParameterException(INVALID_STORAGE_TYPE, storageType);
        }
    }

    // Case-insensitive, like getStorageSettings, so the bucket checks in the site endpoints fire
    // for the same inputs that reach the S3 branch there.
    private boolean isS3(String storageType) {
        return storageType.equalsIgnoreCase(S3);
    }

    // Builds S3 parameters from the bucket name and encryption key, but only when the
    // features.TsmS3Storage flag is on; otherwise it throws UnsupportedOperationException.
    private StorageParams getS3StorageParams(String bucketName, String encryptionKey) {
        if (!isS3StorageEnabled()) {
            s_logger.error("S3 is NOT supported in this environment.");
            throw new UnsupportedOperationException("No S3 support.");
        }

        S3StorageParams s3Storage = new S3StorageParams.Builder()
            .withBucketName(bucketName)
            .build();

        return new StorageParams(s3Storage, encryptionKey);
    }

    // Package-visible, so tests can check which branch the fixed-file and direct file endpoints
    // take for a given configuration.
    boolean isTSMWebFileIOEnabled() {
        return BackupRestoreConfigurationUtils.isTSMWebFileIOEnabled(m_springEnvironment);
    }

    // Defaults to false, so S3 storage stays off unless the property is set.
    private boolean isS3StorageEnabled() {
        return m_springEnvironment.getProperty("features.TsmS3Storage", Boolean.class, false);
    }

    // Queues a search index rebuild; the job parameter says whether the server should be started,
    // which is true when the topology enables any service outside the core and maintenance sets.
    @RequestMapping(value = "/reindex-search", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> reindexSearch(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout) throws Exception {
        InitializeServerJobParam param = new InitializeServerJobParam(inspectTopologyToDetermineIfServerShouldStart(TopologyDeployment.enumerateServicesOnNodes(m_topologyService)), null);

        AsyncJobType reindexSearchJob =
                m_asyncJobStore.create(JobDefinitions.RebuildSearchIndex.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", reindexSearchJob, ImmutableMap.of());
    }

    // Queues a reset of the search server with no parameters, refused while the server is running.
    @RequestMapping(value = "/reset-searchserver", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> resetSearchServer(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout) throws Exception {
        if (m_serviceStatusWatcher.isServerRunning()) {
            throw new RestException(RestApiErrorResponseCode.SERVER_NEEDS_TO_BE_STOPPED,
                                    "errors.server_needs_to_be_stopped.summary",
                                    "errors.server_needs_to_be_stopped.summary");
        }

        AsyncJobType resetSearchServerJob =
                m_asyncJobStore.create(JobDefinitions.ConfigureSearchServerJob.toString(),
                        ImmutableList.of(),
                        Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", resetSearchServerJob, ImmutableMap.of());
    }

    // Returns true as soon as any node has a service, other than the core and maintenance
    // services, whose requested state is ENABLED; a topology holding only those services gives
    // false.
    @VisibleForTesting
    static boolean inspectTopologyToDetermineIfServerShouldStart(TopologyDeployment topology) {
        // Core and maintenance services are filtered out first, so only the remaining services can
        // make the result true.
        ImmutableMultimap<String, ControllerRequestedService> servicesPerNode =
            topology.filterByServiceName(
                (serviceName) -> !ServiceConfiguration.CORE_SERVICES.contains(serviceName) &&
                                 !ServiceConfiguration.MAINTENANCE_SERVICES.contains(serviceName))
                    .getServicesPerNode();

        for (Map.Entry<String, ControllerRequestedService> entry : servicesPerNode.entries()) {
            ControllerRequestedService crs = entry.getValue();
            if (crs.getRequestedDeploymentState().equals(ControllerRequestedService.ControllerRequestedServiceState.ENABLED)) {
                return true;
            }
        }

        return false;
    }

    // Queues a cleanup job; each kind of cleanup is off unless its flag is set, and the retention
    // values may be null, in which case they are passed on as null.
    @RequestMapping(value = "/cleanup", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> cleanup(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                               @RequestParam(value = "deleteLogFiles", defaultValue = "false") Boolean deleteLogFiles,
                                               @RequestParam(value = "deleteTempFiles", defaultValue = "false") Boolean deleteTempFiles,
                                               @RequestParam(value = "clearRedisCache", defaultValue = "false") Boolean clearRedisCache,
                                               @RequestParam(value = "deleteHttpRequests", defaultValue = "false") Boolean deleteHttpRequests,
                                               @RequestParam(value = "clearSheetImageCache", defaultValue = "false") Boolean clearSheetImageCache,
                                               @RequestParam(value = "logFilesRetentionSeconds", required = false) @Min(0) Integer logFilesRetention,
                                               @RequestParam(value = "httpRequestsTableRetentionSeconds", required = false) @Min(0) Integer httpRequestsTableRetention) throws Exception {
        CleanupJobParam param = new CleanupJobParam.Builder()
                .withDeleteLogFiles(deleteLogFiles)
                .withDeleteTempFiles(deleteTempFiles)
                .withClearRedisCache(clearRedisCache)
                .withDeleteHttpRequests(deleteHttpRequests)
                .withClearSheetImageCache(clearSheetImageCache)
                .withLogFilesRetention(logFilesRetention)
                .withHttpRequestsTableRetention(httpRequestsTableRetention)
                .build();

        AsyncJobType cleanupJob =
                m_asyncJobStore.create(JobDefinitions.CleanupJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", cleanupJob, ImmutableMap.of());
    }

    // Queues enabling metadata services, site-wide by default; the timeout, when given, must be at
    // least 10 seconds.
    @RequestMapping(value = "/metadata-services/enable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> metadataServicesEnable(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout,
            @RequestParam(value = "useSiteWideScope", defaultValue = "true") Boolean useSiteWideScope) throws Exception {
        EnableMetadataServicesParam param = new EnableMetadataServicesParam(useSiteWideScope);

        AsyncJobType enableMetadataServicesJob =
                m_asyncJobStore.create(JobDefinitions.MetadataServicesEnableJob.toString(),
                        Arrays.asList(param),
                        Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", enableMetadataServicesJob, ImmutableMap.of());
    }

    // Queues disabling metadata services; no parameter object is passed to the job.
    @RequestMapping(value = "/metadata-services/disable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> metadataServicesDisable(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout
    ) throws Exception {
        AsyncJobType disableMetadataServicesJob =
            m_asyncJobStore.create(JobDefinitions.MetadataServicesDisableJob.toString(),
                                   Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", disableMetadataServicesJob, ImmutableMap.of());
    }

    // Queues a job that reports metadata services status; it uses POST because, like the others,
    // it creates a job.
    @RequestMapping(value = "/metadata-services/status", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> metadataServicesGetStatus(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(10) Integer jobTimeout
    ) throws Exception {
        AsyncJobType metadataServicesGetStatusJob =
            m_asyncJobStore.create(JobDefinitions.MetadataServicesGetStatusJob.toString(),
                                   Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", metadataServicesGetStatusJob, ImmutableMap.of());
    }

    // Queues enabling JMX with secure access, read-only access and SSL on by default and client
    // authentication off; the access string is passed through without checks here.
    @RequestMapping(method = RequestMethod.POST, value = "maintenance/jmx/enable")
    public ResponseEntity<TsmResponse> enableJmx(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(2) Integer jobTimeout,
            @RequestParam(value = "secure", required = false, defaultValue = "true") Boolean secure,
            @RequestParam(value = "access", required = false, defaultValue = "readonly") String access,
            @RequestParam(value = "useSsl", required = false, defaultValue = "true") Boolean useSsl,
            @RequestParam(value = "useClientAuth", required = false, defaultValue = "false") Boolean useClientAuth
    ) throws Exception {
        EnableJmxJobParam param = new EnableJmxJobParam(secure, access, useSsl, useClientAuth);

        AsyncJobType enableJmxJob =
            m_asyncJobStore.create(JobDefinitions.EnableJmxJob.toString(),
                                   Arrays.asList(param),
                                   Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", enableJmxJob, ImmutableMap.of());
    }

    // Queues disabling JMX with no parameters; the timeout, when given, must be at least 2
    // seconds.
    @RequestMapping(method = RequestMethod.POST, value = "maintenance/jmx/disable")
    public ResponseEntity<TsmResponse> disableJmx(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(2) Integer jobTimeout
    ) throws Exception {
        AsyncJobType disableJmxJob =
            m_asyncJobStore.create(JobDefinitions.DisableJmxJob.toString(),
                                   Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", disableJmxJob, ImmutableMap.of());
    }

    // Queues a permissions preflight check using the parameters in the required request body,
    // after the feature flag and platform checks pass.
    @RequestMapping(value = "/preflight-check", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> preflightCheckPermissions(
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
            @Valid @RequestBody(required = true) TsmRequest tsmRequest) throws Exception {

        // Checked first, so with the flag off every request fails this way whatever its platform
        // or body.
        if (!isPreflightCheckEnabled()) {
            s_logger.error("Preflight checks are NOT supported in this environment.");
            throw new RestException(RestApiErrorResponseCode.UNSUPPORTED_OPERATION,
                                    "errors.unsupported_operation.summary",
                                    "errors.unsupported_operation.detail.feature_flag_disabled");
        }

        // Linux hosts are refused with a platform-specific detail key; the check runs before the
        // body is inspected.
        if (Platform.isLinux()) {
            s_logger.error("Preflight checks are NOT supported on this platform.");
            throw new RestException(RestApiErrorResponseCode.UNSUPPORTED_OPERATION,
                                    "errors.unsupported_operation.summary",
                                    "errors.unsupported_operation.detail.platform_not_supported.linux");
        }

        // A body without preflight parameters fails with request-content-not-allowed before any
        // job is created.
        PreflightCheckParametersType parametersType = tsmRequest.getPreflightCheckParameters();
        if (parametersType == null) {
            s_logger.error("Request has no content for PreflightCheckParameters.");
            throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                                    "errors.request_content_not_allowed.summary",
                                    "errors.request_content_not_allowed.detail");
        }

        // Nodes, checks, verbosity, extra parameters and the remote port check are copied from the
        // request as they are; this method does not validate them.
        PreflightCheckPermissionsJobParam params = new PreflightCheckPermissionsJobParam(parametersType.getNodes(),
                parametersType.getChecksToRun(),
                parametersType.getVerbose(),
                parametersType.getParameters(),
                parametersType.getRemotePortCheck());

        AsyncJobType preflightCheckJob =
                m_asyncJobStore.create(JobDefinitions.PreflightCheckJob.toString(),
                        Arrays.asList(params),
                        Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", preflightCheckJob, ImmutableMap.of());
    }

    // Defaults to false, so preflight checks stay off unless the property is set.
    private boolean isPreflightCheckEnabled() {
        return m_springEnvironment.getProperty(PREFLIGHT_CHECK_FEATURE, Boolean.class, false);
    }

    // Returns a LocalDateTime of current date at 23:59:59.999999999, represents the end of the day
    private LocalDateTime endOfDay(LocalDateTime now) {
        return now.with(LocalTime.of(23, 59, 59, 999999999));
    }
}
