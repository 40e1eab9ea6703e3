/*
 * Names the eight steps of the database initialization job. A temporary database is initialized
 * and started, roles, databases, migrations and default project localization run against it, then
 * it is stopped, made the default, and the next active repository is initialized. Each constant
 * pairs a message key with its ".error" variant, and the accessors return the constructor's
 * values.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum InitializeDatabaseSteps implements IJobStep {
  // Messages for the initialize database job steps.
  InitializeTemporaryDatabase("job.initialize_database.step.initialize_temporary_database",
                              "job.initialize_database.step.initialize_temporary_database.error"),
  /**
   * Start and stop of the temporary database bracket the role, migration and localization steps in
   * declaration order.
   */
  StartTemporaryDatabase("job.initialize_database.step.start_temporary_database",
                         "job.initialize_database.step.start_temporary_database.error"),
  CreateRolesAndDatabases("job.initialize_database.step.create_roles_and_databases",
                          "job.initialize_database.step.create_roles_and_databases.error"),
  RunMigrations("job.initialize_database.step.run_migrations",
                "job.initialize_database.step.run_migrations.error"),
  LocalizeDefaultProjects("job.initialize_database.step.localize_default_projects",
                          "job.initialize_database.step.localize_default_projects.error"),
  StopTemporaryDatabase("job.initialize_database.step.stop_temporary_database",
                        "job.initialize_database.step.stop_temporary_database.error"),
  /**
   * Declared after StopTemporaryDatabase, so in values() order the database is stopped before
   * being made default.
   */
  MakeTemporaryDatabaseDefault("job.initialize_database.step.make_temporary_database_default",
                               "job.initialize_database.step.make_temporary_database_default.error"),
  /**
   * This step alone uses the job.initialize_server.step prefix rather than
   * job.initialize_database.step.
   */
  InitializeNextActiveRepository("job.initialize_server.step.initialize_next_active_repository",
      "job.initialize_server.step.initialize_next_active_repository.error");

  /**
   * Set only by the constructor; the keys are fixed per constant.
   */
  private String m_messageKey;
  private String m_errorKey;

  private InitializeDatabaseSteps(String messageKey, String errorKey) {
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
