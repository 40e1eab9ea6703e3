/*
 * Lists the six steps of decommissioning filestore nodes: validating input, enabling all filestore
 * nodes, marking and decommissioning the target nodes, restoring the prior filestore running state
 * and updating the pending topology. Each constant holds a message key and an error key returned
 * through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * The different job steps for decommissioning filestore nodes
 */
public enum DecommissionFilestoreSteps implements IJobStep {
  ValidateInput(
      "job.decommission.step.validation",
      "job.decommission.step.validation.error"
  ),
  EnsureAllFilestoreNodesEnabled(
      "job.decommission.step.enable_filestore",
      "job.decommission.step.enable_filestore.error"
  ),
  MarkNodesForDecommissioning(
      "job.decommission.step.mark_nodes_for_decom",
      "job.decommission.step.mark_nodes_for_decom.error"
  ),
  DecommissionFilestoreOnTargetNodes(
      "job.decommission.step.decommission_nodes",
      "job.decommission.step.decommission_nodes.error"
  ),
  ResumeOriginalRunningState(
      "job.decommission.step.resume_original_filestore_state",
      "job.decommission.step.resume_original_filestore_state.error"
  ),
  UpdatePendingTopology(
      "job.decommission.step.update_pending_topology",
      "job.decommission.step.update_pending_topology.error"
  );

  @Override
  public String messageKey() { return m_messageKey; }

  @Override
  public String errorKey() { return m_errorKey; }

  /**
   * Sets the pair once per constant during class initialization; nothing else writes these fields.
   */
  private DecommissionFilestoreSteps(String messageKey, String errorKey) {
    m_messageKey = messageKey;
    m_errorKey = errorKey;
  }

  private String m_messageKey;
  private String m_errorKey;
}
