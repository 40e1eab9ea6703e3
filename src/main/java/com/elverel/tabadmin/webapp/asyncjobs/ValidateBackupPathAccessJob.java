/*
 * Checks that the configured backup location can be used both by the controller process and by the
 * backup-restore service on this node. First, run creates a mock backup in a staging directory and
 * moves it to the configured backup path, confirming the file is still visible there. It then
 * enables the backup-restore service on this node and asks it over Thrift to validate access to
 * that file. A finally block deletes the mock file and disables any services the run enabled. The
 * fields m_fileToDelete and m_servicesToEnable carry state from the steps to that cleanup.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.sun.jna.Platform;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ValidateBackupPathAccessSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ValidateBackupPathAccessJob extends JobType {
  private final JobStepRunner m_stepRunner;
  private final IConfiguration m_config;
  private final ServiceEnvironment m_serviceEnvironment;
  private final RestoreServiceInstalls m_serviceInstalls;
  private final NodeInfoService m_nodeInfoService;
  private final ServicePortsService m_servicePortsService;
  private final TimeoutService m_timeoutService;

  /**
   * Prefix for the mock file name; createTempFile adds a unique part and the .tmp suffix.
   */
  private static final String MOCK_BACKUP_NAME_BASE = "mock_backup";
  private static Logger s_logger = LoggerFactory.getLogger(ValidateBackupPathAccessJob.class);
  /**
   * Tracks where the mock file currently is, so cleanup deletes only a file this job created; null
   * means there is nothing to remove.
   */
  private Path m_fileToDelete = null;
  /**
   * Services enabled by the current run; enableBackupRestore fills it and the finally block in run
   * reads it to decide whether to disable anything.
   */
  private TopologyDeployment m_servicesToEnable;
  private NodeIdentifier m_thisNodeId;

  @Autowired
  public ValidateBackupPathAccessJob(final JobStepRunner stepRunner,
                              final IConfiguration config,
                              final ServiceEnvironment serviceEnv,
                              final RestoreServiceInstalls serviceInstalls,
                              final NodeInfoService nodeInfoService,
                              final ServicePortsService servicePortsService,
                              final TimeoutService timeoutService) {
    super(stepRunner);
    m_stepRunner = stepRunner;
    m_config = config;
    m_serviceEnvironment = serviceEnv;
    m_serviceInstalls = serviceInstalls;
    m_nodeInfoService = nodeInfoService;
    m_servicePortsService = servicePortsService;
    m_timeoutService = timeoutService;
    // The node id is read once from the environment manifest and used both to enable the service
    // and to reach it.
    m_thisNodeId = new NodeIdentifier(m_serviceEnvironment.getEnvironmentManifest().getNodeId());
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // A fresh, empty deployment for each run, so the finally block disables services only if this
    // run's EnableServices step added them.
    m_servicesToEnable = new TopologyDeployment();

    try {
      // The first step's supplier returns the moved file's path, which the third step sends to the
      // service.
      Path outputPath =
          (Path)m_stepRunner.runStep(
              jobInfo,
              ValidateBackupPathAccessSteps.ValidateControllerAccess,
              Collections.emptyList(),
              (ISupplierThatThrows) this::createMockBackupAndValidateControllerStillHasAccess);

      m_stepRunner.runStep(
          jobInfo,
          ValidateBackupPathAccessSteps.EnableServices,
          Collections.emptyList(),
          (IRunnableThatThrows) this::enableBackupRestore);

      m_stepRunner.runStep(
          jobInfo,
          ValidateBackupPathAccessSteps.ValidateBackupRestoreAccess,
          Collections.emptyList(),
          (IRunnableThatThrows) () -> validateAccessToFileInBackupRestore(outputPath));
    }
    finally {
      // Cleanup runs whether or not a step failed, and before any services are disabled.
      cleanupMockFileSafe();

      // If the job failed before EnableServices, the deployment is still empty and the
      // DisableServices step is skipped.
      if (!m_servicesToEnable.isEmpty()) {
        m_stepRunner.runStep(
            jobInfo,
            ValidateBackupPathAccessSteps.DisableServices,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> m_serviceInstalls.disableServices(m_servicesToEnable));
      }
    }
  }

  private Path createMockBackupAndValidateControllerStillHasAccess() throws Exception {
    // Names the account the controller runs as, for the error message only: a fixed Windows
    // service account, or the configured unprivileged user on other platforms.
    String controllerRunAsUser = Platform.isWindows()
        ? "NT AUTHORITY\\NetworkService"
        : m_config.getProperty("service.linux.unprivileged_user");

    String noControllerAccessExceptionMessageFmt = "Unable to read mock backup file %s " +
        "after inheriting parent file permissions. Make sure %s has read, write and execute " +
        "permissions on the parent directory.";

    Path mockBackup = createFileInStagingDir();
    s_logger.info("Created mock backup {}", mockBackup);

    // Assign delete here so we don't accidentally delete mock files not created by us
    m_fileToDelete = mockBackup;

    // Builds the target path from the basefilepath.backuprestore setting and the mock file's
    // generated name.
    Path outputPath =
        BackupRestoreConfigurationUtils.validateFixedFile(
            m_config,
            "basefilepath.backuprestore",
            mockBackup.getFileName().toString(), true);

    try {
      s_logger.info("Moving mock backup to configured backuprestore filepath {}", outputPath);
      FileUtils.moveFile(mockBackup.toFile(), outputPath.toFile());

      // The mock backup now lives at the output path, so clean up that file instead
      m_fileToDelete = outputPath;

      RestoreJob.ensureBackupRestoreServiceHasAccessToBackup(outputPath);

      // If the controller can no longer see the file after the move, FileNotFoundException is
      // thrown and turned below into the permissions message.
      if (!outputPath.toFile().exists()) {
        throw new FileNotFoundException(outputPath.toString());
      }
    }
    catch (IOException e) {
      throw new RuntimeException(String.format(
          noControllerAccessExceptionMessageFmt,
          outputPath.toString(),
          controllerRunAsUser),
          e);
    }

    return outputPath;
  }

  private Path createFileInStagingDir() throws Exception {
    // Creates the staging directory if needed, then an empty, uniquely named file inside it.
    return Files.createTempFile(createAndGetStagingDirectory(), MOCK_BACKUP_NAME_BASE, ".tmp");
  }

  private Path createAndGetStagingDirectory() throws Exception {
    Path stagingDir = getStagingDirectory();
    // createDirectories does nothing when the directory already exists, so repeated runs reuse it.
    Files.createDirectories(stagingDir);
    return stagingDir;
  }

  private Path getStagingDirectory() {
    // The staging directory is backup_staging under the service data directory.
    return m_serviceEnvironment
      .getDataDir()
      .resolve("backup_staging");
  }

  private void enableBackupRestore() throws Exception {
    // The service is recorded in m_servicesToEnable before enabling is attempted. If enabling then
    // fails, the deployment is already non-empty and the finally block in run still disables it.
    m_servicesToEnable.addServiceOnNodes(
        Collections.singleton(m_thisNodeId.getId()),
        ServiceConfiguration.BACKUPRESTORE.getServiceName(),
        0,
        m_serviceEnvironment.getVersion());
    m_serviceInstalls.enableMaintenanceServices(m_servicesToEnable);
  }

  private void cleanupMockFileSafe() {
    if (m_fileToDelete != null) {
      try {
        s_logger.info("Attempting to clean up mock backup file {}", m_fileToDelete);
        Files.deleteIfExists(m_fileToDelete);
      } catch (Exception e) {
        s_logger.warn("Failed to clean up {}. Ignoring exception and completing job. {}", m_fileToDelete, e);
      }
    }
  }

  public void validateAccessToFileInBackupRestore(Path outputPath)
    throws Exception {

    s_logger.info("Sending validation request to the backuprestore service.");
    // The request goes to this node's own address and to the backup-restore port looked up for
    // this node.
    String address = m_nodeInfoService.getNodeInfo(m_thisNodeId).get().getAddress();
    int brPort = BackupRestoreHelper.getBackupRestorePort(m_servicePortsService, m_thisNodeId);
    // try-with-resources closes the transport whether the validation call succeeds or throws.
    try (TTransport transport =
             BackupRestoreHelper.getBackupRestoreClientTransport(address, brPort, m_config)) {
      BackupRestore.Client backupRestoreClient =
          new BackupRestore.Client(new TBinaryProtocol(transport));

      // This should not result in exceptions unless there's an access issue.
      backupRestoreClient.validateBackupFileAccess(outputPath.toString());
    } 
  }

  @Override
  public String getType() {
    return JobDefinitions.ValidateBackupPathAccessJob.toString();
  }

  public String serializeInput(List<Object> args) throws Exception {
    // This job takes no input, so its serialized form is an empty string.
    return "";
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
    // Counts every step in the enum, including DisableServices, even on runs where that step is
    // skipped.
    return ValidateBackupPathAccessSteps.values().length;
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    // Uses the restart-server timeout whatever the serialized arguments hold.
    return m_timeoutService.getRestartServerTimeout();
  }
}
