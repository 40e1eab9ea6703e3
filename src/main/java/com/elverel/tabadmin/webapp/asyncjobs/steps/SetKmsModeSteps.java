/*
 * Defines one step, named for setting KMS data in the pending configuration, and returns its
 * message and error keys through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum SetKmsModeSteps implements IJobStep {
  SetKmsDataInPendingConfig("job.set_kms_mode_job.step.set_kms_data_in_pending_config", "job.set_kms_mode_job.step.set_kms_data_in_pending_config.error"),
  ;

  /**
   * Stores the two keys unchecked; the constant list above is the only caller.
   */
  private SetKmsModeSteps(String messageKey, String errorKey) {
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

  private String m_messageKey;
  private String m_errorKey;
}
