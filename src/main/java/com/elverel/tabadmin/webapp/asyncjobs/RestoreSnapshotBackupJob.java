/*
 * Restores a repository snapshot backup in three service sessions on this node. In the first, it
 * checks the snapshot tags and copies the backup file from the external file-system directory to a
 * fixed local path. It then hands that local copy to RestoreJob, set up for a Postgres-only
 * snapshot restore. In the second, it starts Postgres services to untag the snapshots. In the
 * third, it deletes the local copy. JobParams carries the local path from the copy step to the
 * restore and cleanup steps, and the metadata check decides whether RestoreJob also restores
 * Postgres. Copy and restore durations are then stored as JSON on the job.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.backup.SnapshotBackupInfo;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestorePgsqlInteractionsSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestoreServiceManagerSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSnapshotBackupSteps;
import com.elverel.tabadmin.webapp.backup.BackupRestoreServiceManager;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.BackupRestorePgsqlInteractions;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Restores a repository snapshot.
 * This job makes the assumption that this node has access to the
 * network share in the data path.
 */
@Component
public class RestoreSnapshotBackupJob extends JobType implements ISnapshotBackupJob
{
    private static Logger s_logger = LoggerFactory.getLogger(RestoreSnapshotBackupJob.class);
    private final IConfiguration m_springEnvironment;
    private final ObjectMapper m_mapper;
    private final RestoreJob m_restoreJob;
    private final PostgresTopologyHelper m_pghelper;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final TopologyService m_topologyService;
    private final ExternalStorageConfiguration m_externalStorageConfiguration;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    /**
     * Lowercased unique identifier of this node, used as the service node for both
     * BackupRestoreServiceManager sessions in run.
     */
    private final String m_thisNode;
    private final ServiceEnvironment m_serviceEnvironment;
    private final RestoreServiceInstalls m_serviceInstalls;

    public RestoreSnapshotBackupJob(JobStepRunner stepRunner,
                                  IConfiguration springEnvironment,
                                  ObjectMapper objectMapper,
                                  RestoreJob restoreJob,
                                  PostgresTopologyHelper postgresHelper,
                                  TopologyStore topologyStore,
                                  ServerNodeStore serverNodeStore,
                                  ServicePortsService servicePortsService,
                                  NodeInfoService nodeInfoService,
                                  ServiceStatusWatcher serviceStatusWatcher,
                                  TopologyService topologyService,
                                  ExternalStorageConfiguration externalStorageConfiguration,
                                  ExternalPostgresConfiguration externalPostgresConfiguration,
                                  NodeInfoProvider nodeInfoProvider,
                                  ServiceEnvironment serviceEnvironment,
                                  RestoreServiceInstalls restoreServiceInstalls)
    {
        super(stepRunner);
        m_springEnvironment = springEnvironment;
        m_mapper = objectMapper;
        m_restoreJob = restoreJob;
        m_pghelper = postgresHelper;
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_servicePortsService = servicePortsService;
        m_nodeInfoService = nodeInfoService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_topologyService = topologyService;
        m_externalStorageConfiguration =  externalStorageConfiguration;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_thisNode = nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase();
        m_serviceEnvironment = serviceEnvironment;
        m_serviceInstalls = restoreServiceInstalls;
    }

    @Override
    public String getType()
    {
        return JobDefinitions.RestoreSnapshotBackupJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Only noKeys from the deserialized parameters is used later, by getJobParam.
        run(jobInfo, RestoreSnapshotJobParam.deserializeInput(m_mapper, jobInfo.getArgs()));
    }

    public void run(AsyncJobType jobInfo, RestoreSnapshotJobParam restoreSnapshotJobParam) throws Exception
    {
        // Shared by the copy, restore and cleanup calls below: the local backup path is set only
        // inside the copy step, so the copy step must run before the restore and cleanup read it.
        JobParams jobParams = new JobParams();
        // Timing starts before services are enabled, so the copy duration also covers service
        // startup and the metadata check, not just the file transfer.
        Instant startCopy = Instant.now();
        boolean foundMatchingSnapshotMetadata = false;

        // Enable the backup/restore services on this node so that we can copy the backup's file
        NodeIdentifier serviceNode = new NodeIdentifier(m_thisNode);
        // try-with-resources closes the manager when the block exits, including when either step
        // throws, so the manager's lifetime covers only the check and copy steps.
        try (BackupRestoreServiceManager brsm = new BackupRestoreServiceManager(
                m_serviceInstalls, 
                m_serviceEnvironment,
                m_stepRunner,
                jobInfo,
                serviceNode,
                m_servicePortsService,
                m_nodeInfoService,
                m_springEnvironment))
        {
            // One client connection serves both the metadata check and the copy step in this
            // block.
            BackupRestore.Client backupRestoreClient = brsm.enableServicesAndConnect();

            // The step result is unboxed, so the lambda must return a non-null Boolean.
            foundMatchingSnapshotMetadata = m_stepRunner.runStep(
                    jobInfo,
                    RestoreSnapshotBackupSteps.CheckSnapshotMetadata,
                    ImmutableList.of(),
                    () -> checkSnapshotMetadata(backupRestoreClient));

            // Fills jobParams with the local backup path and copies the share file there;
            // everything after this block depends on that path.
            m_stepRunner.runStep(
                    jobInfo,
                    RestoreSnapshotBackupSteps.CopyRepositoryBackup,
                    ImmutableList.of(),
                    () -> copyRepositoryBackupFromNetworkShare(backupRestoreClient, jobParams));
        }

        Duration copyBackupDuration = Duration.between(startCopy, Instant.now());

        Instant startRestore = Instant.now();
        // shouldRestorePg is the inverse of the metadata check: when the share's repository and
        // storage tags match (true), RestoreJob skips Postgres, and when they do not, it restores
        // it. The path passed is the local copy, not the share file.
        m_restoreJob.run(jobInfo, getJobParam(jobParams.getLocalBackupPath().toString(), restoreSnapshotJobParam, !foundMatchingSnapshotMetadata));

        Duration restoreBackupDuration = Duration.between(startRestore, Instant.now());

        // Start the postgres service so that we can untag the snapshots
        try (BackupRestorePgsqlInteractions interactions = getBackupRestorePgsqlInteractions(jobInfo))
        {
            // This session is opened and closed by BackupRestorePgsqlInteractions, separately from
            // the service manager sessions before and after it.
            BackupRestore.Client backupRestoreClient = interactions.startServicesAndConnect();

            // Untags the same backup directory that the metadata check read, derived from the
            // external storage file-system directory.
            m_stepRunner.runStep(
                    jobInfo,
                    RestoreSnapshotBackupSteps.UntagSnapshots,
                    ImmutableList.of(),
                    () -> untagSnapshots(backupRestoreClient));
        }

        // Enable the backup/restore services on this node again so that we can cleanup the temporary file
        try (BackupRestoreServiceManager brsm = new BackupRestoreServiceManager(
                m_serviceInstalls,
                m_serviceEnvironment,
                m_stepRunner,
                jobInfo,
                serviceNode,
                m_servicePortsService,
                m_nodeInfoService,
                m_springEnvironment))
        {
            BackupRestore.Client backupRestoreClient = brsm.enableServicesAndConnect();

            // Deletes the local copy at the path set during the copy step; the manager is
            // re-enabled because the earlier session was closed when its block ended.
            m_stepRunner.runStep(
                    jobInfo,
                    RestoreSnapshotBackupSteps.CleanupTemporaryFiles,
                    ImmutableList.of(),
                    () -> cleanupTemporaryFile(backupRestoreClient, jobParams));
        }

        // Replaces the job-type-specific data on jobInfo with the timing JSON.
        addTimingInfoToReturnedData(jobInfo, copyBackupDuration, restoreBackupDuration);
    }

    public String serializeInput(List<Object> args) throws Exception
    {
        // We should only get one arg: the RestoreSnapshotJobParam
        Preconditions.checkArgument(args != null);
        // Throws IllegalArgumentException for an empty list, for two or more arguments, or for a
        // single argument of any other type.
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof RestoreSnapshotJobParam);

        RestoreSnapshotJobParam param = (RestoreSnapshotJobParam)args.get(0);
        return m_mapper.writeValueAsString(param);
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception
    {
        RestoreSnapshotJobParam restoreSnapshotJobParam = RestoreSnapshotJobParam.deserializeInput(m_mapper, jobInfo.getArgs());
        // The metadata check result is only known at run time, so the count uses whether external
        // Postgres is disabled to set shouldRestorePg, and uses the share path in place of the
        // local path.
        RestoreJobParam restoreJobParam = getJobParam(getPathToRepositoryBackupOnShare().toString(), restoreSnapshotJobParam, !m_externalPostgresConfiguration.isEnabled());
        // RestoreJob.getTotalSteps reads its parameters from job info args, so a throwaway
        // AsyncJobType carries the serialized restore parameters.
        AsyncJobType restoreJobInfo = new AsyncJobType();
        restoreJobInfo.setArgs(restoreJobParam.serialize(m_mapper));
        int restoreJobSteps = m_restoreJob.getTotalSteps(restoreJobInfo);
        s_logger.debug("Restore job steps: {}", restoreJobSteps);

        // Steps are reused from restore job.
        return RestoreSnapshotBackupSteps.values().length
                + (restoreJobSteps - 10) // remove the 10 restore job steps that are not counted for a snapshot restore
                + BackupRestoreServiceManagerSteps.values().length
                + BackupRestorePgsqlInteractionsSteps.values().length;
    }

    public Duration getDefaultTimeout(String serializedJobArgs)
    {
        // Passes the snapshot job's serialized arguments to RestoreJob unchanged.
        return m_restoreJob.getDefaultTimeout(serializedJobArgs);
    }

    private boolean checkSnapshotMetadata(BackupRestore.Client backupRestoreClient) throws Exception
    {
        // Returns whatever the remote check reports for the backup directory, and run stores that
        // as foundMatchingSnapshotMetadata.
        return backupRestoreClient.checkExternalRepositoryAndStorageTags(getRepositoryBackupDir(m_externalStorageConfiguration.getFileSystemDir()));
    }

    private void cleanupTemporaryFile(BackupRestore.Client backupRestoreClient, JobParams jobParams) throws Exception
    {
        backupRestoreClient.cleanupTemporaryFile(jobParams.getLocalBackupPath().toString());
    }

    @VisibleForTesting
    protected void copyRepositoryBackupFromNetworkShare(BackupRestore.Client backupRestoreClient, JobParams jobParams) throws Exception
    {
        // The share path is computed first; getLocalBackupName then sets the local path in
        // jobParams as a side effect, before the copy reads it.
        Path repositoryBackup = getPathToRepositoryBackupOnShare();
        getLocalBackupName(jobParams);
        backupRestoreClient.copyBackupFromNetworkShare(repositoryBackup.toString(), jobParams.getLocalBackupPath().toString());
    }

    private void untagSnapshots(BackupRestore.Client backupRestoreClient) throws Exception
    {
        backupRestoreClient.untagExternalRepositoryAndStorage(getRepositoryBackupDir(m_externalStorageConfiguration.getFileSystemDir()));
    }

    @VisibleForTesting
    protected Path getPathToRepositoryBackupOnShare()
    {
        Path source = Paths.get(getRepositoryBackupDir(m_externalStorageConfiguration.getFileSystemDir()));
        // The backup is expected as a file named repository.tsbak directly inside the repository
        // backup directory.
        return source.resolve("repository.tsbak");
    }

    private void getLocalBackupName(JobParams jobParams) throws IOException
    {
        // A fixed name, so every run copies to, and later cleans up, the same local file.
        String backupFilename = "_efs_repo_backup_local.tsbak";
        jobParams.setBackupFilename(backupFilename);

        // Resolves the fixed file under the basefilepath.backuprestore setting; an IOException
        // here fails the copy step before any file is transferred.
        jobParams.setLocalBackupPath(BackupRestoreConfigurationUtils.validateFixedFile(m_springEnvironment, "basefilepath.backuprestore", backupFilename, false));
    }

    @VisibleForTesting
    protected void addTimingInfoToReturnedData(AsyncJobType jobInfo, Duration copyBackupDuration, Duration restoreBackupDuration) throws Exception
    {
        // Durations are stored as ISO-8601 strings from Duration.toString, for example PT1M30S for
        // ninety seconds.
        SnapshotBackupInfo info = new SnapshotBackupInfo();

        info.setCopyBackup(copyBackupDuration.toString());
        info.setRestoreBackup(restoreBackupDuration.toString());

        s_logger.info("Copying the repository backup from the network share took {}", info.getFormattedCopyBackupDuration());
        s_logger.info("Restoring the repository backup took {}", info.getFormattedRestoreBackupDuration());

        String data = m_mapper.writeValueAsString(info);
        s_logger.debug("Added timing data to job info: {}", data);

        jobInfo.setJobTypeSpecificData(data);
    }

    @VisibleForTesting
    RestoreJobParam getJobParam(String filepath, RestoreSnapshotJobParam restoreSnapshotJobParam, boolean shouldRestorePg)
    {
        // Every flag is fixed except noKeys and shouldRestorePg: a snapshot, Postgres-only restore
        // with no restart, config, topology or uploaded file, which still rebuilds the search
        // index and verifies the identity store.
        RestoreJobParam.Builder builder = new RestoreJobParam.Builder()
                .withForSnapshotRestore(true)
                .withTsbakPath(filepath)
                .withPostgresOnly(true)

                .withRestart(false)
                .withSkipRebuildSearchIndex(false)
                .withSkipIdentityStoreVerification(false)

                .withNoConfig(true)
                .withNoTopology(true)
                .withUploaded(false)
                .withNoKeys(restoreSnapshotJobParam.noKeys())
                .withShouldRestorePg(shouldRestorePg)
                ;
        return builder.build();
    }

    private BackupRestorePgsqlInteractions getBackupRestorePgsqlInteractions(AsyncJobType jobInfo)
    {
        // Builds a new instance on each call; the caller owns it and closes it in
        // try-with-resources.
        return new BackupRestorePgsqlInteractions(
                jobInfo,
                m_stepRunner,
                m_pghelper,
                m_topologyStore,
                m_serverNodeStore,
                m_servicePortsService,
                m_nodeInfoService,
                m_topologyService,
                m_serviceStatusWatcher,
                m_springEnvironment);
    }
}
