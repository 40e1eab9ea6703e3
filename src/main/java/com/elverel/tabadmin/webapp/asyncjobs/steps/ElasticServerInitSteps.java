/*
 * Lists the four steps of the elastic server initialization job, each carrying a message key and
 * an error key under the initialize_elastic_server_job prefix. The private constructor stores the
 * pair, and the two IJobStep accessors return it as is. The constants are declared in the order
 * enable, connect, trigger, disable, and values() and ordinal() follow that order.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ElasticServerInitSteps implements IJobStep {
  // Messages for the elastic server initialization job steps.
  EnableNeededServices("job.initialize_elastic_server_job.step.enable_needed_services",
          "job.initialize_elastic_server_job.step.enable_needed_services.error"),
  ConnectToBackupRestoreService("job.initialize_elastic_server_job.step.connect_to_backup_restore_service",
          "job.initialize_elastic_server_job.step.connect_to_backup_restore_service.error"),
  TriggerElasticServerInitialize("job.initialize_elastic_server_job.step.trigger_elastic_server_initialize",
          "job.initialize_elastic_server_job.step.trigger_elastic_server_initialize.error"),
  DisableServices("job.initialize_elastic_server_job.step.disable_services",
          "job.initialize_elastic_server_job.step.disable_services.error");

  /**
   * Set once per constant by the constructor; no shown code reassigns them.
   */
  private String m_messageKey;
  private String m_errorKey;
  
  private ElasticServerInitSteps(final String messageKey, final String errorKey) {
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
