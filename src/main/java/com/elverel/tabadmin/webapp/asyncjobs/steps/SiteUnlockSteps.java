/*
 * Defines a two-step unlock job whose constants reuse the exact keys of SiteImportSteps'
 * EnsureNeededServices and UnlockSite. Both jobs therefore report those steps with the same
 * message and error keys.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum SiteUnlockSteps implements IJobStep {

  EnsureNeededServices("job.siteimport.step.start_siteimportexport_service", "job.siteimport.step.start_siteimportexport_service.error"),
  UnlockSite("job.siteimport.step.unlock_site", "job.siteimport.step.unlock_site.error");


  private String m_messageKey;
  private String m_errorKey;

  private SiteUnlockSteps(String key, String errorKey) {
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
