/*
 * Finishes a snapshot backup by opening a BackupRestorePgsqlInteractions session, which starts
 * services and connects a BackupRestore client. With that client it runs two steps in order: untag
 * the repository backup directory in external storage, then resume extract reaping. The job takes
 * no arguments, and its timeout comes from TimeoutService. The step total combines this job's own
 * steps with those of the interactions session, which shares the same step runner and jobInfo.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestorePgsqlInteractionsSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.CompleteSnapshotBackupSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.BackupRestorePgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.List;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CompleteSnapshotBackupJob extends JobType implements ISnapshotBackupJob {

  private static Logger s_logger = LoggerFactory.getLogger(CompleteSnapshotBackupJob.class);

  private final IConfiguration m_springEnvironment;
  private final PostgresTopologyHelper m_pghelper;
  private final TimeoutService m_timeoutService;
  private final TopologyStore m_topologyStore;
  private final ServerNodeStore m_serverNodeStore;
  private final ServicePortsService m_servicePortsService;
  private final NodeInfoService m_nodeInfoService;
  private final ServiceStatusWatcher m_serviceStatusWatcher;
  private final TopologyService m_topologyService;
  private final ExternalStorageConfiguration m_externalStorageConfiguration;

  public CompleteSnapshotBackupJob(JobStepRunner stepRunner, TimeoutService timeoutService, IConfiguration springEnvironment, PostgresTopologyHelper postgresHelper, TopologyStore topologyStore, ServerNodeStore serverNodeStore, ServicePortsService servicePortsService, NodeInfoService nodeInfoService, ServiceStatusWatcher serviceStatusWatcher, TopologyService topologyService, ExternalStorageConfiguration externalStorageConfiguration) {
    super(stepRunner);
    m_timeoutService = timeoutService;
    m_springEnvironment = springEnvironment;
    m_pghelper = postgresHelper;
    m_topologyStore = topologyStore;
    m_serverNodeStore = serverNodeStore;
    m_servicePortsService = servicePortsService;
    m_nodeInfoService = nodeInfoService;
    m_serviceStatusWatcher = serviceStatusWatcher;
    m_topologyService = topologyService;
    m_externalStorageConfiguration = externalStorageConfiguration;
  }

  @Override
  public String getType() {
    return JobDefinitions.CompleteSnapshotBackupJob.toString();
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // try-with-resources closes the session whether both steps complete or one of them throws, so
    // the connection and started services are handed back in either case.
    try (BackupRestorePgsqlInteractions interactions = getBackupRestoreInteractions(jobInfo, m_stepRunner)) {
      // Both steps below use this one client, so the connection must succeed before either step
      // runs.
      BackupRestore.Client backupRestoreClient = interactions.startServicesAndConnect();

      // Untagging runs before reaping is resumed, following the order of the two runStep calls.
      m_stepRunner.runStep(jobInfo, CompleteSnapshotBackupSteps.DeleteRepositoryBackup, ImmutableList.of(), () -> {
        deleteRepositoryBackup(backupRestoreClient);
      });

      // Resuming reaping is the final action while the session is still open.
      m_stepRunner.runStep(jobInfo, CompleteSnapshotBackupSteps.ResumeReaping, ImmutableList.of(), () -> {
        resumeReaping(backupRestoreClient);
      });
    }

  }

  /**
   * The job has no parameters, so any given args are ignored and an empty string is stored.
   */
  public String serializeInput(List<Object> args) throws Exception {
    return "";
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // The BackupRestorePgsqlInteractionsSteps count is included because the session built in
    // getBackupRestoreInteractions receives m_stepRunner and jobInfo. For example, two own steps
    // plus N session steps gives 2 + N.
    int steps = CompleteSnapshotBackupSteps.values().length;
    steps += BackupRestorePgsqlInteractionsSteps.values().length;
    return steps;
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    // Unlike a fixed constant, the limit is looked up from TimeoutService on each call and does
    // not depend on the arguments.
    return m_timeoutService.getCompleteSnapshotBackupTimeout();
  }

  private void resumeReaping(BackupRestore.Client backupRestoreClient) throws Exception {
    // Reaping is resumed by calling preventGlobalReapExtracts with 0L. A false result is turned
    // into a RuntimeException, so the step fails rather than logging success.
    boolean success = backupRestoreClient.preventGlobalReapExtracts(0L);
    if (!success) {
      throw new RuntimeException("Failed to resume reaping.");
    }
    s_logger.debug("Resumed tableau data reaping.");
  }

  @VisibleForTesting
  protected BackupRestorePgsqlInteractions getBackupRestoreInteractions(AsyncJobType jobInfo, JobStepRunner stepRunner) {
    return new BackupRestorePgsqlInteractions(jobInfo, stepRunner, m_pghelper, m_topologyStore, m_serverNodeStore, m_servicePortsService, m_nodeInfoService, m_topologyService, m_serviceStatusWatcher, m_springEnvironment);
  }

  private void deleteRepositoryBackup(BackupRestore.Client backupRestoreClient) throws TException {
    // The directory that gets untagged is derived from the configured external storage file system
    // directory by getRepositoryBackupDir. The call may throw TException, which fails the step.
    backupRestoreClient.untagExternalRepositoryAndStorage(getRepositoryBackupDir(m_externalStorageConfiguration.getFileSystemDir()));
  }

}
