/*
 * Holds the three steps of a ziplogs job with their message and error keys, returned through
 * IJobStep exactly as the constructor stored them.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 *
 * Defines steps for the ziplogs job, to generate the archive then write it to disk
 *
 */
public enum ZiplogsSteps implements IJobStep {
  GenerateZiplogsArchive("job.ziplogs.step.generate_ziplogs_archive", "job.ziplogs.step.generate_ziplogs_archive.error"),
  AssembleZiplogsArchive("job.ziplogs.step.assemble_ziplogs_archive", "job.ziplogs.step.assemble_ziplogs_archive.error"),
  /**
   * This error key ends in "_error" rather than ".error", so any lookup for it must use that exact
   * string.
   */
  WriteZiplogsToDisk("job.ziplogs.step.write_ziplogs_to_disk", "job.ziplogs.step.write_ziplogs_to_disk_error");

  private String m_messageKey;
  private String m_errorKey;

  private ZiplogsSteps(String key, String errorKey) {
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
