/*
 * Lists the steps of a site export job, each holding a message key and an error key returned
 * through IJobStep. It groups them into a plain export set and a wider set that adds the upload
 * steps; both sets are built once, during class initialization.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

import java.util.EnumSet;

public enum SiteExportSteps implements IJobStep {

  EnsureNeededServices("unused.ensure.needed.services", "unused.ensure.needed.services.error"),
  /**
   * LockSite and UnlockSite carry null keys, so messageKey and errorKey return null for these two
   * constants.
   */
  LockSite(null, null),
  PerformSiteExport("job.exportsite.step.perform_site_export", "job.exportsite.step.perform_site_export.error"),
  UnlockSite(null, null),
  UploadExportFile("job.exportsite.step.upload", "job.exportsite.step.upload.error"),
  DeleteLocalFiles("job.exportsite.step.delete_local_files", "job.exportsite.step.delete_local_files.error"),
  DisableServicesIfNeeded("unused.stop.needed.services", "unused.stop.needed.services.error");

  /**
   * EnumSet iterates in declaration order, not argument order, so this yields
   * EnsureNeededServices, LockSite, PerformSiteExport, UnlockSite, then DisableServicesIfNeeded.
   */
  public static final EnumSet<SiteExportSteps> EXPORT = EnumSet.of(EnsureNeededServices,
      LockSite, PerformSiteExport, UnlockSite, DisableServicesIfNeeded);

  private static final EnumSet<SiteExportSteps> UPLOAD_TO_EXTERNAL_STORAGE = EnumSet.of(UploadExportFile, DeleteLocalFiles);

  /**
   * Union of the export steps and the upload to external storage steps.
   */
  public static final EnumSet<SiteExportSteps> EXPORT_TO_EXTERNAL_STORAGE = getUnion(EXPORT, UPLOAD_TO_EXTERNAL_STORAGE);

  private static EnumSet<SiteExportSteps> getUnion(EnumSet<SiteExportSteps> set1, EnumSet<SiteExportSteps> set2) {
    // Cloning leaves set1 unchanged. Static fields initialize top to bottom, so both inputs must
    // be declared above the caller, or set1 is still null here.
    EnumSet<SiteExportSteps> result = set1.clone();
    result.addAll(set2);
    return result;
  }

  private String m_messageKey;
  private String m_errorKey;

  private SiteExportSteps(String key, String errorKey) {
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
