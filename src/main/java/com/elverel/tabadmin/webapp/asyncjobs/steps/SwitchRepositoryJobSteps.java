/*
 * Lists the steps of a repository switch job: five forward steps followed by two rollback steps,
 * with ROLLBACK_STEPS marking the rollback pair. Each constant returns the message and error keys
 * given to its constructor.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

import java.util.EnumSet;

public enum SwitchRepositoryJobSteps implements IJobStep {
  VerifyNoPendingChanges("job.switchrepositories.step.verify_no_pending_changes", "job.switchrepositories.step.verify_no_pending_changes.error"),
  BackupExistingRepository("job.switchrepositories.step.backup_existing_repository", "job.switchrepositories.step.backup_existing_repository.error"),
  ConfigureNewRepository("job.switchrepositories.step.configure_new_repository", "job.switchrepositories.step.configure_new_repository.error"),
  ApplyChanges("job.switchrepositories.step.apply_changes", "job.switchrepositories.step.apply_changes.error"),
  RestoreNewRepository("job.switchrepositories.step.restore_new_repository", "job.switchrepositories.step.restore_new_repository.error"),

  /**
   * A constant declared from here on joins ROLLBACK_STEPS only if it is also added to that
   * EnumSet.of call; declaring it is not enough.
   */
  RollbackChanges("job.switchrepositories.step.rollback_changes", "job.switchrepositories.step.rollback_changes.error"),
  RestorePreviousRepository("job.switchrepositories.step.restore_previous_repository", "job.switchrepositories.step.restore_previous_repository.error");

  /**
   * Iterates in declaration order: RollbackChanges, then RestorePreviousRepository.
   */
  public static EnumSet<SwitchRepositoryJobSteps> ROLLBACK_STEPS = EnumSet.of(RollbackChanges, RestorePreviousRepository);

  private String m_messageKey;
  private String m_errorKey;

  SwitchRepositoryJobSteps(final String key, String errorKey) {
    m_messageKey = key;
    m_errorKey = errorKey;
  }

  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() { return m_errorKey; }
}
