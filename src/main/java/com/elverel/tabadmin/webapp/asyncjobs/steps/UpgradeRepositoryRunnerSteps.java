/*
 * Defines five steps of a repository upgrade runner with their message and error keys. It mixes
 * shared job.step trust keys with keys from the initialize_database and upgrade_database families,
 * each returned through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum UpgradeRepositoryRunnerSteps implements IJobStep {

  /**
   * StartLocalTrust and EndLocalTrust use the same keys as the like-named constants in
   * UpdateRepositoryUsersSteps, so both jobs report these steps identically.
   */
  StartLocalTrust("job.step.start_local_trust", "job.step.start_local_trust.error"),
  EndLocalTrust("job.step.end_local_trust", "job.step.end_local_trust.error"),
  CreateRolesAndDatabases("job.initialize_database.step.create_roles_and_databases", "job.initialize_database.step.create_roles_and_databases.error"),
  RunMigrations("job.upgrade_database.step.run_migrations", "job.upgrade_database.step.run_migrations.error"),
  InitializeNextActiveRepository("job.upgrade_database.step.set_next_active_repository", "job.upgrade_database.step.set_next_active_repository.error");

  private String m_messageKey;
  private String m_errorKey;

  private UpgradeRepositoryRunnerSteps(String key, String errorKey) {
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
