/*
 * Names the eleven steps of the server initialization job. They run from control service and
 * preflight checks, through removing services, configuration, identity matching strategy and the
 * pending-change check, to topology setup, the maintenance app, enabling services and finalizing
 * topology before post-initialize. Each constant holds a message key and its ".error" variant,
 * stored by the private constructor and returned by the two accessors.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum InitializeServerSteps implements IJobStep {
  // Messages for the initialize server job steps.
  CheckControlServices("job.initialize_server.step.check_control_services",
                           "job.initialize_server.step.check_control_services.error"),
  PreflightChecks("job.initialize_server.step.preflight_checks",
                           "job.initialize_server.step.preflight_checks.error"),
  RemoveServices("job.initialize_server.step.remove_services",
                             "job.initialize_server.step.remove_services.error"),
  UpdateConfiguration("job.initialize_server.step.update_configuration",
                                  "job.initialize_server.step.update_configuration.error"),
  SetNewIdentityMatchingStrategy("job.initialize_server.step.set_new_identity_matching_strategy",
                                  "job.initialize_server.step.set_new_identity_matching_strategy.error"),
  /**
   * Uses the same keys as InitializePreTsmServerSteps.VerifyNoPendingChanges.
   */
  VerifyNoPendingChanges("job.initialize_server.step.verify_no_pending_changes",
                                 "job.initialize_server.step.verify_no_pending_changes.error"),
  InitializeTopology("job.initialize_server.step.initialize_topology",
                                 "job.initialize_server.step.initialize_topology.error"),
  /**
   * Its keys have no job prefix, "job.step.wait_for_maintenance_app", and name waiting rather than
   * enabling.
   */
  EnableMaintenanceApp("job.step.wait_for_maintenance_app",
                                    "job.step.wait_for_maintenance_app.error"),
  EnableNeededServices("job.initialize_server.step.enable_needed_services",
                            "job.initialize_server.step.enable_needed_services.error"),
  FinalizeTopology("job.initialize_server.step.finalize_topology",
                         "job.initialize_server.step.finalize_topology.error"),
  /**
   * Shares its keys with InitializePreTsmServerSteps.PostInitialize.
   */
  PostInitialize("job.initialize_server.step.post_initialize",
                                "job.initialize_server.step.post_initialize.error");

  /**
   * Assigned only in the constructor, so each constant's keys are constant.
   */
  private String m_messageKey;
  private String m_errorKey;
  
  private InitializeServerSteps(final String messageKey, final String errorKey) {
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
