/*
 * Sends telemetry events, reported on-premises only, that describe the server's static state
 * during initialization. The events are one for cluster properties, one for each node known to
 * NodeInfoService, and one for the initial locale. Each of the three reporters runs separately
 * through runCatchingExceptions. A failure in one is logged as a warning, the others still run,
 * and no exception reaches the caller.
 */
package com.elverel.tabadmin.webapp.init;

import com.elverel.productversion.ProductVersion;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.telemetry.cloudplatform.CloudPlatformDiscovery;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.telemetry.client.ProductUsageEvent;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitializeTelemetryData {

  private final TSMTelemetryReporter m_tsmTelemetryReporter;
  private final NodeInfoService m_nodeInfoService;

  private static final Logger LOGGER = LoggerFactory.getLogger(InitializeTelemetryData.class.getName());
  /**
   * Service name passed to every event generator as the reporting component.
   */
  private static final String CONTROLLER_NAME = ServiceConfiguration.TABADMINCONTROLLER.getServiceName();

  @Autowired
  public InitializeTelemetryData(TSMTelemetryReporter tsmTelemetryReporter,
      NodeInfoService nodeInfoService) {
    this.m_tsmTelemetryReporter = tsmTelemetryReporter;
    this.m_nodeInfoService = nodeInfoService;
  }

  /**
   * Reports some telemetry data on the current state of the server during initialization.
   * This does not report data on user datasources or workbooks. This data is solely focused on
   * reporting on the static state of the server.
   */
  public void reportInitialServerData() {
    // The three reporters are independent. One throwing does not stop the two after it.
    runCatchingExceptions(this::reportClusterPropertiesData);
    runCatchingExceptions(this::reportNodeInfoData);
    runCatchingExceptions(this::reportInitialLocaleData);
  }

  private void reportClusterPropertiesData() {
    LOGGER.debug("Reporting Cluster Properties data");
    final ProductUsageEvent event = TSMEventGenerator.generateClusterPropertiesEvent(CONTROLLER_NAME,
      ProductVersion.getExternal(),
      CloudPlatformDiscovery.reportPlatformForTelemetry());
    m_tsmTelemetryReporter.reportEventOnPremOnly(event);
  }

  private void reportNodeInfoData() {
    LOGGER.debug("Reporting Node Info Data");
    final Map<String, NodeInfoType> nodeInfos = m_nodeInfoService.getAllNodeInfo();
    // The whole loop sits inside one runCatchingExceptions call. An exception for one node
    // therefore stops the events for the remaining nodes, but not the locale report.
    nodeInfos.forEach((nodeId, nodeInfo) -> {
      ProductUsageEvent nodeEvent = TSMEventGenerator.generateNodeInfoEvent(CONTROLLER_NAME,nodeId, nodeInfo);
      m_tsmTelemetryReporter.reportEventOnPremOnly(nodeEvent);
    });
  }

  private void reportInitialLocaleData() {
    LOGGER.debug("Reporting Locale data");
    // "tsm_init" is the label handed to the locale event generator.
    final ProductUsageEvent event = TSMEventGenerator.generateInitialLocaleData("tsm_init");
    m_tsmTelemetryReporter.reportEventOnPremOnly(event);
  }

  /**
   * Catches Exception only. An Error still propagates out of reportInitialServerData.
   */
  private void runCatchingExceptions(Runnable telemetryEvent) {
    try {
      telemetryEvent.run();
    } catch (Exception e) {
      LOGGER.warn("Failed to report an event. This does not affect the initialization process, " +
          "continuing...", e);
    }
  }
}
