/*
 * Declares the single step of the ZooKeeper truststore finalize job, with a message key and its
 * ".error" variant. The accessors return the keys stored by the private constructor.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum FinalizeZooKeeperTruststoreSteps implements IJobStep {
  // For the FinalizeZooKeeper Truststore job
  FinalizeTruststores("job.finalize_zookeeper_truststore.step.finalize_truststores",
      "job.finalize_zookeeper_truststore.step.finalize_truststores.error");

  private String m_messageKey;
  private String m_errorKey;

  private FinalizeZooKeeperTruststoreSteps(String messageKey, String errorKey) {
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
