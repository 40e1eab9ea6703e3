/*
 * Names the two steps of the disable-JMX job and gives each a message key and an error key. The
 * private constructor stores the pair, and messageKey() and errorKey() return it unchanged. Each
 * error key is its message key followed by ".error".
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum DisableJmxSteps implements IJobStep {
  // Messages for the disable-JMX job steps.
  UpdateConfiguration("job.disable_jmx_job.step.configure",
      "job.disable_jmx_job.step.configure.error"),
  ReconfigureServices("job.disable_jmx_job.step.reconfigure_services",
      "job.disable_jmx_job.step.reconfigure_services.error");

  /**
   * Assigned only in the constructor and never written again here, so each constant always reports
   * the same keys.
   */
  private String m_messageKey;
  private String m_errorKey;

  private DisableJmxSteps(String messageKey, String errorKey) {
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
