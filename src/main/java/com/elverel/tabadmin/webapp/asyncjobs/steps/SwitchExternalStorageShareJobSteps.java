/*
 * Defines the single step of an external storage share switch job. Its keys sit in final fields,
 * set once by the constructor and returned unchanged by messageKey and errorKey.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum SwitchExternalStorageShareJobSteps implements IJobStep {
  ConfigureForNewShare("job.switchexternalstoragesharejob.step.configure_for_new_share", "job.switchexternalstoragesharejob.step.configure_for_new_share.error");

  private final String m_messageKey;
  private final String m_errorKey;

  private SwitchExternalStorageShareJobSteps(final String key, String errorKey) {
    m_messageKey = key;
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
