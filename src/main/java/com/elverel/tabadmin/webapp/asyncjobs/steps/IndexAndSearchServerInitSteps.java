/*
 * Lists the four steps of the index-and-search server initialization job: enable needed services,
 * connect to the backup/restore service, trigger initialization, and disable services. Each
 * carries a message key and a ".error" key under initialize_index_and_search_server_job. The
 * accessors return the pair stored by the private constructor.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum IndexAndSearchServerInitSteps implements IJobStep {
  /**
   * The constants mirror ElasticServerInitSteps one for one and in the same order; only the key
   * prefix and the trigger constant's name differ.
   */
  EnableNeededServices("job.initialize_index_and_search_server_job.step.enable_needed_services",
          "job.initialize_index_and_search_server_job.step.enable_needed_services.error"),
  ConnectToBackupRestoreService("job.initialize_index_and_search_server_job.step.connect_to_backup_restore_service",
          "job.initialize_index_and_search_server_job.step.connect_to_backup_restore_service.error"),
  TriggerIndexAndSearchServerInitialize("job.initialize_index_and_search_server_job.step.trigger_index_and_search_server_initialize",
          "job.initialize_index_and_search_server_job.step.trigger_index_and_search_server_initialize.error"),
  DisableServices("job.initialize_index_and_search_server_job.step.disable_services",
          "job.initialize_index_and_search_server_job.step.disable_services.error");

  /**
   * Assigned once by the constructor; no shown code changes them.
   */
  private String m_messageKey;
  private String m_errorKey;
  
  private IndexAndSearchServerInitSteps(final String messageKey, final String errorKey) {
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
