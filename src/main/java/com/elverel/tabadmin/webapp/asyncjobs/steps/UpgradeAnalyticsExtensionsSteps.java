/*
 * Defines the seven steps of an analytics extensions upgrade job as constants, each holding a
 * message key and an error key. Both keys sit under job.upgrade_analytics_extensions and differ
 * only by the .error suffix; each constant returns them through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum UpgradeAnalyticsExtensionsSteps implements IJobStep {
  /**
   * Declaration order fixes each constant's ordinal and the order of values();
   * LinkWorkbooksToConnections comes last, after StopRequiredServices.
   */
  StartRequiredServices("job.upgrade_analytics_extensions.step.start_required_services", "job.upgrade_analytics_extensions.step.start_required_services.error"),
  PortServerSettings("job.upgrade_analytics_extensions.step.port_server_settings", "job.upgrade_analytics_extensions.step.port_server_settings.error"),
  PortSiteSettings("job.upgrade_analytics_extensions.step.port_site_settings", "job.upgrade_analytics_extensions.step.port_site_settings.error"),
  PortConnections("job.upgrade_analytics_extensions.step.port_connections", "job.upgrade_analytics_extensions.step.port_connections.error"),
  RemoveSettingsFromZookeeper("job.upgrade_analytics_extensions.step.remove_settings_from_zookeeper", "job.upgrade_analytics_extensions.step.remove_settings_from_zookeeper.error"),
  StopRequiredServices("job.upgrade_analytics_extensions.step.stop_required_services", "job.upgrade_analytics_extensions.step.stop_required_services.error"),
  LinkWorkbooksToConnections("job.upgrade_analytics_extensions.step.link_workbooks_to_connections", "job.upgrade_analytics_extensions.step.link_workbooks_to_connections.error");

  /**
   * The constructor sets these once per constant during class initialization, and the shown code
   * never changes them afterwards.
   */
  private String m_messageKey;
  private String m_errorKey;

  private UpgradeAnalyticsExtensionsSteps(String key, String errorKey) {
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
