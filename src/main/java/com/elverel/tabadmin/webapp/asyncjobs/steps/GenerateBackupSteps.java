/*
 * Names the sixteen steps of the backup job. They run from enabling services and bringing up the
 * Postgres master, through disk space checks, backing up configuration, asset keys, the data
 * engine and Postgres, to tagging snapshots and assembling the archive. The last steps return the
 * Postgres master to its starting state and disable services. Each constant pairs a message key
 * under job.backup.step with the same key plus ".error". The constructor stores both, and
 * messageKey() and errorKey() return them.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum GenerateBackupSteps implements IJobStep {
  // Messages for the backup job steps.
  EnableServices("job.backup.step.install_services",
                   "job.backup.step.install_services.error"),
  /**
   * The key is enable_postgres_master without the constant's "IfNecessary" suffix.
   */
  EnablePostgresMasterIfNecessary("job.backup.step.enable_postgres_master",
                                  "job.backup.step.enable_postgres_master.error"),
  WaitForPostgresMasterToBeRunning("job.backup.step.wait_for_postgres_master",
                                 "job.backup.step.wait_for_postgres_master.error"),
  EstimateRequiredSpace("job.backup.step.estimate_required_space",
                        "job.backup.step.estimate_required_space.error"),
  GatherDiskSpaceInfo("job.backup.step.gather_disk_space",
                         "job.backup.step.gather_disk_space.error"),
  AnalyzeDiskSpaceInfo("job.backup.step.analyze_disk_space",
                          "job.backup.step.analyze_disk_space.error"),
  CheckForSufficientDiskSpace("job.backup.step.check_disk_space",
                              "job.backup.step.check_disk_space.error"),
  BackupConfiguration("job.backup.step.configuration",
                           "job.backup.step.configuration.error"),
  BackupAssetKeys("job.backup.step.assetkeys",
                           "job.backup.step.assetkeys.error"),
  /**
   * BackupDataEngine reports under the "objects" key, not a data-engine key.
   */
  BackupDataEngine("job.backup.step.objects",
                           "job.backup.step.objects.error"),
  BackupPostgres("job.backup.step.postgres",
                           "job.backup.step.postgres.error"),
  TagSnapshots("job.backup.step.tag_snapshots",
               "job.backup.step.tag_snapshots.error"),
  AssembleArchiveFile("job.backup.step.assemble_archive",
                          "job.backup.step.assemble_archive.error"),
  ReturnPostgresMasterToInitialState("job.backup.step.return_postgres_master_to_initial_state",
                                 "job.backup.step.return_postgres_master_to_initial_state.error"),
  /**
   * The key names stopping the master, "wait_for_postgres_master_to_stop_if_necessary", while the
   * constant names returning it to its initial state; lookups use the key as written.
   */
  WaitForPostgresMasterToReturnToInitialState("job.backup.step.wait_for_postgres_master_to_stop_if_necessary",
                                 "job.backup.step.wait_for_postgres_master_to_stop_if_necessary.error"),
  /**
   * Its keys use "uninstall_services", paired with EnableServices' "install_services" keys.
   */
  DisableServices("job.backup.step.uninstall_services",
                 "job.backup.step.uninstall_services.error"); 
  
  /**
   * Assigned only by the constructor; each constant's keys never change after class
   * initialization.
   */
  private String m_messageKey;
  private String m_errorKey;
  
  private GenerateBackupSteps(final String messageKey, final String errorKey) {
    m_messageKey = messageKey;
    m_errorKey = errorKey;
  }
  
  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() {
    return m_errorKey;
  }
}
