/*
 * Names the five steps of the disable-metadata-services job. It checks required services, disables
 * the related containers, recreates the metadata database, turns off ingestion and re-enables the
 * containers. Each constant pairs a message key with a ".error" key, and the accessors return the
 * constructor's values.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum MetadataServicesDisableJobSteps implements IJobStep {
  // Messages for the disable metadata services job steps.
  EnsureRequiredServicesAreRunning("job.metadata_services.step.ensure_required_services",
      "job.metadata_services.step.ensure_required_services.error"),
  DisableMetadataRelatedServiceContainers("job.metadata_services.step.disable_metadata_services",
      "job.metadata_services.step.disable_metadata_services.error"),
  RecreateMetadataDB("job.metadata_services.step.recreate_metadata_db",
      "job.metadata_services.step.recreate_metadata_db.error"),
  /**
   * TurnOffIngestion reports with the set_metadata_settings keys, the same strings as
   * MetadataServicesEnableJobSteps.SetMetadataSettings.
   */
  TurnOffIngestion("job.metadata_services.step.set_metadata_settings",
      "job.metadata_services.step.set_metadata_settings.error"),
  EnableMetadataRelatedServiceContainers("job.metadata_services.step.enable_metadata_services",
      "job.metadata_services.step.enable_metadata_services.error");

  /**
   * Set once by the constructor; no shown code rewrites them.
   */
  private String m_messageKey;
  private String m_errorKey;

  private MetadataServicesDisableJobSteps(String messageKey, String errorKey) {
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
