/*
 * Builds one product-usage event under the "initial_server_configuration" category that carries
 * the configured samples-install setting, and hands it to the telemetry reporter's
 * on-premises-only path. reportConfigurationTelemetryData is the single entry point. It runs the
 * build-and-send work through runCatchingExceptions, so an Exception from reading configuration or
 * from reporting is logged as a warning and does not reach the caller.
 */
package com.elverel.tabadmin.webapp.init;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationTelemetryData {
    private static final String CONFIGURATION_TELEMETRY_TABLE_NAME = "initial_server_configuration";
    private static final String SAMPLES_CONFIG_KEY = "install.component.samples";

    private final TSMTelemetryReporter m_tsmTelemetryReporter;
    private final IConfiguration m_configuration;

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationTelemetryData.class.getName());

    @Autowired
    public ConfigurationTelemetryData(TSMTelemetryReporter tsmTelemetryReporter, IConfiguration configuration) {
        m_tsmTelemetryReporter = tsmTelemetryReporter;
        m_configuration = configuration;
    }

    public void reportConfigurationTelemetryData() {
        LOGGER.debug("Reporting TSM Configuraiton Properties data..");
        runCatchingExceptions(this::reportConfigurationPropertiesDataEvent);
        LOGGER.debug("Successfully Reported TSM Configuration Properties data.");
    }

    /**
     * Building and sending happen in one step, so a failure in either is caught by the same
     * wrapper.
     */
    private void reportConfigurationPropertiesDataEvent() {
        ProductUsageEvent configurationPropertiesEvent = getConfigurationPropertiesEvent();
        m_tsmTelemetryReporter.reportEventOnPremOnly(configurationPropertiesEvent);
    }

    private ProductUsageEvent getConfigurationPropertiesEvent() {
        ProductUsageEvent configurationPropertiesEvent = new ProductUsageEvent(new TelemetryEventCategory(CONFIGURATION_TELEMETRY_TABLE_NAME));
        // The raw property string is forwarded without being parsed to a boolean, so whatever text
        // the configuration holds is what the event records.
        String samplesIncludedBool = m_configuration.getProperty(SAMPLES_CONFIG_KEY);
        configurationPropertiesEvent.setProperty("samples_enabled", samplesIncludedBool);
        return configurationPropertiesEvent;
    }

    /**
     * Catches Exception but not Error. The warning carries the stack trace, and the caller carries
     * on either way.
     */
    private void runCatchingExceptions(Runnable telemetryEvent) {
        try {
            telemetryEvent.run();
        } catch (Exception e) {
            LOGGER.warn("Failed to report a Configuration properties event. This does note affect the initialization process, continuing...", e);
        }
    }
}
