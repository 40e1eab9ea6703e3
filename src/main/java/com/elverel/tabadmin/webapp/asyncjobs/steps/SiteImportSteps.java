/*
 * Names the steps of a site import job with their message and error keys, returned through
 * IJobStep. From them it builds four step sets during class initialization: a verification pass, a
 * verified pass, their union, and that union plus the download and cleanup steps for external
 * files.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

import java.util.EnumSet;

public enum SiteImportSteps implements IJobStep {

  /**
   * Every EnumSet below iterates in this declaration order, whatever order EnumSet.of lists its
   * arguments in.
   */
  EnsureNeededServices("job.siteimport.step.start_siteimportexport_service", "job.siteimport.step.start_siteimportexport_service.error"),
  DownloadExternalFiles("job.siteimport.step.download_external_files", "job.siteimport.step.download_external_files.error"),
  StartImport("job.siteimport.step.start_site_import", "job.siteimport.step.start_site_import.error"),
  RunMigrationsOnTempDb("job.siteimport.step.database_migrations", "job.siteimport.step.database_migrations.error"),
  GenerateMappings("job.siteimport.step.generate_mappings", "job.siteimport.step.generate_mappings.error"),
  LockSite("job.siteimport.step.lock_site", "job.siteimport.step.lock_site.error"),
  FinishImport("job.siteimport.step.complete_site_import", "job.siteimport.step.complete_site_import.error"),
  UnlockSite("job.siteimport.step.unlock_site", "job.siteimport.step.unlock_site.error"),
  DeleteDownloadedFiles("job.siteimport.step.delete_downloaded_files", "job.siteimport.step.delete_downloaded_files.error"),
  DisableServicesIfNeeded("job.siteimport.step.stop_siteimportexport_service", "job.siteimport.step.stop_siteimportexport_service.error");

  /**
   * Shares only EnsureNeededServices and DisableServicesIfNeeded with IMPORT_VERIFIED; its other
   * three steps appear in neither of the other two sets.
   */
  public static final EnumSet<SiteImportSteps> IMPORT_WITH_VERIFICATION =
      EnumSet.of(EnsureNeededServices, StartImport, RunMigrationsOnTempDb, GenerateMappings, DisableServicesIfNeeded);

  public static final EnumSet<SiteImportSteps> IMPORT_VERIFIED =
      EnumSet.of(EnsureNeededServices, LockSite, FinishImport, UnlockSite, DisableServicesIfNeeded);

  /**
   * Private because it is used only as an operand of the external storage union.
   */
  private static final EnumSet<SiteImportSteps> IMPORT_FROM_EXTERNAL_STORAGE =
      EnumSet.of(DownloadExternalFiles, DeleteDownloadedFiles);

  /**
   * Union of the import with verification steps and the verified import steps.
   */
  public static final EnumSet<SiteImportSteps> IMPORT_WITHOUT_VERIFICATION = getUnion(IMPORT_WITH_VERIFICATION, IMPORT_VERIFIED);

  /**
   * Union of the import without verification steps and the download from external storage steps.
   */
  public static final EnumSet<SiteImportSteps> IMPORT_FROM_EXTERNAL_STORAGE_WITHOUT_VERIFICATION =
      getUnion(IMPORT_WITHOUT_VERIFICATION, IMPORT_FROM_EXTERNAL_STORAGE);

  /**
   * Duplicates collapse, so the two five-step sets give eight steps for
   * IMPORT_WITHOUT_VERIFICATION: EnsureNeededServices, StartImport, RunMigrationsOnTempDb,
   * GenerateMappings, LockSite, FinishImport, UnlockSite, DisableServicesIfNeeded. Adding the two
   * download steps then gives all ten constants.
   */
  private static EnumSet<SiteImportSteps> getUnion(EnumSet<SiteImportSteps> set1, EnumSet<SiteImportSteps> set2) {
    // Cloning keeps the passed sets as declared. Both inputs must be fields initialized above the
    // caller, since static fields initialize top to bottom.
    EnumSet<SiteImportSteps> result = set1.clone();
    result.addAll(set2);
    return result;
  }

  private String m_messageKey;
  private String m_errorKey;

  private SiteImportSteps(String key, String errorKey) {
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
