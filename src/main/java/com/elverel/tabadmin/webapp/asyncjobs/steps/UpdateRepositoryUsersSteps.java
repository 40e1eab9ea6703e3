/*
 * Lists the steps of a repository users update job with their keys, and makes UpdateConfiguration
 * the only member of DISABLE_ONLY_STEPS. Three constants use shared job.step keys, which
 * UpgradeRepositoryRunnerSteps also uses for its trust steps.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

import java.util.EnumSet;

public enum UpdateRepositoryUsersSteps implements IJobStep {
  ReadConfiguration("job.update_repository_users.step.read_configuration", "job.update_repository_users.step.read_configuration.error"),
  UpdateConfiguration("job.step.update_pending", "job.step.update_pending.error"),

  StartLocalTrust("job.step.start_local_trust", "job.step.start_local_trust.error"),
  UpdateRoles("job.update_repository_users.step.update_roles", "job.update_repository_users.step.update_roles.error"),
  EndLocalTrust("job.step.end_local_trust", "job.step.end_local_trust.error");

  private String m_messageKey;
  private String m_errorKey;

  UpdateRepositoryUsersSteps(String key, String errorKey) {
    m_messageKey = key;
    m_errorKey = errorKey;
  }

  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() { return m_errorKey; }

  /**
   * Although declared after the methods, this static field initializes only after all constants
   * exist, so EnumSet.of sees UpdateConfiguration.
   */
  public static final EnumSet<UpdateRepositoryUsersSteps> DISABLE_ONLY_STEPS =
      EnumSet.of(UpdateConfiguration);
}
