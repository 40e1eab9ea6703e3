/*
 * Single-step enum whose UpgradeDatabase constant returns the job.upgrade.upgrading_database key,
 * and that key with an .error suffix, through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum UpgradeRepositorySteps implements IJobStep {
  UpgradeDatabase("job.upgrade.upgrading_database", "job.upgrade.upgrading_database.error");

  private String m_messageKey;
  private String m_errorKey;

  private UpgradeRepositorySteps(String key, String errorKey) {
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
