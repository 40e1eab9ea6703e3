package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.sun.jna.Platform;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.security.PermissionsAdministratorFactory;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.service.external.services.IExternalServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.backup.SnapshotBackupInfo;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestoreServiceManagerSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.PrepareForSnapshotBackupSteps;
import com.elverel.tabadmin.webapp.backup.BackupRestoreServiceManager;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job intended for orchestrating resources necessary to perform a backup
 * suitable for use with snapshot backups. This involves taking the backup,
 * moving it to an accessible location, and cleaning up any temporary files
 * associated with the backup.
 */
@Component
public class PrepareForSnapshotBackupJob extends JobType implements ISnapshotBackupJob {
  private static Logger s_logger = LoggerFactory.getLogger(PrepareForSnapshotBackupJob.class);

  private final GenerateBackupJob m_backupJob;
  private final TimeoutService m_timeoutService;
  private final IConfiguration m_springEnvironment;
  private final ObjectMapper m_objectMapper;
  private final IExternalServiceConfiguration m_externalPostgresConfiguration;
  private final ExternalStorageConfiguration m_externalStorageConfiguration;
  private final PostgresTopologyHelper m_pghelper;
  private final TopologyStore m_topologyStore;
  private final ServerNodeStore m_serverNodeStore;
  private final ServicePortsService m_servicePortsService;
  private final NodeInfoService m_nodeInfoService;
  private final String m_thisNode;
  private final RestoreServiceInstalls m_serviceInstalls;
  private final ServiceEnvironment m_serviceEnvironment;


  /**
   * Container for the path to the local (to tabadmin and the repository)
   * backup filepath as well as the name to be used for the backup file.
   */
  private class JobParams {
    private Path localBackupPath;
    private String backupFilename;

    public JobParams() {
      this.localBackupPath = null;
      this.backupFilename = null;
    }

    public Path getLocalBackupPath() {
      return localBackupPath;
    }

    public String getBackupFilename() {
      return backupFilename;
    }

    public void setBackupFilename(String backupFilename) {
      this.backupFilename = backupFilename;
    }

    public void setLocalBackupPath(Path localBackupPath) {
      this.localBackupPath = localBackupPath;
    }
  }

  /**
   * Constructs an instance of the PrepareForSnapshotBackupJob.
   *
   * @param jobStepRunner
   * @param backupJob
   * @param timeoutService
   * @param springEnvironment The environment that provides what file system paths tabadmin can write to.
   * @param objectMapper
   * @param externalPostgresConfiguration The service that provides information on whether an off-host Postgres is used.
   * @param externalStorageConfiguration The service that provides information on where snapshot backups should be stored.
   * @param postgresHelper Provides common services for working with the postgres endpoints.
   * @param topologyStore The topology source of truth.
   * @param serverNodeStore The node that we're running on settings.
   * @param servicePortsService The stored port values source of truth.
   * @param nodeinfoService Gets information about the nodes in the cluster.
   * @param nodeInfoProvider Provides the unique identifier of this node.
   * @param serviceInstalls The facility that PrepareForSnapshotBackupJob uses to programmatically start and stop the RestoreService.
   * @param serviceEnvironment Provides the layer between accessing the services through the base.deploy.dir or the directory property.
   */
  @Autowired
  public PrepareForSnapshotBackupJob(
      final JobStepRunner jobStepRunner,
      final GenerateBackupJob backupJob,
      final TimeoutService timeoutService,
      final IConfiguration springEnvironment,
      final ObjectMapper objectMapper,
      final ExternalPostgresConfiguration externalPostgresConfiguration,
      final ExternalStorageConfiguration externalStorageConfiguration,
      final PostgresTopologyHelper postgresHelper,
      final TopologyStore topologyStore,
      final ServerNodeStore serverNodeStore,
      final ServicePortsService servicePortsService,
      final NodeInfoService nodeinfoService,
      final NodeInfoProvider nodeInfoProvider,
      final RestoreServiceInstalls serviceInstalls,
      final ServiceEnvironment serviceEnvironment) {

    super(jobStepRunner);
    this.m_backupJob = backupJob;
    this.m_timeoutService = timeoutService;
    this.m_springEnvironment = springEnvironment;
    this.m_objectMapper = objectMapper;
    this.m_externalPostgresConfiguration = externalPostgresConfiguration;
    this.m_externalStorageConfiguration = externalStorageConfiguration;
    this.m_pghelper = postgresHelper;
    this.m_topologyStore = topologyStore;
    this.m_serverNodeStore = serverNodeStore;
    this.m_servicePortsService = servicePortsService;
    this.m_nodeInfoService = nodeinfoService;
    this.m_thisNode = nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase();
    this.m_serviceInstalls = serviceInstalls;
    this.m_serviceEnvironment = serviceEnvironment;
  }

  /**
   * Gets the type of the job as a string
   * @return string value representing key into job type map.
   */
  @Override
  public String getType() {
    return JobDefinitions.PrepareForSnapshotBackupJob.toString();
  }

  /**
   * Runs the requested job, taking a backup of the repository and copying it
   * to an accessible location (along with supplemental files), after which
   * any temporary files created on the node are cleaned up.
   *
   * @param jobInfo Metadata associated with the current async job.
   */
  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // The argument string forces a Postgres backup when it parses as "true"; otherwise one is
    // taken only when no external Postgres is configured. Any other or null argument parses as
    // false.
    boolean doPgBackup = Boolean.parseBoolean(jobInfo.getArgs()) ||
                         !m_externalPostgresConfiguration.isEnabled();
    // Filled in by the GenerateBackupFilename step; later steps read the path and name from here,
    // so that step must run first.
    final JobParams jobParams = new JobParams();

    // Grab the backup name and directory
    m_stepRunner.runStep(jobInfo,
                         PrepareForSnapshotBackupSteps.GenerateBackupFilename,
                         ImmutableList.of(), () -> defineBackupPaths(jobParams));

    // Do the backup
    Instant start = Instant.now();
    // Runs the backup job inline under the same jobInfo, so its steps count toward this job's
    // progress; getTotalSteps adds them for that reason.
    m_backupJob.run(jobInfo, getBackupJobParams(jobParams.getBackupFilename(), doPgBackup));
    Duration createBackupDuration = Duration.between(start, Instant.now());
    // Runs after the backup file exists and before the backuprestore service is started to read
    // it.
    ensureBackupRestoreServiceHasAccessToBackup(jobParams.getLocalBackupPath());

    // startup the backuprestore service
    NodeIdentifier serviceNode = new NodeIdentifier(this.m_thisNode);
    // The try-with-resources closes the manager even when the copy or cleanup step throws, so the
    // service is never left enabled by this job.
    try(BackupRestoreServiceManager brsm = new BackupRestoreServiceManager(this.m_serviceInstalls,
                                                                           this.m_serviceEnvironment,
                                                                           this.m_stepRunner,
                                                                           jobInfo,
                                                                           serviceNode,
                                                                           this.m_servicePortsService,
                                                                           this.m_nodeInfoService,
                                                                           this.m_springEnvironment))
    {

      BackupRestore.Client backupRestoreClient = brsm.enableServicesAndConnect();
      //Put the backup in the snapshotBackup folder
      start = Instant.now();
      // The copy reads the local backup path set by defineBackupPaths; a null path here would fail
      // on toString.
      m_stepRunner.runStep(jobInfo,
                           PrepareForSnapshotBackupSteps.CopyRepositoryBackup,
                           ImmutableList.of(), () -> copyBackupToNetworkShare(backupRestoreClient, jobParams));
      // Timing covers only the copy step, not service startup, which happens before start is
      // reset.
      Duration copyBackupDuration = Duration.between(start, Instant.now());

      //Add timing information to jobInfo
      addTimingInfoToReturnedData(jobInfo, createBackupDuration, copyBackupDuration, doPgBackup);

      // clean up the temp file for the backup
      m_stepRunner.runStep(jobInfo,
                           PrepareForSnapshotBackupSteps.CleanupTemporaryFiles,
                           ImmutableList.of(), () -> cleanupTemporaryFile(backupRestoreClient, jobParams));
    }
  }

  /**
   * On Windows, resets the permissions of a backup located in the default
   * backup directory so that the backuprestore service can read it.
   * Backups outside the default backup directory keep their existing permissions.
   * Failures are logged and otherwise ignored.
   */
  private void ensureBackupRestoreServiceHasAccessToBackup(Path tsbakPath) {
    // Only needed on Windows, so skip setting the permissions elsewhere
    if(!Platform.isWindows()) {
      // Permissions are left unchanged on other platforms.
      return;
    }

    try {
      // Only backups whose resolved path is the same file as base.deploy.dir/files/backups/<name>
      // get reset. Files.isSameFile throws if a path does not exist, which is caught and logged
      // below.
      final Path defaultBackupDir = Paths.get(this.m_springEnvironment.getProperty("base.deploy.dir"))
                                         .resolve("files")
                                         .resolve("backups")
                                         .resolve(tsbakPath.getFileName());

      // We only need to reset the permissions for backups in the default backup directory
      if(Files.isSameFile(tsbakPath, defaultBackupDir)) {
        IFilePermissions filePermissions = PermissionsAdministratorFactory.newFilePermissions();
        filePermissions.resetPermissions(tsbakPath);
      }
    } catch (Exception e) {
      // A permissions failure does not stop the job; the copy step may then fail instead.
      s_logger.warn("Issue setting the right permissions on the backup file, we will continue nonetheless", e);
    }
  }

  /**
   * Adds timing information to the data that will be returned by the job.
   * 
   * @param jobInfo
   * @param createBackupDuration
   * @param copyBackupDuration
   * @param didPgBackup
   */
  @VisibleForTesting
  protected void addTimingInfoToReturnedData(AsyncJobType jobInfo,
                                             Duration createBackupDuration,
                                             Duration copyBackupDuration,
                                             boolean didPgBackup) throws Exception {
    SnapshotBackupInfo info = new SnapshotBackupInfo();
    info.setCreateBackup(createBackupDuration.toString());
    info.setCopyBackup(copyBackupDuration.toString());
    info.setDidPgBackup(didPgBackup);
    // The holdoff defaults to 0 minutes, which formats as "00 hours and 00 minutes". 90 minutes
    // formats as "01 hours and 30 minutes".
    info.setReapHoldoff(DurationFormatUtils
        .formatDuration(Duration.ofMinutes(m_springEnvironment.getProperty(
            "nats.snapshot.reap_holdoff.minutes", Long.class, 0L)).toMillis(),
            "HH' hours and 'mm' minutes'", false));

    s_logger.info("Creating the repository backup took {}", info.getFormattedCreateBackupDuration());
    s_logger.info("Copying the repository backup to the network share took {}", info.getFormattedCopyBackupDuration());

    // The serialized info replaces any job-specific data already on jobInfo.
    final String data = m_objectMapper.writeValueAsString(info);
    s_logger.debug("Added timing data to job info: {}", data);
    jobInfo.setJobTypeSpecificData(data);
  }

  public String serializeInput(List<Object> args) throws Exception {
    // Only the first argument is kept; it is later parsed as a boolean in run and getTotalSteps.
    // An empty list throws.
    return args.get(0).toString();
  }

  /**
   * Gets the total number of steps to be run by the job
   *
   * @param jobInfo Metadata associated with the current async job.
   * @return The total number of steps the job has.
   */
  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Counts every snapshot step plus every service manager step, then adds the inner backup job's
    // steps.
    int steps = PrepareForSnapshotBackupSteps.values().length + BackupRestoreServiceManagerSteps.values().length;
    // Must match the flag computed in run so the step count agrees with the steps actually
    // executed.
    boolean doPgBackup = Boolean.parseBoolean(jobInfo.getArgs()) ||
                         !m_externalPostgresConfiguration.isEnabled();
    // The filename does not affect the step count, so any placeholder works here.
    steps += m_backupJob.getTotalSteps(getBackupJobParams("doesntmatter", doPgBackup));
    return steps;
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getPrepareForSnapshotTimeout();
  }

  /**
   * Sets the fixed filename for the generated backup file and resolves its
   * local path under the configured backuprestore base file path.
   */
  private void defineBackupPaths(JobParams jobParams) throws IOException {

    // The name is fixed, so each run overwrites the same local backup file.
    String backupFilename = "_efs_repo_backup_local.tsbak";
    jobParams.setBackupFilename(backupFilename);

    // Use property as a filepath, validate it, and add the filepath
    jobParams.setLocalBackupPath(BackupRestoreConfigurationUtils.validateFixedFile(m_springEnvironment,
                                                                                   "basefilepath.backuprestore",
                                                                                   backupFilename,
                                                                                   /*createDirectories*/false));
  }

  /**
   * Use the backuprestore service client in the backuprestore context to copy the backup file from local storage
   * to a remote storage.
   * 
   * @param backupRestoreClient The service to initiate copying the backup to the network share.
   * @param jobParams Parameters required for the job's methods to operate.
   * @throws Exception
   */
  private void copyBackupToNetworkShare(BackupRestore.Client backupRestoreClient, JobParams jobParams) throws Exception {
    // The target directory is derived from the external storage filesystem dir, the same place the
    // snapshot metadata path points to.
    Path targetPath = Paths.get(getRepositoryBackupDir(m_externalStorageConfiguration.getFileSystemDir()));
    backupRestoreClient.copyBackupToNetworkShare(jobParams.getLocalBackupPath().toString(),
                                                 targetPath.toString());
  }

  /**
   * Use the backuprestore service client in the backuprestore context to clean up the temporary local copy of the
   * backup file.
   * 
   * @param backupRestoreClient The backuprestore service client
   * @param jobParams Parameters required for the job's methods to operate.
   * @throws Exception
   */
  private void cleanupTemporaryFile(BackupRestore.Client backupRestoreClient, JobParams jobParams) throws Exception {
    // Removes only the local copy; the copy on the network share is kept.
    backupRestoreClient.cleanupTemporaryFile(jobParams.getLocalBackupPath().toString());
  }

  /**
   * Creates the GenerateBackupJobParam needed by GenerateBackupJob to create the backup.
   *
   * @param backupName The filepath to save the backup to.
   * @return The created GenerateBackupJobParam
   */
  private GenerateBackupJobParam getBackupJobParams(String backupName, boolean doPgBackup) {
    // Verification and compression are skipped and only Postgres is backed up, keeping the file
    // suited for the snapshot copy.
    return new GenerateBackupJobParam.Builder()
    .withSkipVerification(true)
    .withSkipCompression(true)
    .withPostgresOnly(true)
    .withWritePath(backupName)
    .withForSnapshotBackup(true)
    .withForSnapshotBackupWithPg(doPgBackup)
    .withSnapshotMetadataPath(getRepositoryBackupDir(m_externalStorageConfiguration.getFileSystemDir()))
    .build();
  }
}
