/*
 * Names the steps of the enable-standalone-gateway job: four forward steps followed by start and
 * finish rollback. Each constant pairs a message key with the same key plus ".error". The private
 * constructor stores both, and messageKey() and errorKey() return them.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum EnableStandaloneGatewayJobSteps implements IJobStep {
  VerifyNoPendingChanges("job.enablestandalonegateway.step.verify_no_pending_changes",
      "job.enablestandalonegateway.step.verify_no_pending_changes.error"),
  AddStandaloneGateway("job.enablestandalonegateway.step.add_standalone_gateway",
      "job.enablestandalonegateway.step.add_standalone_gateway.error"),
  /**
   * The key ends in configure_for_standalone_gateway rather than matching the constant name, so
   * keys cannot be derived from constant names.
   */
  ConfigureStandaloneGateway("job.enablestandalonegateway.step.configure_for_standalone_gateway",
      "job.enablestandalonegateway.step.configure_for_standalone_gateway.error"),
  ApplyPendingChanges("job.enablestandalonegateway.step.apply_changes",
      "job.enablestandalonegateway.step.apply_changes.error"),
  /**
   * Rollback steps are declared after the forward steps, which sets their place in values() and
   * ordinal().
   */
  StartRollback("job.enablestandalonegateway.step.start_rollback",
      "job.enablestandalonegateway.step.start_rollback.error"),
  FinishRollback("job.enablestandalonegateway.step.finish_rollback",
      "job.enablestandalonegateway.step.finish_rollback.error");

  private String m_messageKey;
  private String m_errorKey;

  private EnableStandaloneGatewayJobSteps(String messageKey, String errorKey) {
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
