/*
 * Names the two steps of the metadata services status job: ensure required services, then get
 * status. Each constant has a message key and its ".error" key, returned unchanged by messageKey()
 * and errorKey().
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum MetadataServicesGetStatusJobSteps implements IJobStep {
  // Messages for the metadata services get status job steps.
  EnsureRequiredServicesAreRunning("job.metadata_services.step.ensure_required_services",
      "job.metadata_services.step.ensure_required_services.error"),
  /**
   * EnsureRequiredServicesAreRunning above reuses the keys of the enable and disable enums;
   * GetStatus's keys appear only here.
   */
  GetStatus("job.metadata_services.step.get_status",
      "job.metadata_services.step.get_status.error");

  private String m_messageKey;
  private String m_errorKey;

  private MetadataServicesGetStatusJobSteps(String messageKey, String errorKey) {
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
