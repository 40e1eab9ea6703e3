package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 *
 * Steps for verifying that the backup archive location is accessible
 * from the controller and from the backuprestore service
 *
 */
public enum ValidateBackupPathAccessSteps implements IJobStep {
  //Verify access from controller to this system's archive location before triggering anything
  ValidateControllerAccess("job.validate_backup_access.step.validate_controller_access","job.validate_backup_access.validate_controller_access.step.error"),

  // Enable the services needed for the backup-specific access check
  EnableServices("job.backup.step.install_services","job.backup.step.install_services.error"),

  //Verify access from backup-specific services to the archive location
  ValidateBackupRestoreAccess("job.validate_backup_access.step.validate_backuprestore_access","job.validate_backup_access.validate_backuprestore_access.step.error"),

  //Toggle service settings back how they were beforehand
  DisableServices("job.backup.step.uninstall_services","job.backup.step.uninstall_services.error");

  /**
   * Error keys here place "step.error" after the step name, unlike the ".error" suffix used by
   * most other step enums.
   */
  private String m_messageKey;
  private String m_errorKey;

  private ValidateBackupPathAccessSteps(String key, String errorKey) {
    m_messageKey = key;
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
