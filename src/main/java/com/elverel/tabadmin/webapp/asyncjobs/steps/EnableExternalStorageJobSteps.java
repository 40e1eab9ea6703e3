/*
 * Names the steps of the enable-external-storage job: forward steps from verifying pending changes
 * through removing filestores, then two rollback steps. Each constant pairs a message key with its
 * ".error" variant. The constructor stores the pair, and messageKey() and errorKey() return it
 * unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum EnableExternalStorageJobSteps implements IJobStep {
  VerifyNoPendingChanges("job.enableexternalstorage.step.verify_no_pending_changes",
                         "job.enableexternalstorage.step.verify_no_pending_changes.error"),
  DecommissionFilestores("job.enableexternalstorage.step.decommission_filestores",
      "job.enableexternalstorage.step.decommission_filestores.error"),
  /**
   * Unlike the other constants, StartServices and StopServices use the job.externalstorage.step
   * prefix without "enable", so their key text must exist under that exact prefix.
   */
  StartServices("job.externalstorage.step.start_services",
                        "job.externalstorage.step.start_services.error"),
  CopyExistingData("job.enableexternalstorage.step.copy_existing_data",
                               "job.enableexternalstorage.step.copy_existing_data.error"),
  StopServices("job.externalstorage.step.stop_services",
                        "job.externalstorage.step.stop_services.error"),
  ConfigureForExternalStorage("job.enableexternalstorage.step.configure_for_external_storage",
                              "job.enableexternalstorage.step.configure_for_external_storage.error"),
  RemoveFilestores("job.enableexternalstorage.step.remove_filestores",
      "job.enableexternalstorage.step.remove_filestores.error"),
  /**
   * The rollback constants come last; reordering constants changes ordinal() and values() order
   * for any code that relies on them.
   */
  StartRollback("job.enableexternalstorage.step.start_rollback",
                "job.enableexternalstorage.step.start_rollback.error"),
  FinishRollback("job.enableexternalstorage.step.finish_rollback",
                      "job.enableexternalstorage.step.finish_rollback.error");

  /**
   * Written only by the constructor, so the keys are fixed per constant.
   */
  private String m_messageKey;
  private String m_errorKey;

  private EnableExternalStorageJobSteps(String messageKey, String errorKey) {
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
