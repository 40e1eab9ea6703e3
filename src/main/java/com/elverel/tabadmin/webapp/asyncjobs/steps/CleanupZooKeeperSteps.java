/*
 * Declares the two steps of the ZooKeeper cleanup job, each pairing a message key with an error
 * key returned by the IJobStep accessors.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * Enumerates the different steps for the cleanup zookeeper job
 */
public enum CleanupZooKeeperSteps implements IJobStep {
  /**
   * Borrows the initialize_server pending-changes keys rather than keys under the
   * cleanup_zookeeper prefix.
   */
  VerifyNoPendingChangesStep(
      "job.initialize_server.step.verify_no_pending_changes",
      "job.initialize_server.step.verify_no_pending_changes.error"
  ),
  RemoveZookeeperFromTopology(
      "job.cleanup_zookeeper.step.main",
      "job.cleanup_zookeeper.step.main.error"
  );

  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() {
    return m_errorKey;
  }

  private CleanupZooKeeperSteps(String messageKey, String errorKey) {
    m_messageKey = messageKey;
    m_errorKey = errorKey;
  }

  private String m_messageKey;
  private String m_errorKey;
}
