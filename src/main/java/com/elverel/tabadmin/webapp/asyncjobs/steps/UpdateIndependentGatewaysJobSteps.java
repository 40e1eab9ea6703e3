/*
 * Enumerates the steps of an independent gateways update job: three forward steps and a start and
 * finish rollback pair. Each constant holds the message and error keys its constructor receives
 * and returns them through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum UpdateIndependentGatewaysJobSteps implements IJobStep {
  VerifyNoPendingChanges("job.updateindependentgateways.step.verify_no_pending_changes", "job.updateindependentgateways.step.verify_no_pending_changes.error"),
  UpdateGateways("job.updateindependentgateways.step.update_gateways", "job.updateindependentgateways.step.update_gateways.error"),
  ApplyChanges("job.updateindependentgateways.step.apply_changes", "job.updateindependentgateways.step.apply_changes.error"),
  /**
   * No EnumSet groups this rollback pair, so code that needs it names the constants directly.
   * Declaration order puts StartRollback before FinishRollback.
   */
  StartRollback("job.updateindependentgateways.step.start_rollback", "job.updateindependentgateways.step.start_rollback.error"),
  FinishRollback("job.updateindependentgateways.step.finish_rollback", "job.updateindependentgateways.step.finish_rollback.error");

  private String m_messageKey;
  private String m_errorKey;

  UpdateIndependentGatewaysJobSteps(final String key, String errorKey) {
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
