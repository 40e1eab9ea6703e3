/*
 * Pairs two step constants with message and error keys returned through IJobStep.
 * VerifyNoPendingChangesStep uses keys under job.initialize_server, so its text is shared with
 * whatever else uses those keys, while ToggleZooKeeperMainStep has its own job.toggle_zookeeper
 * keys.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ToggleZookeeperSteps implements IJobStep {
  VerifyNoPendingChangesStep("job.initialize_server.step.verify_no_pending_changes", "job.initialize_server.step.verify_no_pending_changes.error"),
  ToggleZooKeeperMainStep("job.toggle_zookeeper.step.main", "job.toggle_zookeeper.step.main.error");

  private String m_messageKey;
  private String m_errorKey;

  private ToggleZookeeperSteps(String key, String errorKey) {
    m_messageKey = key;
    m_errorKey = errorKey;
  }

  @Override
  public String messageKey() { return m_messageKey; }

  @Override
  public String errorKey() { return m_errorKey; }
}
