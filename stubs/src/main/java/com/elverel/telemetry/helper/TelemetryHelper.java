// Stands in for the telemetry client library's TelemetryHelper, which sends product usage events to
// the vendor's telemetry service. No such service is reached here: events are written to the log.
package com.elverel.telemetry.helper;

import com.google.common.base.Preconditions;
import com.vallalor.core.config.IAppConfig;
import com.elverel.telemetry.client.ProductUsageEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives access to the reporter of product usage events for a configuration.
 */
public final class TelemetryHelper {

    private static final Logger s_logger = LoggerFactory.getLogger(TelemetryHelper.class);

    private final EventReporter m_eventReporter = new EventReporter();

    private TelemetryHelper() {
    }

    /**
     * @param config the application settings
     * @return the helper for these settings
     */
    public static TelemetryHelper getInstance(IAppConfig config) {
        Preconditions.checkNotNull(config, "config is null");
        return new TelemetryHelper();
    }

    /**
     * @return the reporter that takes product usage events
     */
    public EventReporter getEventReporter() {
        return m_eventReporter;
    }

    /**
     * Reports product usage events.
     */
    public static final class EventReporter {

        /**
         * @param event the event to report
         */
        public void report(ProductUsageEvent event) {
            Preconditions.checkNotNull(event, "event is null");
            s_logger.info("Product usage event {}: {}", event.getCategory(), event.getProperties());
        }
    }
}
