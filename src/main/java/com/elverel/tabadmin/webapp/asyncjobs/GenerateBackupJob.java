/*
 * Runs an asynchronous backup job. It temporarily enables the services the backup needs and runs a
 * mode-dependent list of backup actions on a single background thread. It then zips the staging
 * directory, plus the dataengine directory when the filestore host is colocated, into a uniquely
 * named archive and records that archive in the archive store. In run, services are enabled and
 * waited for, a filestore host and the action list are chosen, and the action nodes are enabled.
 * Then, inside a try-with-resources that pauses extract reaping, the disk-space check, staging
 * setup, backup and compression happen in that order. The finally block disables what was enabled,
 * empties staging and removes leftover archive files, and telemetry is gathered through static
 * BackupTelemetryHelper calls that are reset at the start of each job. The step-count methods
 * mirror which steps a given parameter combination runs, so they need to change together with
 * getBackupActions and the skip checks.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.backuprestore.endpoint.DiskSpace;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.backup.BackupArchive;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.util.ArchiveSource;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ZipCompressor;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateBackupSteps;
import com.elverel.tabadmin.webapp.backup.BackupActionFactory;
import com.elverel.tabadmin.webapp.backup.BackupJobDiskSpaceUtils;
import com.elverel.tabadmin.webapp.backup.BackupPostgres;
import com.elverel.tabadmin.webapp.backup.FileStoreFactory;
import com.elverel.tabadmin.webapp.backup.FilestoreHost;
import com.elverel.tabadmin.webapp.backup.FilestoreReapDelayer;
import com.elverel.tabadmin.webapp.backup.IBackupAction;
import com.elverel.tabadmin.webapp.backup.ParallelBackupAction;
import com.elverel.tabadmin.webapp.backup.PreventReapHelper;
import com.elverel.tabadmin.webapp.backuprestore.BackupTelemetryHelper;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.impl.ArchiveStore;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyBuilder;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.schedule.ScheduleCronGenerator;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;
import com.elverel.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generate a backup.
 *
 */
@Component
public class GenerateBackupJob extends JobType {
    private static Logger s_logger = LoggerFactory.getLogger(GenerateBackupJob.class);
    private final ObjectMapper m_objectMapper;
    private final RestoreServiceInstalls m_serviceInstalls;
    private final BackupActionFactory m_backupActionFactory;
    private final ServicePortsService m_serverPortsService;
    private final ArchiveStore m_archiveStore;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final PostgresTopologyHelper m_pghelper;
    private final ServiceEnvironment m_serviceEnvironment;
    private final IConfiguration m_configuration;
    /**
     * Lowercased identifier of the node running this job. nodesToBackup lowercases the action node
     * IDs as well, so this node is not counted twice under different letter case.
     */
    private final String m_thisNode;
    private final TimeoutService m_timeoutService;
    /**
     * Single-thread executor used by runBackupActions. Because it has one thread, action lists
     * submitted by two runs of this component are executed one after another. It is shut down in
     * stop().
     */
    private final ExecutorService m_executor;
    private final ConfigurationVersionHelper m_configVersion;
    private final FileStoreFactory m_filestoreFactory;
    private final ServerNodeStore m_serverNodeStore;
    private final NetworkAddressProvider m_netProvider;
    private final TopologyService m_topologyService;
    private final TSMTelemetryReporter m_telemetryReporter;
    private final ExternalRepositoryStateValidator m_externalRepositoryValidator;

    /**
     * Computes the lowercased node identifier once, and creates the single-thread executor and a
     * NetworkAddressProvider of its own. Every other collaborator is stored exactly as injected.
     */
    @Autowired
    public GenerateBackupJob(JobStepRunner stepRunner, ObjectMapper objectMapper,
                             RestoreServiceInstalls serviceInstalls, BackupActionFactory backupActionFactory, ServicePortsService serverPortsService,
                             ArchiveStore archiveStore, NodeInfoService nodeInfoService, ServiceStatusWatcher statusWatcher,
                             PostgresTopologyHelper postgresHelper, ServiceEnvironment serviceEnvironment,
                             IConfiguration configuration, NodeInfoProvider nodeInfoProvider, TimeoutService timeoutService,
                             ConfigurationVersionHelper configVersion, FileStoreFactory fileStoreFactory, ServerNodeStore serverNodeStore,
                             TopologyService topologyService, TSMTelemetryReporter telemetryReporter,
                             ExternalRepositoryStateValidator externalRepositoryStateValidator) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_serviceInstalls = serviceInstalls;
        m_backupActionFactory = backupActionFactory;
        m_serverPortsService = serverPortsService;
        m_archiveStore = archiveStore;
        m_nodeInfoService = nodeInfoService;
        m_statusWatcher = statusWatcher;
        m_pghelper = postgresHelper;
        m_serviceEnvironment = serviceEnvironment;
        m_configuration = configuration;
        m_thisNode = nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase();
        m_timeoutService = timeoutService;
        m_executor = Executors.newSingleThreadExecutor();
        m_configVersion = configVersion;
        m_filestoreFactory = fileStoreFactory;
        m_serverNodeStore = serverNodeStore;
        m_netProvider = new NetworkAddressProvider();
        m_topologyService = topologyService;
        m_telemetryReporter = telemetryReporter;
        m_externalRepositoryValidator = externalRepositoryStateValidator;
    }

    @Override
    public String getType() { return JobDefinitions.GenerateBackupJob.toString(); }

    /**
     * Entry point for the job framework. The args string holds the JSON form of one
     * GenerateBackupJobParam. A null or empty string fails the precondition in deserializeInput
     * with IllegalArgumentException.
     */
    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        GenerateBackupJobParam params = deserializeInput(jobInfo.getArgs());
        run(jobInfo, params);
    }

    /**
     * Generate schedule arguments from provided arguments.
     * @param serializedArgs Serialized schedule arguments
     * @return Deserialized arguments for the workflow
     */
    public List<Object> transformToScheduleArgs(String serializedArgs) throws Exception {
        // Each scheduled run gets its own file name by prefixing the write path with the current
        // minute. For a write path of nightly.tsbak the result follows the pattern
        // yyyy.MM.dd.HH.mm-nightly.tsbak, so two runs within the same minute produce the same
        // name.
        GenerateBackupJobParam params = deserializeInput(serializedArgs);

        // A new SimpleDateFormat is built on each call because that class is not thread-safe. Its
        // time zone is set to the scheduler's zone, so the prefix follows the schedule's clock
        // rather than the JVM default.
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm");
        dateFormat.setTimeZone(ScheduleCronGenerator.TIME_ZONE);

        String strDate = dateFormat.format(Calendar.getInstance().getTime());
        String newWritePath = strDate + "-" + params.getWritePath();

        // Prefix the write path with the current date
        GenerateBackupJobParam newParams = new GenerateBackupJobParam.Builder()
                .withSkipVerification(params.isSkipVerification())
                .withDescription(params.getDescription())
                .withNode(params.getNode())
                .withOrigin(params.getOrigin())
                .withWritePath(newWritePath)
                .withOverrideDiskSpaceCheck(params.isOverrideDiskSpaceCheck())
                .withSingleNode(params.isSingleNode())
                .withPostgresOnly(params.isPostgresOnly())
                .withSkipCompression(params.isSkipCompression())
                .build();

        // Returned as a one-element list, the shape serializeInput requires. A parameter not
        // passed to the builder above is not carried from params into the scheduled run.
        return Arrays.asList(newParams);
    }

    /**
     * Fetches the current topology deployment and the processes to be enabled
     * and constructs StatefulTopologyHelper which enables, waits
     * for required services and disables accordingly during generate backup and
     * restore operations. Only extracted here to make unit testing easier.
     *
     * @return Pair of TopologyDeployment and StatefulTopologyHelper, servicesToEnable.
     */
    @VisibleForTesting
    protected Pair<TopologyDeployment,StatefulTopologyHelper> getTopology() {
        // Lists installed services, including external ones. From that it builds the set to
        // enable: the master postgres instance, clustercontroller on the master's node, every
        // filestore instance and every tdsservice instance. StatefulTopologyHelper keeps this set,
        // so the later disable and wait calls in run's finally block act on the same services.
        TopologyDeployment currentTopology = m_serviceInstalls.enumerateServicesOnNodesIncludingExternal();

        final TopologyDeployment servicesToEnable =
                new PostgresTopologyBuilder(currentTopology, m_pghelper)
                        .withMasterPostgresInstance()
                        .withServiceOnMasterPostgresNode(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
                        .build();
        servicesToEnable.merge(FilestoreSupportService.getFilestoreInstances(currentTopology));

        // Also enable tdsservice wherever it is deployed
        servicesToEnable.merge(currentTopology.filterByServiceName(ServiceConfiguration.TDSSERVICE.getServiceName()));

        return new Pair<TopologyDeployment,StatefulTopologyHelper>(currentTopology, new StatefulTopologyHelper(servicesToEnable));
    }


    /**
     * The archive path and result holder are created before the try, so the finally block can
     * clean up even when an early step throws. Only InterruptedException is caught. Any other
     * exception propagates once finally has run, so the job fails but cleanup still happens.
     */
    public void run(AsyncJobType jobInfo, GenerateBackupJobParam params) throws Exception {
        final Instant jobStart = Instant.now();
        // Resets the static telemetry for this job. Every later BackupTelemetryHelper setter call
        // belongs to this run, and the job duration is set in finally even when the job fails.
        BackupTelemetryHelper.resetForNewBackup(
                m_thisNode,
                jobInfo,
                params,
                m_externalRepositoryValidator,
                getExternalRepositoryFlavor());


        // Starts as an empty deployment, so disableServices in finally does nothing if the job
        // fails before enableServices returns.
        TopologyDeployment enabledServices = new TopologyDeployment();
        // Stays null until getTopology succeeds. The finally block uses this to skip restoring
        // services that were never enabled.
        StatefulTopologyHelper topologyStateInitial = null;
        final Path archivePath = generateArchivePath();
        // A single instance is shared with the postgres backup action and later read for its start
        // timestamp. The same object must therefore reach both getBackupActions and
        // generateAndCompressBackup.
        final BackupPostgres.BackupPostgresResult backupPostgresResult = new BackupPostgres.BackupPostgresResult();

        boolean interrupted = false;
        try {
            Pair<TopologyDeployment,StatefulTopologyHelper> pair = getTopology();
            TopologyDeployment currentTopology = pair.first;
            topologyStateInitial = pair.second;
            // A second local is needed because lambdas can capture only effectively final
            // variables, and topologyStateInitial is assigned twice.
            StatefulTopologyHelper topologyState = pair.second;
            m_stepRunner.runStep(jobInfo, GenerateBackupSteps.EnablePostgresMasterIfNecessary, Collections.emptyList(), () -> topologyState.doEnableServices(m_topologyService));
            m_stepRunner.runStep(jobInfo, GenerateBackupSteps.WaitForPostgresMasterToBeRunning, Collections.emptyList(), () -> topologyState.doWaitForServices(m_statusWatcher));

            // Pick a filestore host unless this is a snapshot or postgres-only backup
            Optional<FilestoreHost> optionalFilestoreHost = Optional.empty();
            // Snapshot and postgres-only modes add no dataengine action, so no filestore host is
            // chosen and the Optional stays empty. In full mode getPreferredFilestoreHost throws
            // when no filestore is writable, which fails the job before any backup action runs.
            if(!params.isForSnapshotBackup() && !params.isPostgresOnly()) {
                optionalFilestoreHost = Optional.of(getPreferredFilestoreHost(currentTopology));
            }

            // The full-mode branch of getBackupActions calls get() on the Optional. It relies on
            // the Optional having been filled above for exactly that mode.
            Collection<IBackupAction> backupActions = getBackupActions(
                    params.isPostgresOnly(), 
                    params.isForSnapshotBackup(), 
                    params.isForSnapshotBackupWithPg(), 
                    params.getSnapshotMetadataPath(), 
                    optionalFilestoreHost,
                    backupPostgresResult);

            enabledServices = enableServices(jobInfo, backupActions, currentTopology);

            // Computes the same node set as enableServices, this time as NodeIdentifier objects
            // for the disk check. It includes this node.
            Set<NodeIdentifier> nodesToBackup = nodesToBackup(backupActions, currentTopology).stream().map(t -> new NodeIdentifier(t)).collect(Collectors.toSet());
            s_logger.info("Nodes with data that needs backing up: {}", nodesToBackup);

            // Closing the helper ends the reaping pause once compression has finished or failed,
            // before the archive is stored. If pauseReapingIfNeeded throws partway, whatever it
            // already started is still closed.
            try (PauseReapingHelper pauseReapingHelper = new PauseReapingHelper()) {
                pauseReapingIfNeeded(params, optionalFilestoreHost, pauseReapingHelper);
                checkDiskSpaceIfNeeded(jobInfo, params, backupActions, currentTopology, nodesToBackup);
                createStagingDirectory(params);
                // The supplier reports whether extract reaping is still held off. When no
                // prevent-reap helper was created, which is the postgres-only non-snapshot mode,
                // it always answers true.
                generateAndCompressBackup(
                        jobInfo,
                        params,
                        archivePath,
                        currentTopology,
                        optionalFilestoreHost,
                        backupActions,
                        (pauseReapingHelper.m_preventReapHelper == null) ? () -> true : pauseReapingHelper.m_preventReapHelper::getLastResult,
                        backupPostgresResult);
            }

            // Reached only after a successful backup. The returned record id is saved as
            // job-specific data so callers can find the archive record.
            int id = storeArchive(params, archivePath);
            jobInfo.setJobTypeSpecificData(Integer.toString(id));
        } catch (InterruptedException ex) {
            s_logger.error("Caught interrupted exception. Cleaning up.", ex);
            interrupted = true;
        } finally {
            // Returns the services enabled at the start to their earlier state and waits for them
            // to stop. Both are recorded as job steps.
            if(topologyStateInitial != null) {
                final StatefulTopologyHelper topologyState = topologyStateInitial;
                m_stepRunner.runStep(jobInfo, GenerateBackupSteps.ReturnPostgresMasterToInitialState, Collections.emptyList(), () -> topologyState.doDisableServices(m_topologyService));
                m_stepRunner.runStep(jobInfo, GenerateBackupSteps.WaitForPostgresMasterToReturnToInitialState, Collections.emptyList(), () -> topologyState.doWaitForDisabledServicesToStop(m_statusWatcher));
            }

            // Runs before staging cleanup. disableServices swallows its own failures, so the
            // deletions below still happen.
            disableServices(jobInfo, enabledServices);
            cleanStagingDirectory();
            // When web file I/O is disabled, a successful job has already moved the archive away,
            // so this removes only leftovers. When web file I/O is enabled, deletePartialArchive
            // does nothing and the stored archive stays at this path.
            deletePartialArchive(archivePath);
            BackupTelemetryHelper.setJobDuration(Duration.between(jobStart, Instant.now()));
            if (interrupted) {
                // Throwing InterruptedException cleared the thread's interrupt status. Setting it
                // again here lets code further up the call chain still see the interrupt.
                Thread.currentThread().interrupt();
            }
        }

        // Don't log telemetry if we are interrupted
        if (!interrupted) {
            // Also skipped when the try throws, because that exception propagates out of the
            // finally block before this line.
            m_telemetryReporter.reportEventOnPremOnly(BackupTelemetryHelper.getEvent());
        }
    }

    /**
     * Runs four recorded steps: estimate the bytes needed per node, gather free space on each node
     * to back up, pick the nodes lacking space, then fail the job naming them. With the override
     * flag set, none of them run, which matches getTotalSteps removing these four steps.
     */
    @VisibleForTesting
    protected void checkDiskSpaceIfNeeded(AsyncJobType jobInfo, GenerateBackupJobParam params, Collection<IBackupAction> backupActions, TopologyDeployment currentTopology, Set<NodeIdentifier> nodesToBackup) throws Exception {
        if (params.isOverrideDiskSpaceCheck()) {
            return;
        }

        Map<NodeIdentifier, Long> required = m_stepRunner.runStep(jobInfo, GenerateBackupSteps.EstimateRequiredSpace, Collections.emptyList(), () -> BackupJobDiskSpaceUtils.estimateRequiredDiskSpace(backupActions, currentTopology));
        Map<NodeIdentifier, DiskSpace> available = m_stepRunner.runStep(jobInfo, GenerateBackupSteps.GatherDiskSpaceInfo, Collections.emptyList(), () -> BackupJobDiskSpaceUtils.gatherDiskSpace(nodesToBackup, m_serverPortsService, m_nodeInfoService, m_configuration));
        List<NodeIdentifier> nodesLackingSpace = m_stepRunner.runStep(jobInfo, GenerateBackupSteps.AnalyzeDiskSpaceInfo, Collections.emptyList(), () -> BackupJobDiskSpaceUtils.filterNodesLackingSpace(required, available));
        
        // Comma-joined IDs, so nodes n1 and n2 give "n1,n2" and no nodes give an empty string. The
        // result is passed as the step argument in either case.
        String nodesLackingSpaceAsString = nodesLackingSpace.stream().map(nodeId -> nodeId.getId()).collect(Collectors.joining(","));
        m_stepRunner.runStep(jobInfo, GenerateBackupSteps.CheckForSufficientDiskSpace, Collections.singletonList(nodesLackingSpaceAsString), () -> {
            if(nodesLackingSpace.size() > 0) {
                throw new RuntimeException("Insufficient disk space on nodes: " + nodesLackingSpaceAsString);
            }
        });
    }

    /**
     * Pausing is skipped only for postgres-only non-snapshot backups. Otherwise the prevent-reap
     * helper is created and started, and filestore reaping is scheduled to pause on the chosen
     * host when one exists. Each object is stored in the helper as soon as it is created, so the
     * caller's try-with-resources closes it even if a later call here throws.
     */
    @VisibleForTesting
    protected void pauseReapingIfNeeded(GenerateBackupJobParam params, Optional<FilestoreHost> optionalFilestoreHost, PauseReapingHelper helper) throws Exception {
        boolean isSnapshotBackup = params.isForSnapshotBackup();
        if (!params.isPostgresOnly() || isSnapshotBackup) {
            helper.m_preventReapHelper = m_backupActionFactory.getPreventReapHelper(isSnapshotBackup);
            preventReapExtracts(helper.m_preventReapHelper);
            if (optionalFilestoreHost.isPresent()) {
                helper.m_filestoreReapDelayer = m_backupActionFactory.getFilestoreReapDelayer(optionalFilestoreHost.get());
                helper.m_filestoreReapDelayer.schedulePauseFilestoreReaping();
            }
        }
    }

    /**
     * Holds whichever reap controls were started. close() releases them in reverse order of
     * creation, the filestore delayer first and then the prevent-reap helper. A null field means
     * that control was never started and is skipped.
     */
    @VisibleForTesting
    protected class PauseReapingHelper implements AutoCloseable {
        private PreventReapHelper m_preventReapHelper;
        private FilestoreReapDelayer m_filestoreReapDelayer;

        @Override
        public void close() throws Exception {
            if (m_filestoreReapDelayer != null) {
                m_filestoreReapDelayer.close();
            }
            if (m_preventReapHelper != null) {
                m_preventReapHelper.close();
            }
        }
    }

    /**
     * Runs the actions first, then builds the archive sources and compresses them. With the
     * newer-files exclusion feature on, the dataengine cutoff is the postgres backup start plus
     * the buffer. For example, a start of 1,700,000,000,000 ms with a 30 s buffer gives a cutoff
     * of 1,700,000,030,000 ms.
     */
    @VisibleForTesting
    protected void generateAndCompressBackup(AsyncJobType jobInfo, GenerateBackupJobParam params, Path archivePath, TopologyDeployment currentTopology, Optional<FilestoreHost> optionalFilestoreHost, Collection<IBackupAction> backupActions, Supplier<Boolean> reapHelperGetLastResult, BackupPostgres.BackupPostgresResult backupPostgresResult) throws Exception {
        runBackupActions(jobInfo, backupActions, currentTopology, params, reapHelperGetLastResult);
        Long includeBeforeTimestamp = isExcludeNewerFilesEnabled() ? backupPostgresResult.getPgsqlBackupStartTimestamp() + getExclusionBuffer() : null;
        Path stagingDir = getStagingDirectory();
        // The dataengine directory is added only for full backups whose chosen filestore host
        // reports itself as colocated.
        List<ArchiveSource> archiveSources = getArchiveSources(!params.isPostgresOnly() && optionalFilestoreHost.isPresent() && optionalFilestoreHost.get().isColocated(), stagingDir, includeBeforeTimestamp);
        compressBackup(jobInfo, params, archivePath, archiveSources);
    }

    /**
     * Walks filestore nodes in the set's iteration order and keeps only writable hosts. The first
     * writable host that also runs tabadmincontroller is returned at once. Otherwise the last
     * writable host seen is returned with a warning, and with no writable host the job fails.
     * Example: writable filestores on A and B, controller only on C, gives whichever of A and B is
     * iterated last.
     */
    @VisibleForTesting
    protected FilestoreHost getPreferredFilestoreHost(TopologyDeployment clusterTopology) {
        String filestore = ServiceConfiguration.FILESTORE.getServiceName();
        String controller = ServiceConfiguration.TABADMINCONTROLLER.getServiceName();

        ImmutableSet<NodeIdentifier> filestoreNodeIds = clusterTopology.filterByServiceName(filestore).getNodeIdentifiers();
        ImmutableSet<NodeIdentifier> controllerNodeIds = clusterTopology.filterByServiceName(controller).getNodeIdentifiers();

        FilestoreHost writableNode = null;

        for(NodeIdentifier nodeId : filestoreNodeIds) {
            // Fall back to the last writable filestore if none is colocated with tabadmincontroller
            FilestoreHost host = buildFilestoreHost(nodeId.getId());
            if(host.isFileStoreWritable()) {
                writableNode = host;
                if(controllerNodeIds.contains(nodeId)) {
                    s_logger.debug("Found node with writable {} and {}: {}", filestore, controller, nodeId);
                    return writableNode;
                }
            }
        }

        if(writableNode == null) {
            throw new RuntimeException("Could not find a writable FileStore instance.");
        } else {
            s_logger.warn("No node found with colocated {} and {}. ", filestore, controller);
            return writableNode;
        }
    }

    /**
     * Reads the connection and socket timeouts, which the keys give in milliseconds, from
     * configuration on every call. One host object is built per candidate node.
     */
    private FilestoreHost buildFilestoreHost(String nodeId) {
        return new FilestoreHost(nodeId,
                m_thisNode,
                m_serverPortsService,
                m_filestoreFactory,
                m_serverNodeStore,
                m_nodeInfoService,
                m_netProvider,
                m_configuration.getRequiredProperty ("tabadmincontroller.filestore.connection_timeout_in_ms",
                        Integer.class),
                m_configuration.getRequiredProperty ("tabadmincontroller.filestore.socket_timeout_in_ms",
                        Integer.class));
    }

    /**
     * Creates the archive's parent directory first, so the file can be written under the data dir.
     * The duration and collector are recorded only on success, because an exception from the step
     * skips the two telemetry lines.
     */
    private void compressBackup(AsyncJobType jobInfo, GenerateBackupJobParam params, Path archivePath, List<ArchiveSource> archiveSources) throws Exception {
        var compressBackupStart = Instant.now();
        s_logger.debug("compressBackup. archivePath: {}", archivePath.toString());

        BackupTelemetryHelper.ArchiveTelemetryCollector telemetryCollector = new BackupTelemetryHelper.ArchiveTelemetryCollector();

        Files.createDirectories(archivePath.getParent());
        m_stepRunner.runStep(jobInfo, GenerateBackupSteps.AssembleArchiveFile, Collections.emptyList(), getCreateArchiveFunction(jobInfo, params, archiveSources, archivePath, telemetryCollector));
        BackupTelemetryHelper.setArchivingDuration(Duration.between(compressBackupStart, Instant.now()));
        BackupTelemetryHelper.setArchiveTelemetryCollector(telemetryCollector);
    }

    /**
     * A random UUID gives each job its own staged_final-<uuid>.tsbak under the data dir's backup
     * folder. As a result, deletePartialArchive targets only this job's file.
     */
    @VisibleForTesting
    protected Path generateArchivePath() {
        final String tsbakName = "staged_final-" + UUID.randomUUID() + ".tsbak";
        return m_serviceEnvironment.getDataDir().resolve("backup").resolve(tsbakName);
    }

    /**
     * Chooses the compression mode and records the thread count in telemetry immediately. The
     * compression itself is returned as a deferred runnable, so it runs inside the
     * AssembleArchiveFile step. Skip-compression takes precedence over zstd. Zstd uses
     * backup.zstd.thread_count only for multithreaded jobs and one thread otherwise, and deflate
     * is the fallback.
     */
    private IRunnableThatThrows<Exception> getCreateArchiveFunction(AsyncJobType jobInfo, GenerateBackupJobParam params, List<ArchiveSource> archiveSources, Path newTsbakFile, BackupTelemetryHelper.ArchiveTelemetryCollector telemetryCollector) {
        // Each callback posts a delta progress note with the counts as strings. For example, 120
        // of 400 files gives the arguments "120" and "400".
        BiConsumer<Integer, Integer> progressMonitor = (processedFiles, totalFiles) -> m_stepRunner.updateStepProgress(jobInfo,
                GenerateBackupSteps.AssembleArchiveFile.toString(),
                ProgressNoteStatusType.RunningDelta,
                "job.backup.step.assemble_archive.delta",
                Arrays.asList(processedFiles.toString(), totalFiles.toString()));

        if(params.isSkipCompression()) {
            // Uncompressed archives report zero compression threads; deflate compresses on one.
            BackupTelemetryHelper.setCompressionThreads(0);
            return () -> ZipCompressor.compress(archiveSources, newTsbakFile, ZipCompressor.CompressionMode.UNCOMPRESSED_ZIP, progressMonitor, telemetryCollector);
        } else if (isZstdBackupCompressionEnabled()) {
            int threadCount = params.isMultithreaded() ? m_configuration.getRequiredProperty("backup.zstd.thread_count", Integer.class) : 1;
            s_logger.info("Using {} {} for zstd backup.", threadCount, threadCount == 1 ? "thread" : "threads");
            BackupTelemetryHelper.setCompressionThreads(threadCount);
            return () -> ZipCompressor.compress(archiveSources, newTsbakFile, ZipCompressor.CompressionMode.ZSTD_ZIP, threadCount, progressMonitor, telemetryCollector);
        } else {
            BackupTelemetryHelper.setCompressionThreads(1);
            return () -> ZipCompressor.compress(archiveSources, newTsbakFile, ZipCompressor.CompressionMode.DEFLATED_ZIP, progressMonitor, telemetryCollector);
        }
    }

    /**
     * The staging directory is always the first source. The dataengine source, when requested,
     * follows it.
     */
    private List<ArchiveSource> getArchiveSources(boolean archiveDataengine, Path stagingDirectory, Long excludeNewerThanTimestamp) throws Exception {
        List<ArchiveSource> archiveSources = new ArrayList<>();
        archiveSources.add(new ArchiveSource(stagingDirectory.toString()));

        if(archiveDataengine) {
            archiveSources.add(getDataengineArchiveSource(excludeNewerThanTimestamp));
        }
        return archiveSources;
    }

    /**
     * Passes the directory's parent as the second argument, the three patterns as recursive
     * excludes, and the cutoff timestamp. The cutoff is null when the exclusion feature is off.
     */
    private ArchiveSource getDataengineArchiveSource(Long excludeNewerThanTimestamp) {
        Path dataengineDir = Paths.get(m_configuration.getProperty("dataengine.database_dir"));

        List<String> dataengineRecursiveExcludes = Arrays.asList(".*FolderIds",
                                                                 ".*ToReconcileWithExternalSource",
                                                                 ".*_TDFSTRNSFR");
        return new ArchiveSource(dataengineDir.toString(), dataengineDir.getParent(), dataengineRecursiveExcludes, excludeNewerThanTimestamp);
    }

    private boolean isZstdBackupCompressionEnabled() {
        // Defaults to false when unset, which selects deflate compression.
        return m_configuration.getProperty("features.ZstdBackupCompression", Boolean.class, false);
    }

    private boolean isExcludeNewerFilesEnabled() {
        // Defaults to false when unset, leaving dataengine files unfiltered by time.
        return m_configuration.getProperty("features.BackupExcludeNewerFiles", Boolean.class, false);
    }

    private int getExclusionBuffer() {
        // Converts seconds to milliseconds, so a setting of 30 gives 30000. When unset it gives 0,
        // and the cutoff equals the postgres start time.
        return m_configuration.getProperty("backup.exclusion_timeout_buffer_in_seconds", Integer.class, 0) * 1000; // converting to milliseconds
    }
    
    @VisibleForTesting
    protected String getExternalRepositoryFlavor() {
        // Defaults to an empty string when unset. Passed to the telemetry reset at the start of
        // run.
        return m_configuration.getProperty("external.service.pgsql.flavor", String.class, "");
    }

    @VisibleForTesting
    protected int storeArchive(GenerateBackupJobParam params, Path archive) throws Exception {
        // If reading the size fails, the error is logged and the record keeps a size of 0 rather
        // than failing the job. The size is read before any move, and moving leaves the file's
        // contents unchanged.
        long size = 0;
        try {
            size = Files.size(archive);
        } catch (Exception ex) {
            s_logger.warn("Error getting size of archive {}.  Message: {}", archive, ex.getMessage());
        }

        // Without web file I/O, the archive is moved to the validated fixed output location, and
        // the record names the file there.
        if (!BackupRestoreConfigurationUtils.isTSMWebFileIOEnabled(m_configuration)) {
            Path outputPath = BackupRestoreConfigurationUtils.validateFixedFile(m_configuration, "basefilepath.backuprestore", params.getWritePath(), true);
            s_logger.info("Moving backup to fixed file location at {}", outputPath);
            // Commons IO moveFile throws when the destination already exists. Reusing a write path
            // without the schedule's date prefix therefore fails here if the earlier file is still
            // present.
            FileUtils.moveFile(archive.toFile(), outputPath.toFile());
            archive = outputPath;
        }

        // The status is always Succeeded because this method is reached only after
        // generateAndCompressBackup returns normally.
        BackupArchive.Builder builder = new BackupArchive.Builder()
                .withCreationTimestamp(Instant.now())
                .withSizeInBytes(size)
                .withJobParams(params)
                .withJobStatus(JobStatusType.Succeeded)
                .withBuildVersion(m_serviceEnvironment.getVersion());

        if (archive != null) {
            builder = builder.withPath(archive);
        }

        // Returns the id assigned by the archive store. run saves it as the job's specific data.
        return m_archiveStore.addArchive(builder.build());
    }

    /**
     * Creates a list of backup actions to be performed
     * isForSnapshotBackup === true
     *  Backup asset keys (if securing keys in tsm is not enabled)
     *  Backup configuration
     *  Tag snapshots
     *  Backup PGSQL                (if isForSnapshotBackupWithPg === true)
     * isForSnapshotBackup === false and isPostgresOnly === true
     *  Backup PGSQL
     *  Backup asset keys, or configuration if securing keys in tsm is enabled
     * otherwise
     *  Backup configuration
     *  Backup dataengine and PGSQL in parallel
     *  Backup asset keys (if securing keys in tsm is not enabled)
     * @return a list of backup actions to be performed
     */
    private Collection<IBackupAction> getBackupActions(boolean isPostgresOnly, boolean isSnapshotBackup, boolean isSnapshotBackupWithPg, String snapshotMetadataPath, Optional<FilestoreHost> optionalFilestoreHost, BackupPostgres.BackupPostgresResult backupPostgresResult) {
        // List order is execution order, since runBackupActions iterates it sequentially. In full
        // mode, dataengine and postgres run together inside ParallelBackupAction. Every mode that
        // backs up postgres shares backupPostgresResult, so its start timestamp can be read
        // afterwards. The returned collection is unmodifiable.
        Collection<IBackupAction> actions = new ArrayList<IBackupAction>();
        if(isSnapshotBackup) {
            if(isSnapshotBackupWithPg) {
                s_logger.info("Backup mode is snapshot External Storage. Will backup asset keys, configuration, and postgres.");
                if(!isSecuringAssetKeysInOnPremEnabled()) {
                    actions.add(m_backupActionFactory.getBackupAssetKeys());
                }
                actions.add(m_backupActionFactory.getBackupConfiguration());
                actions.add(m_backupActionFactory.getTagSnapshotsAction(snapshotMetadataPath, true));
                actions.add(m_backupActionFactory.getBackupPostgres(backupPostgresResult));
            } else {
                s_logger.info("Backup mode is snapshot External Storage and External Repository. Will backup asset keys and configuration.");
                if(!isSecuringAssetKeysInOnPremEnabled()) {
                    actions.add(m_backupActionFactory.getBackupAssetKeys());
                }
                actions.add(m_backupActionFactory.getBackupConfiguration());
                actions.add(m_backupActionFactory.getTagSnapshotsAction(snapshotMetadataPath, false));
            }
        } else if (isPostgresOnly) {
            s_logger.info("Backup mode is postgres only. Will backup postgres and asset keys.");
            actions.add(m_backupActionFactory.getBackupPostgres(backupPostgresResult));
            if(!isSecuringAssetKeysInOnPremEnabled()) {
                actions.add(m_backupActionFactory.getBackupAssetKeys());
            } else {
                actions.add(m_backupActionFactory.getBackupConfiguration());
            }
        } else {
            s_logger.info("Backup mode is ALL. Will backup asset keys, configuration, dataengine, and postgres");
            actions.add(m_backupActionFactory.getBackupConfiguration());
            // get() throws NoSuchElementException on an empty Optional. run fills it for this mode
            // only.
            actions.add(new ParallelBackupAction(
                    m_backupActionFactory.getBackupDataEngineAction(optionalFilestoreHost.get()),
                    m_backupActionFactory.getBackupPostgres(backupPostgresResult)));

            if(!isSecuringAssetKeysInOnPremEnabled()) {
                actions.add(m_backupActionFactory.getBackupAssetKeys());
            }
        }

        return Collections.unmodifiableCollection(actions);
    }

    private boolean isSecuringAssetKeysInOnPremEnabled() {
        // Read through getRequiredProperty with no default, unlike the feature flags read through
        // getProperty.
        return m_configuration.getRequiredProperty("features.SecureAssetKeys", Boolean.class);
    }

    /**
     * Enables services on every node that has data to back up, plus this node. It returns the
     * deployment that was enabled, so disableServices later undoes that same deployment.
     */
    private TopologyDeployment enableServices(AsyncJobType jobInfo, Collection<IBackupAction> backupActions, TopologyDeployment currentTopology) throws Exception {
        Set<String> nodes = nodesToBackup(backupActions, currentTopology);
        return m_stepRunner.runStep(jobInfo, GenerateBackupSteps.EnableServices, Collections.emptyList(), () -> m_serviceInstalls.enableServices(nodes) );
    }

    @VisibleForTesting
    protected Set<String> nodesToBackup(Collection<IBackupAction> backupActions, TopologyDeployment currentTopology) {
        // Collects the union of node IDs reported by every action, lowercased so IDs that differ
        // only in case count once. Adding this node afterwards means the result has at least one
        // element even with no actions.
        Set<String> nodes = backupActions.stream()
                .flatMap(action -> action.getNodesToBackup(currentTopology).stream())
                .map(nodeId -> nodeId.toLowerCase())
                .collect(Collectors.toSet());

        // This node is always included
        nodes.add(m_thisNode);
        return nodes;
    }

    private void preventReapExtracts(PreventReapHelper helper) {
        // Asks to stop reaping only while the server is running. A false answer from begin fails
        // the job, and PauseReapingHelper then closes the helper.
        if(m_statusWatcher.isServerRunning()) {
            boolean reapingStopped = helper.begin();
            if (!reapingStopped) {
                throw new RuntimeException("Failed to prevent global extract reaping.");
            }
        } else {
            s_logger.debug("Server is not running. Skipping: prevent reap extracts.");
        }
    }

    private void disableServices(AsyncJobType jobInfo, TopologyDeployment enabledServices) {
        // A failure is logged and swallowed so the rest of run's cleanup still happens. An empty
        // deployment, which is what remains when enabling never ran, disables nothing.
        try {
            m_stepRunner.runStep(jobInfo, GenerateBackupSteps.DisableServices, Collections.emptyList(), () -> {
                if(!enabledServices.isEmpty()) {
                    m_serviceInstalls.disableServices(enabledServices);
                }
            });
        } catch (Exception ex) {
            s_logger.warn("Disable step failed", ex);
        }
    }

    /**
     * Run all of the backup actions in a background thread so we can monitor the state
     * of the prevent reap while running.
     */
    private void runBackupActions(AsyncJobType jobInfo, Iterable<IBackupAction> backupActions, TopologyDeployment currentTopology, GenerateBackupJobParam params, Supplier<Boolean> reapHelperGetLastResult) throws Exception {
        // Actions run one after another on the executor thread. After each one, except in
        // postgres-only jobs, the supplier is checked. If reaping is no longer held off, the job
        // fails between actions rather than partway through one.
        Future<Void> jobFuture = m_executor.submit(() -> {
            for (IBackupAction action : backupActions) {
                action.runBackupStep(m_stepRunner, jobInfo, currentTopology, params);
                if (!params.isPostgresOnly() && !reapHelperGetLastResult.get()) {
                    throw new RuntimeException("Failed to prevent global extract reaping.");
                }
            }
            return null;
        });

        // get() rethrows any action failure wrapped in ExecutionException. It also throws
        // InterruptedException when the job thread is interrupted; the running actions are then
        // cancelled, and run() catches the exception to clean up and then restores the interrupt flag.
        try {
            jobFuture.get();
        } catch (InterruptedException ex) {
            jobFuture.cancel(true);
            throw ex;
        }
    }

    /**
     * Accepts exactly one argument of type GenerateBackupJobParam, the shape
     * transformToScheduleArgs returns, and writes it as JSON. Any other input fails Preconditions
     * with IllegalArgumentException.
     */
    public String serializeInput(List<Object> args) throws Exception {
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof GenerateBackupJobParam);
        return m_objectMapper.writeValueAsString(args.get(0));
    }

    /**
     * A null or empty string is rejected before Jackson sees it. Malformed JSON surfaces as
     * Jackson's own exception.
     */
    private GenerateBackupJobParam deserializeInput(String serialized) throws Exception {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());
        return m_objectMapper.readValue(serialized, GenerateBackupJobParam.class);
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        try {
            GenerateBackupJobParam params = deserializeInput(jobInfo.getArgs());
            return getTotalSteps(params);
        } catch (Exception e) {
            return GenerateBackupSteps.values().length;
        }
    }

    /**
     * Starts from all step enum values and removes the ones these parameters skip. For example, a
     * full backup with the disk check overridden and SecureAssetKeys on drops the four disk steps,
     * TagSnapshots and BackupAssetKeys, six fewer than the enum size. Any exception while reading
     * configuration yields the full count.
     */
    public int getTotalSteps(GenerateBackupJobParam params) {
        try {
            List<GenerateBackupSteps> steps = new ArrayList<>(Arrays.asList(GenerateBackupSteps.values()));
            if (params.isOverrideDiskSpaceCheck()) {
                steps.remove(GenerateBackupSteps.EstimateRequiredSpace);
                steps.remove(GenerateBackupSteps.GatherDiskSpaceInfo);
                steps.remove(GenerateBackupSteps.AnalyzeDiskSpaceInfo);
                steps.remove(GenerateBackupSteps.CheckForSufficientDiskSpace);
            }

            if (params.isPostgresOnly()) {
                steps.remove(GenerateBackupSteps.BackupDataEngine);
                if (!params.isForSnapshotBackup()) {
                    steps.remove(GenerateBackupSteps.BackupConfiguration);
                }
            }

            if (params.isForSnapshotBackup()) {
                if (!params.isForSnapshotBackupWithPg()) {
                    steps.remove(GenerateBackupSteps.BackupPostgres);
                }
            } else {
                steps.remove(GenerateBackupSteps.TagSnapshots);
            }

            if (isSecuringAssetKeysInOnPremEnabled()) {
                steps.remove(GenerateBackupSteps.BackupAssetKeys);
            }

            return steps.size();
        } catch (Exception e) {
            return GenerateBackupSteps.values().length;
        }
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        // The timeout comes only from TimeoutService. The serialized args are not consulted.
        return m_timeoutService.getGenerateBackupTimeout();
    }

    @Override
    public boolean isCancellationSupportedWhileRunning() {
        return true;
    }

    private void createStagingDirectory(GenerateBackupJobParam param) throws IOException {
        // Creates the directory if it is missing, then empties it, so leftovers from an earlier
        // job are not archived with this one.
        Files.createDirectories(getStagingDirectory());
        cleanStagingDirectory();
    }

    private Path getStagingDirectory() {
        return m_serviceEnvironment.getDataDir().resolve("backup_staging");
    }

    /**
     * Deletes each entry inside the directory but keeps the directory itself. A failure on one
     * entry is logged and the remaining entries are still tried. A plain file at this path is
     * removed quietly. Nothing is thrown, so this cleanup in run's finally block cannot hide the
     * job's own exception.
     */
    private void cleanStagingDirectory() {
        File stagingDir = getStagingDirectory().toFile();
        if(stagingDir.exists()) {
            if(stagingDir.isDirectory()) {
                try (Stream<Path> stream = Files.list(stagingDir.toPath())) {
                    stream.forEach((Path path) -> {
                        try {
                            s_logger.debug("Deleting {}", path);
                            com.elverel.files.FileUtils.deleteDirRecursively(path);
                        } catch (Exception ex) {
                            s_logger.warn("Error deleting path {}: {}", path, ex.getMessage());
                        }
                    });
                } catch (IOException e) {
                    s_logger.warn("Error listing staging directory {}: {}", stagingDir, e.getMessage());
                }
            } else {
                FileUtils.deleteQuietly(stagingDir);
            }
        }
    }

    @VisibleForTesting
    protected void deletePartialArchive(final Path archivePath) {
        if (!BackupRestoreConfigurationUtils.isTSMWebFileIOEnabled(m_configuration)) {
            Path deletePath = archivePath;
            s_logger.debug("Deleting {}", deletePath);
            FileUtils.deleteQuietly(deletePath.toFile());
    
            deletePath = deletePath.resolveSibling(deletePath.getFileName() + ".tmp");
            s_logger.debug("Deleting {}", deletePath);
            FileUtils.deleteQuietly(deletePath.toFile());
        }
    }

    /**
     * Stops the executor when the bean is destroyed. This interrupts an action list that is
     * running and discards any that are still queued.
     */
    @PreDestroy
    public void stop() { m_executor.shutdownNow(); }
}
