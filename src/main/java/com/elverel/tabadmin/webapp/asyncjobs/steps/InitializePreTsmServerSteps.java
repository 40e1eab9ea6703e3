/*
 * Names the five steps of the pre-TSM server initialization job, from verifying no pending changes
 * to post-initialize. Each constant stores a message key and the same key plus ".error", and
 * messageKey() and errorKey() return them.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum InitializePreTsmServerSteps implements IJobStep {
  // Messages for the initialize server job steps.
  VerifyNoPendingChanges("job.initialize_server.step.verify_no_pending_changes",
                         "job.initialize_server.step.verify_no_pending_changes.error"),
  /**
   * The cluster, port-override and remaining-service steps sit between the pending-change check
   * and PostInitialize in declaration order.
   */
  InitializePreTsmCluster("job.initialize_server.step.initialize_pre_tsm_cluster",
                          "job.initialize_server.step.initialize_pre_tsm_cluster.error"),
  SetWorkerPortOverrides("job.initialize_server.step.set_worker_port_overrides",
                         "job.initialize_server.step.set_worker_port_overrides.error"),
  InstallRemainingServices("job.initialize_server.step.install_remaining_services",
                           "job.initialize_server.step.install_remaining_services.error"),
  /**
   * Same key strings as InitializeServerSteps.PostInitialize, as VerifyNoPendingChanges also
   * shares its keys, so editing that text affects both enums.
   */
  PostInitialize("job.initialize_server.step.post_initialize",
                 "job.initialize_server.step.post_initialize.error");

  private String m_messageKey;
  private String m_errorKey;
  
  private InitializePreTsmServerSteps(final String messageKey, final String errorKey) {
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
