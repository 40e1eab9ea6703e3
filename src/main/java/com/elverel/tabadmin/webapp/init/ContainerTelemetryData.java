/*
 * Reports one product-usage event about the controller's container environment, under the
 * "container_property_events" category, through the telemetry reporter's on-premises-only path.
 * The public entry point sends nothing unless the JNA platform check reports Linux and the on-prem
 * container flag is on. When both hold, building and sending run inside runCatchingExceptions, so
 * a failure is logged as a warning and does not propagate to the caller.
 */
package com.elverel.tabadmin.webapp.init;

import com.sun.jna.Platform;
import com.elverel.environment.ContainerEnvironmentInfo;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ContainerTelemetryData {
    private static final String TELEMETRY_TABLE_NAME = "container_property_events";

    private final TSMTelemetryReporter m_tsmTelemetryReporter;

    private static final Logger LOGGER = LoggerFactory.getLogger(ContainerTelemetryData.class.getName());
    /**
     * Resolved once when the class loads, from the controller's service configuration entry, and
     * sent as the event's service_name.
     */
    private static final String CONTROLLER_NAME = ServiceConfiguration.TABADMINCONTROLLER.getServiceName();

    @Autowired
    public ContainerTelemetryData(TSMTelemetryReporter tsmTelemetryReporter) {
        m_tsmTelemetryReporter = tsmTelemetryReporter;
    }

    public void reportContainerTelemetryData() {
        // Container properties are only reported on linux
        if (Platform.isLinux() && ContainerEnvironmentInfo.isOnPremContainerEnabled()) {
            LOGGER.debug("Reporting Container Properties data...");
            runCatchingExceptions(this::reportContainerPropertiesEvent);
            LOGGER.debug("Succesfully Reported Container Properties data");
        }
    }

    private void reportContainerPropertiesEvent() {
        ProductUsageEvent containerPropertiesEvent = getContainerPropertiesEvent();
        m_tsmTelemetryReporter.reportEventOnPremOnly(containerPropertiesEvent);
    }

    private ProductUsageEvent getContainerPropertiesEvent() {
        ProductUsageEvent containerPropertiesEvent = new ProductUsageEvent(new TelemetryEventCategory(TELEMETRY_TABLE_NAME));
        containerPropertiesEvent.setProperty("service_name", CONTROLLER_NAME);
        // This is a fixed string rather than a detected value, because this method is reached only
        // after the container check in reportContainerTelemetryData has passed.
        containerPropertiesEvent.setProperty("running_in_container", "docker");
        containerPropertiesEvent.setProperty("running_in_tableau_container", ContainerEnvironmentInfo.isOnPremContainerEnabled() ? "true" : "false");
        return containerPropertiesEvent;
    }

    /**
     * Exception is caught but Error is not. The warning includes the stack trace, and
     * initialization continues.
     */
    private void runCatchingExceptions(Runnable telemetryEvent) {
        try {
            telemetryEvent.run();
        } catch (Exception e) {
            LOGGER.warn("Failed to report an container properties event. This does not affect the initialization process, continuing...", e);
        }
    }
}
