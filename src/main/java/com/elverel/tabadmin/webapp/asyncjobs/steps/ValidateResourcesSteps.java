/*
 * Defines a two-step resource validation job. Both constants use shared job.step keys, which the
 * constructor stores and messageKey and errorKey return unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ValidateResourcesSteps implements IJobStep {
  EnsureNeededServices("job.step.start_validate_resources_service", "job.step.start_validate_resources_service.error"),
  ValidateResources("job.step.validate_resources", "job.step.validate_resources.error");

  private String m_messageKey;
  private String m_errorKey;

  private ValidateResourcesSteps(String key, String errorKey) {
    m_messageKey = key;
    m_errorKey = errorKey;
  }

  @Override
  public String messageKey() { return m_messageKey; }

  @Override
  public String errorKey() { return m_errorKey; }

}
