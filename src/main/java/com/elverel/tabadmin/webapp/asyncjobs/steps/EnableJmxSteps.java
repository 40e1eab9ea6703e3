/*
 * Names the two steps of the enable-JMX job, configure and reconfigure services, each with a
 * message key and a matching ".error" key under enable_jmx_job. The accessors return the
 * constructor's arguments unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum EnableJmxSteps implements IJobStep {
  // Messages for the enable-JMX job steps.
  UpdateConfiguration("job.enable_jmx_job.step.configure", "job.enable_jmx_job.step.configure.error"),
  ReconfigureServices("job.enable_jmx_job.step.reconfigure_services",
                   "job.enable_jmx_job.step.reconfigure_services.error");

  private String m_messageKey;
  private String m_errorKey;

  private EnableJmxSteps(String messageKey, String errorKey) {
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
