/*
 * Lists the six steps of the search server configuration job: starting and stopping backup-restore
 * services, and resetting, starting, configuring and stopping the search server. Every constant
 * carries a message key and an error key under the job.configure_searchserver prefix, returned by
 * the IJobStep accessors.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * Constant ordinals follow this declaration order, which is also the order that values() and any
 * EnumSet of these constants iterate in.
 */
public enum ConfigureSearchServerSteps implements IJobStep {
  StartBackupRestoreServices(
      "job.configure_searchserver.step.start_backuprestore",
      "job.configure_searchserver.step.start_backuprestore.error"
),
  ResetSearchServer(
      "job.configure_searchserver.step.reset_searchserver",
      "job.configure_searchserver.step.reset_searchserver.error"
),
  StartSearchServer(
      "job.configure_searchserver.step.start_searchserver",
      "job.configure_searchserver.step.start_searchserver.error"
),
  ConfigureSearchServer(
      "job.configure_searchserver.step.configure_searchserver",
      "job.configure_searchserver.step.configure_searchserver.error"
      ),
  StopBackupRestoreServices(
  "job.configure_searchserver.step.stop_backuprestore",
     "job.configure_searchserver.step.stop_backuprestore.error"
),
  StopSearchServer(
      "job.configure_searchserver.step.stop_searchserver",
      "job.configure_searchserver.step.stop_searchserver.error"
);

  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() {
    return m_errorKey;
  }

  private ConfigureSearchServerSteps(String messageKey, String errorKey) {
    this.m_messageKey = messageKey;
    this.m_errorKey = errorKey;
  }

  private String m_messageKey;
  private String m_errorKey;
}
