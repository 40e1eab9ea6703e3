/*
 * Runs a restore of a packaged backup archive as a multi-step async job. The public run method
 * first normalizes the parameters: it resolves paths, turns a bare .sql file into an archive, and
 * detects archives that hold only Postgres data. runRestoreSteps then checks compatibility, builds
 * a manifest and stops the server. It enables services on the needed nodes, checks disk space,
 * ships required files to remote nodes, and drives begin, commit and rollback phases over an
 * ordered list of restore actions. Temporary files, node cleanup and service disabling are handled
 * in finally blocks, so they also run after an exception. Progress totals come from getTotalSteps,
 * which also reads instance counters that restore() fills in when a phase fails; run resets these
 * counters when it finishes.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.sun.jna.Platform;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.security.PermissionsAdministratorFactory;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.backup.BackupArchive;
import com.elverel.tabadmin.backup.BackupConstants;
import com.elverel.tabadmin.restore.RestoreManifestOnDisk;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.util.ArchiveSource;
import com.elverel.tabadmin.util.ZipCompressor;
import com.elverel.tabadmin.util.ZipUtils;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ValidateBackupPathAccessSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.backuprestore.RestoreTelemetryHelper;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.impl.ArchiveStore;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.init.RebuildSearchIndex;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.restore.BackupCompatibilityChecker;
import com.elverel.tabadmin.webapp.restore.BackupCompatibilityResult;
import com.elverel.tabadmin.webapp.restore.IRestoreActions;
import com.elverel.tabadmin.webapp.restore.RestoreAssetKeys;
import com.elverel.tabadmin.webapp.restore.RestoreKeyManagementData;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode.InsufficientDiskSpaceException;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode.NodeFileSystemRoot;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode.RequiredFilesAndFileSystemRoots;
import com.elverel.tabadmin.webapp.restore.RestoreRemotePgsql;
import com.elverel.tabadmin.webapp.restore.RestoreRemoteServices;
import com.elverel.tabadmin.webapp.restore.RestoreRemoteSos;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Restores files from a packaged backup file. Will only proceed if the Tableau Server version and services running match those being restored.
 */
@Component
public class RestoreJob extends JobType {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreJob.class);
    /**
     * Names of the entries a Postgres-only archive may hold; the two lists below differ only by
     * the metadata file, so archives with or without it are both detected.
     */
    private static final String BACKUP_SQL = "backup.sql";
    private static final String WORKGROUP_PG_DUMP = "workgroup.pg_dump";
    private static final String PG_BACKUP_METADATA_FILES = "pg_backup_metadata.json";
    /**
     * Matched by getIsPostgresOnly against the archive's entries; an archive holding exactly these
     * two entries counts as Postgres-only.
     */
    private static final List<String> EXPECTED_FILES_PGONLY_BACKUPFILE_NO_METADATA = Arrays.asList(WORKGROUP_PG_DUMP, BACKUP_SQL);
    /**
     * Same check as the previous list, for archives that also carry the Postgres backup metadata
     * entry.
     */
    private static final List<String> EXPECTED_FILES_PGONLY_BACKUPFILE = Arrays.asList(WORKGROUP_PG_DUMP, BACKUP_SQL, PG_BACKUP_METADATA_FILES);

    private final ObjectMapper m_objectMapper;
    private final ServerNodeStore m_serverNodeStore;
    private final StopServerJob m_stopServerJob;
    private final StartServerJob m_startServerJob;
    private final RestoreServiceInstalls m_serviceInstalls;
    private final RestoreRemoteServices m_serviceActions;
    private final RestoreRemotePgsql m_pgsqlActions;
    private final RestoreAssetKeys m_restoreAssetKeys;
    private final RestoreKeyManagementData m_restoreKMS;
    private final RestoreRemoteSos m_sosActions;
    private final RestoreMultiNode m_restoreMultiNode;
    /**
     * Read once at construction; transferFiles and cleanupNodes compare node names to it
     * case-insensitively to tell the local node from remote ones.
     */
    private final String m_localMachineNodeId;
    private final RebuildSearchIndex m_rebuildSearchIndex;
    private final ServicePortsHelper m_serverPortsHelper;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final ArchiveStore m_archiveStore;
    private final IConfiguration m_springEnvironment;
    private final BackupCompatibilityChecker m_backupCompatChecker;
    private final TimeoutService m_timeoutService;
    private final TSMTelemetryReporter m_telemetryReporter;
    private final ExternalRepositoryStateValidator m_externalRepositoryValidator;
    private final ValidateBackupPathAccessJob m_validateBackupPathJob;
    /**
     * Set to true when the restore fails or when a begin or commit phase fails. Both
     * rebuildSearchIndex and getTotalSteps read it, so a failed restore drops the reindex work and
     * its steps.
     */
    private boolean m_skipRebuildSearchIndex;
    // used to track how many steps to decrement from the total amount otherwise determined by the arguments, because some steps may be skipped
    // highly specific and only used for calculating total steps for progress tracking
    private int m_numBeginActionsSkipped;
    /**
     * Filled in by restore() when a phase fails and subtracted by getTotalSteps. Because this is
     * shared component state, it must be reset after every run, which run's finally block does.
     */
    private int m_numCommitActionsSkipped;
    /**
     * Number of rollback steps that will actually run, added back by getTotalSteps after it
     * removes the full rollback step count.
     */
    private int m_numRollbackActionsNecessary;

    @Autowired
    public RestoreJob(
        final ObjectMapper objectMapper,
        final JobStepRunner stepRunner,
        final ServerNodeStore serverNodeStore,
        final StartServerJob startServerJob,
        final StopServerJob stopServerJob,
        final RebuildSearchIndex rebuildSearchIndex,
        final ServicePortsHelper serverPortsHelper,
        final RestoreServiceInstalls serviceInstalls,
        final RestoreRemoteServices serviceActions,
        final RestoreRemoteSos sosActions,
        final RestoreRemotePgsql pgsqlActions,
        final RestoreAssetKeys restoreAssetKeys,
        final RestoreKeyManagementData restoreKMS,
        final RestoreMultiNode restoreMultiNode,
        final IConfiguration springEnvironment,
        final ArchiveStore archiveStore,
        final NodeInfoProvider nodeInfoProvider,
        final BackupCompatibilityChecker backupCompatChecker,
        final TimeoutService timeoutService,
        final TSMTelemetryReporter telemetryReporter,
        final ExternalRepositoryStateValidator externalRepositoryStateValidator,
        final ValidateBackupPathAccessJob validateBackupPathJob
    ) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_serverNodeStore = serverNodeStore;
        m_serviceInstalls = serviceInstalls;
        m_serviceActions = serviceActions;
        m_pgsqlActions = pgsqlActions;
        m_restoreAssetKeys = restoreAssetKeys;
        m_sosActions = sosActions;
        m_startServerJob = startServerJob;
        m_stopServerJob = stopServerJob;
        m_restoreMultiNode = restoreMultiNode;
        m_nodeInfoProvider = nodeInfoProvider;
        // The node identifier is captured once, but enableServices and run still ask the provider
        // again on each call.
        m_localMachineNodeId = m_nodeInfoProvider.getUniqueNodeIdentifier();
        m_rebuildSearchIndex = rebuildSearchIndex;
        m_serverPortsHelper = serverPortsHelper;
        m_springEnvironment = springEnvironment;
        m_archiveStore = archiveStore;
        m_backupCompatChecker = backupCompatChecker;
        m_restoreKMS = restoreKMS;
        m_timeoutService = timeoutService;
        m_telemetryReporter = telemetryReporter;
        m_externalRepositoryValidator = externalRepositoryStateValidator;
        m_validateBackupPathJob = validateBackupPathJob;
        // Starts every counter at its neutral value, so getTotalSteps gives the plain estimate
        // before any restore has run.
        resetVariablesUsedForStepCounts();
    }

    private void resetVariablesUsedForStepCounts() {
        m_skipRebuildSearchIndex = false;
        m_numBeginActionsSkipped = 0;
        m_numCommitActionsSkipped = 0;
        m_numRollbackActionsNecessary = 0;
    }

    @Override
    public String getType() {
        return JobDefinitions.RestoreJob.toString();
    }

    @Override
    public void run(final AsyncJobType jobInfo) throws Exception {
        // Deserializes the job arguments into RestoreJobParam and delegates to the two-argument
        // run.
        run(jobInfo, RestoreJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs()));
    }

    public void run(final AsyncJobType jobInfo, RestoreJobParam params) throws Exception {
        Instant jobStart = Instant.now();

        // From here on params is the normalized copy, with an absolute tsbak path, a resolved
        // asset key path and the final Postgres-only flag.
        params = validateParams(params);

        // Telemetry state is reset before any step runs, so the event reported at the end
        // describes only this restore.
        RestoreTelemetryHelper.resetForNewRestore(m_nodeInfoProvider.getUniqueNodeIdentifier(),
            jobInfo, params, m_externalRepositoryValidator, getExternalRepositoryFlavor());

        RestoreResult result;

        try {
            // If runRestoreSteps throws, which happens for failures before the begin/commit phase,
            // the exception leaves run after the finally block, so the reindex and the result
            // check are skipped.
            result = runRestoreSteps(jobInfo, params);

            // Runs only when runRestoreSteps returned normally; even then it is skipped if the
            // restore failed, because m_skipRebuildSearchIndex was set.
            rebuildSearchIndex(jobInfo, params);
        } finally {
            // Clears the failure counters on every path, so the next job's step total on this
            // shared component is not reduced by this run's skipped steps.
            resetVariablesUsedForStepCounts();

            // A requested restart happens even when the restore failed or threw, so the server is
            // brought back up in either case.
            restartServerIfRequested(params, jobInfo);
        }

        // Turns a stored exception, or a plain failure with no exception, into a thrown error
        // after cleanup and restart are finished.
        result.throwExceptionIfNecessary();

        // Duration and telemetry are recorded only for restores that reach this point without
        // throwing.
        RestoreTelemetryHelper.setJobDuration(Duration.between(jobStart, Instant.now()));

        m_telemetryReporter.reportEventOnPremOnly(RestoreTelemetryHelper.getEvent());
    }

    private RestoreJobParam validateParams(RestoreJobParam params) throws Exception {
        // When the secure-asset-keys feature flag is on, any explicit asset key path is rejected
        // before any file work starts.
        if (isSecuringAssetKeysOnPremEnabled() && params.getAssetKeyPath() != null) {
            throw new BadParameterException(
                "Specifying asset-key-file is no longer supported and will be removed soon");
        }

        // This is the raw user-supplied path string; it may be relative, absolute or end in .sql.
        String fixedFile = params.getTsbakPathAsString();

        Path tsbakPath = getTsBakFilePath(fixedFile);

        // This uses the original string, not the generated archive path, so a .sql input is still
        // recognized as Postgres-only.
        Boolean isPostgresOnly = getIsPostgresOnly(fixedFile, params.isPostgresOnly());
        Path assetKeyPath = getFilePath(params.getAssetKeyPathAsString());

        String assetKeyString = assetKeyPath == null ? null : assetKeyPath.toString();

        // Builds a new parameter object from the input with the resolved values replacing the
        // originals; the caller's object is not modified.
        final RestoreJobParam result = new RestoreJobParam.Builder()
            .copyOf(params)
            .withTsbakPath(tsbakPath.toString())
            .withAssetKeyPath(assetKeyString)
            .withPostgresOnly(isPostgresOnly).build();

        LOGGER.debug("isNoConfig: {}, isRestart: {}, isUploaded: {}, isPostgresonly: {}, tsbakPath: {}, assetKeyPath: {}" +
                "skipRebuildSearchIndex: {}",
            result.isNoConfig(), result.isRestart(), result.isUploaded(), result.isPostgresOnly(), result.getTsbakPath(), result.getAssetKeyPath(),
            result.skipRebuildSearchIndex());
        return result;
    }

    /**
     * Decides the Postgres-only flag. It returns true when the caller asked for it, when the input
     * is a .sql file, or when the archive entries exactly match one of the two expected
     * Postgres-only sets. For example, an archive holding only workgroup.pg_dump and backup.sql
     * returns true.
     */
    private Boolean getIsPostgresOnly(String fixedFile, Boolean isPostgresOnly) throws Exception {
        // Handle when restore flags are already set to restore pg-only
        if (isPostgresOnly) {
            return true;
        }

        // Handle when .sql files are passed as backup files
        if (fixedFile.endsWith(".sql")) {
            return true;
        }

        // Handle when files internal to backup zip meet certain criteria
        Path tsbakPath = getFixedFilePath("basefilepath.backuprestore", Paths.get(fixedFile));

        // Both lists are tried because an archive made without the metadata entry would fail the
        // longer list.
        if (ZipUtils.containsOnlySpecifiedFiles(EXPECTED_FILES_PGONLY_BACKUPFILE, tsbakPath)
            || ZipUtils.containsOnlySpecifiedFiles(EXPECTED_FILES_PGONLY_BACKUPFILE_NO_METADATA,
            tsbakPath)) {
            LOGGER.info("Restoring only Postgres data because the backup file only contains Postgres data.");
            return true;
        }

        return false;
    }

    /**
     * Returns the archive path to restore from. A .sql input is first packed into a generated
     * .tsbak; any other input must already exist, as checked by getFilePath.
     */
    private Path getTsBakFilePath(String fixedFile) throws Exception {
        LOGGER.trace("fixedFile: {}", fixedFile);

        // Handles case for when .sql is passed in as the backup file
        if (fixedFile.endsWith(".sql")) {
            LOGGER.info("Detected SQL file passed as backup, treating it as pg-only restore");

            Path generatedTsBakFile = generateTsBakFromSqlFile(fixedFile);

            LOGGER.info("Generated .tsbak file from .sql and workgroup.pg_dump located at: {}", generatedTsBakFile);
            return generatedTsBakFile;
        }

        return getFilePath(fixedFile);
    }

    /**
     * Converts the supplied string to a file path and ensures that the path exists.
     * If it does not, throws a ResourceNotFoundException.
     */
    private Path getFilePath(String fixedFile) throws Exception {
        // A null input gives a null result, which validateParams relies on when no asset key path
        // was supplied.
        if (fixedFile == null) {
            return null;
        }

        Path filePath = Paths.get(fixedFile);

        // Only relative paths are anchored under the configured backup/restore base directory;
        // absolute paths are used as given.
        if (!filePath.isAbsolute()) {
            filePath = getFixedFilePath("basefilepath.backuprestore", Paths.get(fixedFile));
        }

        LOGGER.debug("Fixed file absolute path {}", filePath);

        // The error carries both the original input and the configured base directory, so the
        // message can show where the file was looked for.
        if (!Files.exists(filePath)) {
            String rootDir = m_springEnvironment.getProperty("basefilepath.backuprestore");
            throw new ResourceNotFoundException(
                "errors.resource_not_found.detail.fixed_file", new Object[]{fixedFile, rootDir});
        }
        return filePath;
    }

    // Create a tsbak file from the sql and workgroup.pg_dump files
    private Path generateTsBakFromSqlFile(String sqlFile) throws Exception {
        // Strips the suffix, for example "nightly.sql" becomes "nightly", which leads to
        // "nightly.tsbak".
        String fileBaseName = sqlFile.substring(0, sqlFile.length() - ".sql".length());
        Path rootDir = Paths.get(m_springEnvironment.getProperty("basefilepath.backuprestore"));
        // The base directory is created if it is missing, so the generated archive can be written
        // there.
        Files.createDirectories(rootDir);

        // Path.resolve returns the argument itself when that argument is absolute. An absolute
        // .sql input therefore produces an archive next to the .sql file instead of under the base
        // directory.
        Path tsbakPath = rootDir.resolve(Paths.get(fileBaseName + ".tsbak"));
        Path sqlFilePath = rootDir.resolve(Paths.get(sqlFile));

        LOGGER.info("SQL file path: {}", sqlFilePath);
        LOGGER.info("Generating tsbak file path: {}", tsbakPath);

        // The pg_dump is expected in the same directory as the .sql file; a missing dump fails in
        // the compressor, not here.
        List<ArchiveSource> archiveSources = Arrays.asList(
            new ArchiveSource(sqlFilePath.toString()),
            new ArchiveSource(sqlFilePath.getParent().resolve(WORKGROUP_PG_DUMP).toString()));

        ZipCompressor.compress(archiveSources, tsbakPath, ZipCompressor.CompressionMode.UNCOMPRESSED_ZIP);

        return tsbakPath;
    }

    /**
     * Uses the config property named by configKey as the root dir path for the filename
     * provided.
     */
    private Path getFixedFilePath(final String configKey, final Path specifiedPathFragment)
        throws IOException {
        return BackupRestoreConfigurationUtils.getFixedFilePath(
            m_springEnvironment, configKey, specifiedPathFragment);
    }

    /**
     * Runs every step up to and including the restore phases and returns their outcome. Exceptions
     * from the begin/commit/rollback phase are stored in the result instead of being thrown.
     * Exceptions from earlier steps propagate after the cleanup in the finally block.
     */
    private RestoreResult runRestoreSteps(final AsyncJobType jobInfo, final RestoreJobParam params)
        throws Exception {
        final RestoreResult result = new RestoreResult();
        // These locals start empty so the finally block can run safely when an early step fails
        // before they are filled; cleanup and disabling then have nothing to act on.
        TopologyDeployment servicesToRestorePerNode = new TopologyDeployment();
        TopologyDeployment enabledServices = new TopologyDeployment();
        TopologyDeployment allServicesOnNodes;
        RequiredFilesAndFileSystemRoots requiredFilesAndFileSystemRoots = new RequiredFilesAndFileSystemRoots();
        RestoreManifestOnDisk manifest = null;

        try {
            // With NATS enabled, the filestore service is removed from the topology. Compatibility
            // checks and the restore then ignore it, and telemetry reports its location as
            // "external".
            allServicesOnNodes = m_serviceInstalls.enumerateServicesOnNodesIncludingExternal();

            if (isNatsEnabled()) {
                allServicesOnNodes = allServicesOnNodes.filterByServiceName(
                    name -> !name.equals(ServiceConfiguration.FILESTORE.getServiceName()));
            }

            // Compatibility is checked before any file is extracted or any service is touched, so
            // an incompatible backup fails without side effects.
            checkBackupCompatibility(jobInfo, params, allServicesOnNodes);

            manifest = generateManifest(jobInfo, params);

            // On Windows this resets the archive's permissions; on other platforms it returns at
            // once.
            ensureBackupRestoreServiceHasAccessToBackup(params.getTsbakPath());

            servicesToRestorePerNode = m_serviceInstalls.filterServices(allServicesOnNodes);

            LOGGER.debug("servicesToRestorePerNode: {}", servicesToRestorePerNode);

            logServiceLocationTelemetry(servicesToRestorePerNode);

            // Stop the server before enabling the services needed for the restore
            m_stopServerJob.run(jobInfo);

            // The topology returned here records which services this job itself enabled; the
            // finally block disables exactly these.
            enabledServices = enableServices(jobInfo, servicesToRestorePerNode);

            LOGGER.debug("enabledServices: {}", enabledServices);

            // Also deletes the manifest file once the required files are known.
            requiredFilesAndFileSystemRoots = determineRequiredFiles(jobInfo, params, manifest,
                servicesToRestorePerNode);

            // Check available disk space on the various nodes and file systems just before transferring
            checkDiskSpace(jobInfo, params, requiredFilesAndFileSystemRoots.getRoots());

            validateBackupRestoreServiceBackupPathAccess(jobInfo, params);

            transferFiles(jobInfo, params, requiredFilesAndFileSystemRoots);

            // Run restore steps for begin, commit, and rollback
            try {
                // restore() returns false after a failed phase that was rolled back. It throws
                // only in the case where both phases report success but an exception was recorded.
                boolean succeeded =
                    restore(servicesToRestorePerNode, params, jobInfo);
                result.setRestoreSucceeded(succeeded);

                if (result.didRestoreSucceed()) {
                    // The last-restored timestamp is updated only for a successful restore.
                    setLastRestoredTime(params.getBackupId());
                }

                // A failed restore marks the search index rebuild to be skipped. run and
                // getTotalSteps both read this flag later.
                m_skipRebuildSearchIndex = !result.didRestoreSucceed();
            } catch (Exception ex) {
                LOGGER.error("Restore threw exception", ex);
                // store the exception to re-throw at the end
                result.setRestoreException(ex);
            }
        } finally {
            // This passes the stored success flag, which stays false when any earlier step threw,
            // so server-named backup archives are kept after a failure.
            deleteFilesIfNecessary(jobInfo, params, manifest,
                requiredFilesAndFileSystemRoots.getRequiredFiles(), result.didRestoreSucceed());

            // Node cleanup runs before the services are disabled, because the cleanup calls go to
            // the backup/restore services on each node.
            cleanupNodes(jobInfo, params, servicesToRestorePerNode, enabledServices);
            disableServices(jobInfo, enabledServices);
        }
        return result;
    }

    private boolean isNatsEnabled() {
        // Boolean.valueOf returns false for a missing property, so NATS counts as disabled unless
        // it is configured as "true".
        return Boolean.valueOf(m_springEnvironment.getProperty("nats.enabled"));
    }

    private boolean isSecuringAssetKeysOnPremEnabled() {
        // A missing feature property counts as disabled, because parseBoolean returns false for
        // null.
        return Boolean.parseBoolean(
            m_springEnvironment.getProperty("features.SecureAssetKeys"));
    }

    @VisibleForTesting
    protected String getExternalRepositoryFlavor() {
        // Returns an empty string when no external repository flavor is configured.
        return m_springEnvironment.getProperty("external.service.pgsql.flavor",
            String.class, "");
    }

    private void checkBackupCompatibility(AsyncJobType jobInfo, RestoreJobParam params,
        TopologyDeployment allServicesOnNodes) throws Exception {
        // The checker's error key, when present, is written to the step's progress note as Failed
        // before the exception is rethrown, so the UI shows the specific reason.
        m_stepRunner.runStep(jobInfo, RestoreSteps.CheckBackupCompatibility, Collections.emptyList(),
            () -> {
                BackupCompatibilityResult backupCompatResult = m_backupCompatChecker
                    .checkBackupCompatibility(params, allServicesOnNodes, getConfigurationVersionForLocalHost());
                if (backupCompatResult.getErrorMessageKey().isPresent()) {
                    m_stepRunner.updateStepProgress(jobInfo, RestoreSteps.CheckBackupCompatibility.name(),
                        ProgressNoteStatusType.Failed, backupCompatResult.getErrorMessageKey().get(),
                        backupCompatResult.getMessageData());
                }
                backupCompatResult.rethrowIfNecessary();
            });
    }

    /**
     * On Windows, tries to reset the archive's permissions so the backup/restore service can read
     * it. Any failure is only logged, because the service may still be able to access the file.
     */
    protected static void ensureBackupRestoreServiceHasAccessToBackup(final Path tsbakPath) throws Exception {
        if (!Platform.isWindows()) {
            return;
        }

        try {
            LOGGER.info("Attempting to reset permissions for backup");
            IFilePermissions filePermissions = PermissionsAdministratorFactory.newFilePermissions();
            filePermissions.resetPermissions(tsbakPath);
        } catch (Exception e) {
            LOGGER.warn("Issue resetting the permissions on the backup file. It's possible Network Service does " +
                    "not have permission to modify permissions on the backup. Continuing though as it is still possible " +
                    "that the backuprestore service will be able to interact with it.",
                e);
        }
    }

    /**
     * Stamps the current time as the last restore of a stored backup. It does nothing when the
     * restore did not come from a stored backup (null id) or when the record is missing. Store
     * errors are logged and ignored, so they never fail the job.
     */
    void setLastRestoredTime(Integer backupId) {
        if (null == backupId) {
            LOGGER.debug("Did not restore from a server-side backup.  No restore timestamp to update");
            return;
        }
        try {
            Optional<BackupArchive> record = m_archiveStore.getBackupArchive(backupId);
            if (!record.isPresent()) {
                LOGGER.debug("No backup record for id {}.  No restore timestamp to update", backupId);
                return;
            }
            BackupArchive archive = record.get();
            // A new archive record is built from the old one with only the timestamp changed, then
            // written back under the same id.
            archive = new BackupArchive.Builder()
                .copyOf(archive)
                .withLastRestoredTimestamp(Instant.now())
                .build();
            m_archiveStore.updateArchive(backupId, ArchiveStore.ArchiveType.BACKUP, archive);
        } catch (Exception ex) {
            LOGGER.warn("Ignoring error updating restore timestamp for backup id {}. Message {}", backupId, ex.getMessage());
        }
    }

    @VisibleForTesting
    void deleteFilesIfNecessary(final AsyncJobType jobInfo, final RestoreJobParam params, final RestoreManifestOnDisk manifest,
                                final Map<String, Path> requiredFiles, final boolean didRestoreSucceed) {
        try {
            // The whole deletion step is best effort: any failure, including an archive that could
            // not be deleted, is logged and swallowed, so cleanup continues with node cleanup and
            // service disabling.
            m_stepRunner.runStep(jobInfo, RestoreSteps.DeleteBackupFile, Collections.emptyList(), () -> {

                if (manifest != null) {
                    // deleteQuietly ignores files that are already gone, so deleting again after
                    // determineRequiredFiles or transferFiles removed them is harmless.
                    FileUtils.deleteQuietly(manifest.getManifestFile().toFile());
                }

                requiredFiles.values().forEach(path -> FileUtils.deleteQuietly(path.toFile()));

                // The archive is deleted only in the cases computed by shouldDeleteTskFile. A
                // deletion attempt that returns false becomes an exception, which is then logged
                // by the catch below.
                if (shouldDeleteTskFile(params, didRestoreSucceed)) {
                    boolean deleted = deleteTsbakFile(params);
                    if (!deleted) {
                        throw new IllegalStateException("Could not delete backup file '" + params.getTsbakPath() + "'");
                    }
                }
            });
        } catch (Exception ex) {
            // we don't need to throw anything here, even if this fails
            LOGGER.error("Failed to delete backup file", ex);
        }
    }

    @VisibleForTesting
    boolean deleteTsbakFile(RestoreJobParam params) {
        // File.delete reports failure by returning false rather than throwing.
        return params.getTsbakPath().toFile().delete();
    }

    private boolean shouldDeleteTskFile(RestoreJobParam params, boolean didRestoreSucceed){
        // Because && binds tighter than ||, this reads as (name starts with the backup file prefix
        // and "_" and the restore succeeded) or the file was uploaded. So an uploaded file is
        // deleted even after a failed restore.
        return params.getTsbakPath().getFileName().toString().startsWith(BackupConstants.BACKUP_FILE_NAME + "_")
                && didRestoreSucceed || params.isUploaded();
    }

    private void rebuildSearchIndex(final AsyncJobType jobInfo, final RestoreJobParam params) {
        // Either the caller's skip flag or a failure recorded during this run suppresses the
        // rebuild.
        if (m_skipRebuildSearchIndex || params.skipRebuildSearchIndex()) {
            return;
        }

        // The restart flag is passed to the rebuild.
        m_rebuildSearchIndex.run(jobInfo, params.isRestart());
    }

    @VisibleForTesting
    void disableServices(final AsyncJobType jobInfo, final TopologyDeployment enabledServices) {
        try {
            // Best effort: an empty topology, which means nothing was enabled or an early failure
            // happened, does no work, and errors are only logged.
            m_stepRunner.runStep(jobInfo, RestoreSteps.DisableServices, Collections.emptyList(), () -> {
                if (!enabledServices.isEmpty()) {
                    m_serviceInstalls.disableServices(enabledServices);
                }
            });
        } catch (Exception ex) {
            // we don't need to rethrow anything here
            LOGGER.error("disable step failed", ex);
        }
    }

    @VisibleForTesting
    void cleanupNodes(final AsyncJobType jobInfo, final RestoreJobParam params,
        final TopologyDeployment servicesToRestorePerNode, final TopologyDeployment enabledServices) {
        try {
            m_stepRunner.runStep(jobInfo, RestoreSteps.CleanupNodes, Collections.emptyList(), () -> {
                // Cleanup runs only when there were services to restore and this job actually
                // enabled services. An early failure therefore skips the remote calls.
                if (!servicesToRestorePerNode.isEmpty() && !enabledServices.isEmpty()) {
                    cleanupNodes(servicesToRestorePerNode, params);
                }
            });
        } catch (Exception ex) {
            LOGGER.error("Cleanup step failed", ex);
        }
    }

    @VisibleForTesting
    RestoreManifestOnDisk generateManifest(final AsyncJobType jobInfo, final RestoreJobParam params)
        throws Exception {
        // The manifest built inside the step is returned as the step's result.
        return m_stepRunner.runStep(jobInfo, RestoreSteps.GenerateManifest, emptyList(), () -> {
            try {
                return m_restoreMultiNode.generateManifestFromTsbakFile(params.getTsbakPath());
            } catch (ZipUtils.UnsupportedTsbakCharsetException e) {
                LOGGER.error(String.format("Running step job.restore.step.generate_manifest failed: unsupported charset in tsbak file '%s'",
                        e.getTsbakFilePath()), e);
                // A charset problem gets its own progress message key, separate from generic
                // manifest failures.
                m_stepRunner.updateStepProgress(jobInfo, RestoreSteps.GenerateManifest.name(),
                        ProgressNoteStatusType.Failed, "job.restore.step.generate_manifest.error.incompatible_charset",
                        Collections.emptyList());

                // rethrow the root cause instead if it is an interruption
                Throwables.throwIfInstanceOf(Throwables.getRootCause(e), InterruptedException.class);

                // The original exception is rethrown, so the step runner and runRestoreSteps still
                // see the failure.
                throw e;
            }
        });
    }
    @VisibleForTesting
    TopologyDeployment enableServices(final AsyncJobType jobInfo,
        final TopologyDeployment servicesToRestorePerNode) throws Exception {
        return m_stepRunner.runStep(jobInfo, RestoreSteps.EnableServices, emptyList(), () -> {
            // A copy of the topology's node set is made, so removing and adding nodes below does
            // not change the topology.
            final Set<String> nodesRequiringBackupRestoreService = new HashSet<>(servicesToRestorePerNode.getNodes());
            // No backuprestore service on "external" node
            nodesRequiringBackupRestoreService.remove("external");

            // Lowercased so it matches the node names taken from the topology; a HashSet does not
            // merge strings that differ only in case.
            String thisNode = m_nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase();

            // Always include the local node
            nodesRequiringBackupRestoreService.add(thisNode);

            // The topology returned here is what disableServices later turns off, and what gates
            // cleanupNodes.
            return m_serviceInstalls.enableServices(nodesRequiringBackupRestoreService);
        });
    }

    @VisibleForTesting
    RequiredFilesAndFileSystemRoots determineRequiredFiles(final AsyncJobType jobInfo,
        final RestoreJobParam params, final RestoreManifestOnDisk manifest,
        final TopologyDeployment servicesToRestorePerNode) throws Exception {
        return m_stepRunner.runStep(jobInfo, RestoreSteps.DetermineRequiredFiles, emptyList(), () -> {
            // Manifest must be non-null here; runRestoreSteps calls this only after
            // generateManifest has returned.
            RequiredFilesAndFileSystemRoots requiredFilesAndFileSystemRoots =
                m_restoreMultiNode.determineRequiredFiles(params.getTsbakPath(), manifest, servicesToRestorePerNode);
            // The manifest is no longer needed once the required files are known, so it is deleted
            // right away to free space before the disk check.
            FileUtils.deleteQuietly(manifest.getManifestFile().toFile());
            return requiredFilesAndFileSystemRoots;
        });
    }

    @VisibleForTesting
    void checkDiskSpace(final AsyncJobType jobInfo, final RestoreJobParam params,
        final Set<NodeFileSystemRoot> roots) throws Exception {
        // Turns an insufficient-space result into a progress note. The error is thrown only when
        // the admin has not chosen to override the disk space check.
        m_stepRunner.runStep(jobInfo, RestoreSteps.CheckDiskSpace, emptyList(), () -> {
            try {
                RestoreMultiNode.checkDiskSpace(roots);
            } catch (InsufficientDiskSpaceException e) {
                LOGGER.error(getDiskSpaceCheckErrorMessage(e), e);
                // The message key depends on the number of failing roots: one root uses the
                // singular key, two or more use the ".multiple" key.
                String messageKey = e.getInsufficientRoots().size() == 1 ?
                    "job.restore.step.check_disk_space.error.disk_space" :
                    "job.restore.step.check_disk_space.error.disk_space.multiple";

                ProgressNoteStatusType status = ProgressNoteStatusType.Failed;

                // If the admin has chosen to override the disk space check, mark this step as Succeeded
                if (params.overrideDiskSpaceCheck()) {
                    // Mark the step as succeeded, but set the message key to help indicate that the disk space
                    // check was artificially overridden by the admin.
                    status = ProgressNoteStatusType.Succeeded;
                    // Example: two failing roots with the override set give the key
                    // "job.restore.step.check_disk_space.error.disk_space.multiple_overridden"
                    // with status Succeeded, and the step then completes without throwing.
                    messageKey += "_overridden";
                }

                m_stepRunner.updateStepProgress(jobInfo, RestoreSteps.CheckDiskSpace.name(), status,
                    messageKey, getDiskSpaceCheckExceptionArguments(e));

                // With the override set the exception is dropped, so the restore goes on with too
                // little free space.
                if (!params.overrideDiskSpaceCheck()) {
                    // rethrow the root cause instead if it is an interruption
                    Throwables.throwIfInstanceOf(Throwables.getRootCause(e), InterruptedException.class);

                    throw e;
                }
            }
        });
    }

    String getDiskSpaceCheckErrorMessage(final InsufficientDiskSpaceException e) {
        // Lists every failing root, joined with "; ", for the log line.
        return String.format("Running step job.restore.step.check_disk_space failed. Insufficient disk space: %s", e.getInsufficientRoots()
            .stream().map(Object::toString).collect(Collectors.joining("; ")));
    }

    /**
     * Returns the message arguments of the first failing root in the order the exception's
     * collection returns them; the collection must not be empty, or Optional.get throws.
     */
    List<String> getDiskSpaceCheckExceptionArguments(final InsufficientDiskSpaceException e) {
        // Only the first insufficient root's serialized exception arguments are used to generate the error message.
        NodeFileSystemRoot mostInsufficient =
            e.getInsufficientRoots().stream().findFirst().get();
        return mostInsufficient.getSerializedExceptionArguments();
    }

    private void validateBackupRestoreServiceBackupPathAccess(AsyncJobType jobInfo, RestoreJobParam params)
        throws Exception {
        // Asks the backup/restore service to confirm it can reach the archive. This runs after the
        // disk check and before any transfer.
        m_stepRunner.runStep(jobInfo, ValidateBackupPathAccessSteps.ValidateBackupRestoreAccess, emptyList(), () -> {
            m_validateBackupPathJob.validateAccessToFileInBackupRestore(params.getTsbakPath());
        });
    }

    @VisibleForTesting
    void transferFiles(final AsyncJobType jobInfo, final RestoreJobParam params,
        final RequiredFilesAndFileSystemRoots requiredFilesAndFileSystemRoots) throws Exception {
        m_stepRunner.runStep(jobInfo, RestoreSteps.TransferRequiredFiles, emptyList(), () -> {
            try {

                // Keeps only the files for nodes other than the local one, compared
                // case-insensitively; the local node reads its files directly.
                Map<String, Path> requiredFilesOnRemoteNodes =
                    requiredFilesAndFileSystemRoots.getRequiredFiles().entrySet().stream()
                        .filter(e -> !e.getKey().equalsIgnoreCase(m_localMachineNodeId))
                        .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));

                // Disk roots are filtered the same way, so the remote transfer only considers
                // remote file systems.
                Set<NodeFileSystemRoot> remoteRoots =
                    requiredFilesAndFileSystemRoots.getRoots().stream()
                        .filter(r -> {
                            return !r.getNodeName().equalsIgnoreCase(m_localMachineNodeId);
                        }).collect(Collectors.toSet());

                LOGGER.debug("Transferring required files for all hosts except local node '{}': {}", m_localMachineNodeId.toLowerCase(),
                    requiredFilesOnRemoteNodes == null ? "null" : requiredFilesOnRemoteNodes.keySet());

                // The archive path is passed along with the per-node files and roots.
                m_restoreMultiNode.transferFilesToRemotes(requiredFilesOnRemoteNodes, remoteRoots, params.getTsbakPath());

                // Delete the required files from the local tmp dir.
                requiredFilesAndFileSystemRoots.getRequiredFiles().values().forEach(path -> {
                    // Every extracted file in the map is deleted after the transfer, including the
                    // entry for the local node.
                    FileUtils.deleteQuietly(path.toFile());
                });
            } catch (Exception e) {
                LOGGER.error("Transferring files to remote nodes failed", e);
                // Rethrown after logging, so the step is marked failed and runRestoreSteps skips
                // the restore phases.
                throw e;
            }
        });
    }

    String getConfigurationVersionForLocalHost() {
        // Requires a stored local server node; Optional.get throws if none is present.
        Host localhost = m_serverNodeStore.getLocalServerNode().get().getData();
        return localhost.getConfigurationVersion();
    }

    void stopServerIfNecessary(AsyncJobType jobInfo) throws Exception {
        m_stopServerJob.run(jobInfo);
    }

    /**
     * Runs the begin step of each action in order, then the commit steps. After the first failure
     * in either phase, it rolls back every action whose begin step was attempted, in reverse
     * order, and returns false. Rollback errors are only logged.
     */
    boolean restore(TopologyDeployment servicesPerNode, RestoreJobParam params, AsyncJobType jobInfo) throws Exception {
        List<IRestoreActions> actionsInOrder = getRestoreActionsInOrder(params);
        List<IRestoreActions> potentiallyRequiringRollback = new ArrayList<>();
        Optional<Exception> firstException = Optional.empty();
        boolean beginsSucceeded = true;
        boolean commitsSucceeded = true;
        for (IRestoreActions actions : actionsInOrder) {
            // The action is added before its begin step runs, so an action whose begin step fails
            // is rolled back too.
            potentiallyRequiringRollback.add(actions);
            try {
                actions.runBeginStep(m_stepRunner, jobInfo, servicesPerNode, params);
            } catch (Exception e) {
                firstException = Optional.of(e);
                beginsSucceeded = false;
                LOGGER.error("Restore begin action " + actions.getClass().getSimpleName() + " failed", e);
            }
            if (!beginsSucceeded) {
                // latest IRestoreAction failed, so record the number of skipped "begin" actions, the number of skipped "commit" actions, and number
                // of rollback actions needed.
                // total steps used for progress tracking must be updated to account for skipped steps
                m_numBeginActionsSkipped = actionsInOrder.size() - potentiallyRequiringRollback.size();
                m_numCommitActionsSkipped = actionsInOrder.size();
                m_numRollbackActionsNecessary = potentiallyRequiringRollback.size();
                m_skipRebuildSearchIndex = true;
                // The progress total is recalculated at once from the updated counters, so the
                // progress bar reflects the shortened run.
                jobInfo.getDetailedProgress().setTotalSteps(getTotalSteps(jobInfo, params));
                break;
            }
        }

        if (beginsSucceeded) {
            int commitActionCount = 0;
            for (IRestoreActions actions : actionsInOrder) {
                // Counted before the commit runs, so the failing commit counts as attempted.
                commitActionCount += 1;
                try {
                    actions.runCommitStep(m_stepRunner, jobInfo, servicesPerNode, params);
                } catch (Exception e) {
                    firstException = Optional.of(e);
                    commitsSucceeded = false;
                    LOGGER.error("Restore commit action " + actions.getClass().getSimpleName() + " failed", e);
                }
                if (!commitsSucceeded) {
                    // latest IRestoreAction failed, so record the number of skipped "commit" actions and the number of rollback actions needed
                    // total steps used for progress tracking must be updated to account for skipped steps
                    m_numCommitActionsSkipped = actionsInOrder.size() - commitActionCount;
                    m_numRollbackActionsNecessary = potentiallyRequiringRollback.size();
                    m_skipRebuildSearchIndex = true;
                    jobInfo.getDetailedProgress().setTotalSteps(getTotalSteps(jobInfo, params));
                    break;
                }
            }
        }

        if (beginsSucceeded && commitsSucceeded) {
            if (firstException.isPresent()) {
                throw firstException.get();
            }
            return true;
        }

        // Rollback goes newest first, so later actions are undone before the ones they were built
        // on.
        for (IRestoreActions actions : Lists.reverse(potentiallyRequiringRollback)) {
            try {
                actions.runRollbackStep(m_stepRunner, jobInfo, servicesPerNode, params);
            } catch (Exception e) {
                LOGGER.error("Restore rollback action " + actions.getClass().getSimpleName() + " failed", e);
            }
        }
        return false;
    }

    /**
     * Chooses the actions and their order. A snapshot restore takes precedence over the
     * Postgres-only flag: it runs KMS (unless noKeys), Postgres (if it should be restored) and
     * asset keys. Postgres-only runs Postgres and asset keys. A standard restore runs KMS (unless
     * noKeys), services, Postgres, asset keys and SOS.
     */
    private List<IRestoreActions> getRestoreActionsInOrder(RestoreJobParam params) {
        List<IRestoreActions> actions = new ArrayList<>();

        if (params.isForSnapshotRestore()) {
            LOGGER.debug("Getting actions for snapshot restore");
            if (!params.noKeys()) {
                LOGGER.debug("Adding KMS restore action to snapshot restore");
                actions.add(m_restoreKMS);
            } else {
                LOGGER.debug("Skipping KMS restore during snapshot restore");
            }
            if (params.shouldRestorePg()) {
                LOGGER.debug("Adding pg actions for snapshot restore");
                actions.add(m_pgsqlActions);
            } else {
                LOGGER.info(
                    "Skipping pg actions for snapshot restore " +
                        "(External Repository will be restored by admin.");
            }

            // Asset keys are restored in every snapshot restore, even when the KMS and Postgres
            // actions are left out.
            actions.add(m_restoreAssetKeys);
        } else if (params.isPostgresOnly()) {
            LOGGER.debug("Getting actions for pg-only restore");
            actions.addAll(asList(m_pgsqlActions, m_restoreAssetKeys));
        } else {
            LOGGER.debug("Getting actions for standard restore");
            if (!params.noKeys()) {
                LOGGER.debug("Adding KMS restore action to standard restore");
                actions.add(m_restoreKMS);
            } else {
                LOGGER.debug("Skipping KMS restore during standard restore");
            }

            actions.addAll(
                asList(m_serviceActions, m_pgsqlActions, m_restoreAssetKeys,
                    m_sosActions));
        }

        // An immutable copy, so callers such as restore() cannot change the order.
        return ImmutableList.copyOf(actions);
    }

    /**
     * Calls restoreCleanup on every node's backup/restore service in parallel and waits for all of
     * them to finish.
     */
    void cleanupNodes(TopologyDeployment servicesPerNode, RestoreJobParam params) {
        List<CompletableFuture<Void>> cleanupFutures = new ArrayList<>();
        List<TTransport> openTransports = new ArrayList<>();
        // Node ids are mapped and collected into a set, so duplicates collapse. For example, with
        // nodes node1, node2 and external on local node node1, cleanup goes to {node1, node2}.
        Set<String> nodeIds = servicesPerNode.getNodeIdentifiers().stream()
                .map(nodeIdentifier -> nodeIdentifier.getId())
                // cleanup for external nodes is run through the local node
                .map(nodeId -> NodeIdentifier.isExternalNode(nodeId) ? m_localMachineNodeId : nodeId)
                .collect(Collectors.toSet());
        for (String nodeId : nodeIds) {
            try {
                // A node whose port, address or connection cannot be resolved is logged and
                // skipped; the other nodes are still cleaned.
                final int serverPort = m_serverPortsHelper.getPrimaryPort(nodeId, RestoreJobConstants.BACKUP_RESTORE_SERVICE);
                String remoteAddress = m_restoreMultiNode.getMachineAddressFromNodeId(nodeId);
                LOGGER.debug("backuprestore service on node {} has socket address {}:{}", nodeId, remoteAddress, serverPort);
                // The retry count and delay come from TimeoutService.
                TTransport transport = BackupRestoreHelper.getBackupRestoreClientTransport(remoteAddress, serverPort, m_springEnvironment, 0,
                    m_timeoutService.getRestoreConnectionRetryCount(), m_timeoutService.getSocketConnectionRetryDelay());
                // Transports are kept open until every task has finished, because the clients used
                // by the async tasks depend on them.
                openTransports.add(transport);
                BackupRestore.Client client = new BackupRestore.Client(new TBinaryProtocol(transport));

                Runnable cleanupTask = getCleanupRunnable(client, params, nodeId);
                // runAsync without an executor runs on the common ForkJoinPool.
                cleanupFutures.add(CompletableFuture.runAsync(cleanupTask));

            } catch (Exception e) {
                LOGGER.error("Exception while running 'restore cleanup' on services on node " + nodeId, e);
            }
        }

        CompletableFuture<Void> allCleanupFutures = CompletableFuture.allOf(cleanupFutures.toArray(new CompletableFuture<?>[cleanupFutures.size()]));
        try {
            // Each task catches its own exceptions, so this wait normally only blocks until all
            // calls are done. Checked errors from the wait are wrapped in RuntimeException.
            allCleanupFutures.get();
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        // All transports, including any whose task failed, are closed here.
        openTransports.forEach(TTransport::close);
    }

    private Runnable getCleanupRunnable(BackupRestore.Client client, RestoreJobParam params, String node) {
        return () -> {
            try {
                // Only the archive's file name, not its full path, is sent to the remote service.
                String backupName = params.getTsbakPath().getFileName().toString();
                LOGGER.debug("Starting 'restoreCleanup' call on node {}, backup name '{}'", node, backupName);
                client.restoreCleanup(backupName);
                LOGGER.debug("Finished 'restoreCleanup' call on node {}, backup name '{}'", node, backupName);
            } catch (Exception e) {
                // Failures are logged as warnings and not rethrown, so one node's failure does not
                // fail the combined future.
                LOGGER.warn("Exception while trying to clean up on node " + node, e);
            }
        };
    }

    /**
     * Starts the server only when the caller asked for a restart.
     */
    void restartServerIfRequested(final RestoreJobParam params, final AsyncJobType jobInfo) throws Exception {
        if (params.isRestart()) {
            m_startServerJob.run(jobInfo);
        }
    }

    public String serializeInput(final List<Object> args) throws Exception {
        // Requires exactly one argument, and it must be a RestoreJobParam; anything else fails
        // with IllegalArgumentException.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof RestoreJobParam);

        final RestoreJobParam param = (RestoreJobParam)args.get(0);
        return m_objectMapper.writeValueAsString(param);
    }

    /**
     * Deserializes the stored job arguments and computes the total. Checked deserialization errors
     * are wrapped in RuntimeException, because the override cannot throw them.
     */
    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        RestoreJobParam params = null;
        try {
            params = RestoreJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        return getTotalSteps(jobInfo, params);
    }

    /**
     * Builds a parameter object holding only the values the upgrade path supplies, and counts
     * steps with it. Flags not set here keep the builder's defaults.
     */
    public int getTotalStepsForUpgrade(AsyncJobType jobInfo, boolean isRestart, boolean skipRebuildSearchIndex,
        String preTsmBackupPath, String assetKeyPath) {
        RestoreJobParam params = new RestoreJobParam.Builder().withSkipRebuildSearchIndex(skipRebuildSearchIndex)
            .withRestart(isRestart).withTsbakPath(preTsmBackupPath).withAssetKeyPath(assetKeyPath).build();
        return getTotalSteps(jobInfo, params);
    }

    /**
     * Computes the expected number of progress steps. It adds the stop steps, every restore step
     * plus one, the KMS steps unless noKeys, and the reindex steps unless skipped. It then
     * subtracts the full rollback step count and the skipped begin and commit actions, adds back
     * the rollbacks that will run, and adds the start steps when restarting.
     */
    public int getTotalSteps(AsyncJobType jobInfo, RestoreJobParam params) {
        // Only restore jobs validate the archive path; other job types asking for this count skip
        // the check.
        if (jobInfo.getJobType() != null && jobInfo.getJobType().equals(JobDefinitions.RestoreJob.toString())) {
            // Validate the tsbak path first and throw an exception if it does not exist.
            Optional<Path> tsbakAbsolutePath = m_restoreAssetKeys.getAbsolutePath(params.getTsbakPath());

            // A missing absolute path and a path that does not exist are both reported as not
            // found. The message shows the resolved path when there is one, and otherwise the raw
            // parameter.
            if (!tsbakAbsolutePath.isPresent() || !Files.exists(tsbakAbsolutePath.get())) {
                throw new ResourceNotFoundException(
                   "errors.resource_not_found.detail.file", new Object[]{
                   tsbakAbsolutePath.isPresent() ? tsbakAbsolutePath.get() : params.getTsbakPath()}
                );
            }
        }

        int stopSteps = m_stopServerJob.getTotalSteps(jobInfo);
        int restoreSteps = RestoreSteps.values().length + 1;
        // When noKeys is set, no KMS steps are counted, which matches getRestoreActionsInOrder
        // leaving out the KMS action.
        int keyManagementSteps = params.noKeys() ? 0 : m_restoreKMS.getTotalSteps(params);
        int rollbackSteps = RestoreSteps.ROLLBACK_STEPS.size();

        // The flag set by a failed restore is included here, so a recalculation after a failure
        // also drops the reindex steps.
        int reindexSteps = getRebuildSearchIndexTotalSteps(params.isRestart(),
            params.skipRebuildSearchIndex() || m_skipRebuildSearchIndex);

        // Hypothetical example: 4 stop steps, 13 restore steps, 2 KMS, 3 rollback, 1 reindex, then
        // a failed second begin out of five (3 skipped, 5 skipped, 2 needed) gives
        // 4+13+2-3+1-3-5+2 = 11. When the begin fails, the reindex flag is set, so the
        // recalculated total leaves out the reindex step: 10.
        int totalSteps =
            stopSteps + restoreSteps + keyManagementSteps - rollbackSteps + reindexSteps - m_numBeginActionsSkipped - m_numCommitActionsSkipped
                + m_numRollbackActionsNecessary;

        if (params.isRestart()) {
            totalSteps += m_startServerJob.getTotalSteps(jobInfo);
        }

        return totalSteps;
    }

    private int getRebuildSearchIndexTotalSteps(RestoreJobParam params) {
        return getRebuildSearchIndexTotalSteps(params.skipRebuildSearchIndex(),
            params.isRestart());
    }

    /**
     * A skipped reindex contributes zero steps; otherwise the rebuild job's own count for the
     * restart mode is used.
     */
    private int getRebuildSearchIndexTotalSteps(boolean isRestart, boolean skipRebuildSearchIndex) {
        if (skipRebuildSearchIndex) {
            return 0;
        }

        return m_rebuildSearchIndex.getTotalSteps(isRestart);
    }

    /**
     * The timeout is the same constant for every restore; the serialized arguments are ignored.
     */
    public Duration getDefaultTimeout(String serializedJobArgs) {
        return RestoreJobConstants.DEFAULT_TIMEOUT;
    }

    /**
     * Collects the outcome of the restore phases. An exception thrown by them is stored here and
     * rethrown only after cleanup and restart have run.
     */
    static class RestoreResult {
        // initialize to false because of the case where the restore steps thrown before marking restore
        // succeeded.
        private boolean m_restoreSucceeded = false;
        /**
         * Empty unless the begin/commit/rollback phase threw an exception.
         */
        private Optional<Exception> m_restoreException = Optional.empty();

        public boolean didRestoreSucceed() {
            return m_restoreSucceeded;
        }

        /**
         * A failed result is logged at warn level and a success at debug level.
         */
        public void setRestoreSucceeded(boolean restoreSucceeded) {
            if (restoreSucceeded) {
                LOGGER.debug("Setting restore succeeded to true");
            } else {
                LOGGER.warn("Setting restore succeeded to false");
            }
            m_restoreSucceeded = restoreSucceeded;
        }

        /**
         * A stored exception takes precedence. Without one, a restore that did not succeed, such
         * as one that was rolled back, throws a generic "Restore failed" RuntimeException.
         */
        public void throwExceptionIfNecessary() throws Exception {
            if (m_restoreException.isPresent()) {
                LOGGER.warn("Exception is present. Will rethrow it.", m_restoreException.get());
                throw m_restoreException.get();
            }
            if (!m_restoreSucceeded) {
                LOGGER.warn(
                    "Exception is NOT present, but restore did not succeed. Throwing a generic exception.");
                throw new RuntimeException("Restore failed");
            }
        }

        /**
         * Wraps the exception in an Optional.
         */
        public void setRestoreException(Exception restoreException) {
            m_restoreException = Optional.of(restoreException);
        }
    }

    /**
     * Records which node holds the filestore and which holds the repository, relative to the local
     * node, for telemetry.
     */
    private void logServiceLocationTelemetry(TopologyDeployment servicesToRestorePerNode) {
        NodeIdentifier localNode = new NodeIdentifier(m_localMachineNodeId);

        ImmutableMultimap<String, String> nodesPerService = servicesToRestorePerNode.getNodesPerService();
        // Uses the first filestore node, or "external" when the topology has none; with NATS
        // enabled the filestore was filtered out, so this is always "external".
        String filestoreNode = nodesPerService.get(ServiceConfiguration.FILESTORE.getServiceName()).stream()
                .findFirst()
                .orElse("external");
        // At least one Postgres node must be in the topology, or Optional.get throws.
        String repositoryNode = nodesPerService.get(ServiceConfiguration.PGSQL.getServiceName()).stream()
                .findFirst().get();
        RestoreTelemetryHelper.setFilestoreLocation(localNode, new NodeIdentifier(filestoreNode));
        RestoreTelemetryHelper.setRepositoryLocation(localNode, new NodeIdentifier(repositoryNode));
    }
}
