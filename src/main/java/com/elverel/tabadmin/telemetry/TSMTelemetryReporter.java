/*
 * A Spring component that decides whether a telemetry event may be sent and, if so, hands it to
 * the shared `TelemetryHelper` reporter. The injected configuration is wrapped once in an adapter,
 * and every check reads flags through it. Sending is skipped when the `TsmShareProductUsageData`
 * flag is off or when SaaS or public mode is on. A reporting failure is logged and swallowed. The
 * cluster-id check in `reportEventOnPremOnly` runs outside that catch and can throw to the caller.
 */
package com.elverel.tabadmin.telemetry;

import com.google.common.base.Preconditions;
import com.vallalor.core.config.IAppConfig;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IAppConfigurationAdapter;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.helper.TelemetryHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TSMTelemetryReporter {
    private final IAppConfig m_config;

    private static final Logger LOGGER = LoggerFactory.getLogger(TSMTelemetryReporter.class);

    @Autowired
    public TSMTelemetryReporter(IConfiguration config) {
        m_config = new IAppConfigurationAdapter(config);
    }

    /**
     * Reports telemetry only if we're On-Prem and the feature flag is turned on.
     * Requires the cluster identifier to exist when the unique cluster identifier feature is enabled.
     *
     * @param event The {@link ProductUsageEvent} to report.
     */
    public void reportEventOnPremOnly(ProductUsageEvent event) {
        if (isOnlineOrFeatureFlagOff()) return;

        checkClusterIdExists();

        reportEventCatchingExceptions(event);
    }

    /**
     * Same gate as `reportEventOnPremOnly`, but skips the cluster-id check, so the event is sent
     * even if the id has not been stored.
     */
    public void reportEventOnPremOnlyIgnoreClusterIdCheck(ProductUsageEvent event) {
        if (isOnlineOrFeatureFlagOff()) return;

        reportEventCatchingExceptions(event);
    }

    /**
     * True when running on SaaS or public, or when the product build is beta, interim or
     * enhanced-diagnostics.
     */
    public boolean isPreRelease() {
        return !isOnPremRelease();
    }

    private boolean isOnlineOrFeatureFlagOff() {
        return !m_config.getBool( "features.TsmShareProductUsageData" ) || isOnSaaS();
    }

    private boolean isOnPremRelease() {
        return !isOnSaaS() && isReleaseStage();
    }

    private static boolean isReleaseStage() {
        return !ProductVersion.getIsBeta() && !ProductVersion.getIsInterim() && !ProductVersion.getIsEnhancedDiagnostics();
    }

    private boolean isOnSaaS() {
        // Either property being true counts as SaaS; a property that is absent counts as false.
        return m_config.getProperty("saas.enabled", Boolean.class).orElse(false) ||
            m_config.getProperty("public.enabled", Boolean.class).orElse(false);
    }

    private void checkClusterIdExists() {
        if (m_config.getBool( "features.UniqueClusterIdentifier" )) {
            // When the unique-id feature is on and no id is stored, this throws
            // `NullPointerException` with the message. It is not caught here, so the event is not
            // sent and the caller sees the exception.
            Preconditions.checkNotNull( m_config.getString("shareproductusagedata.cluster.id"), "The Cluster Identifier isn't generated until the InitializeJob (clean install) or the TelemetryUpgradeOperation (upgrade). We shouldn't make any telemetry requests before then." );
        }
    }

    private void reportEventCatchingExceptions(ProductUsageEvent event) {
        try {
            // Any exception from getting the helper, the reporter or reporting is logged at warn
            // with its message only, and never rethrown.
            TelemetryHelper.getInstance(m_config).getEventReporter().report(event);
        } catch (Exception e) {
            LOGGER.warn( "Failed to report event: " + e.getMessage() );
        }
    }
}
