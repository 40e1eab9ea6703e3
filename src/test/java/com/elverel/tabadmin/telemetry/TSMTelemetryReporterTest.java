/*
 * Checks when the telemetry reporter refuses to report an event because the cluster id is not set
 * yet. It also checks that the saas setting marks the reporter as pre-release. Every reporter here
 * starts with product-usage sharing and the cluster-identifier feature both on, and each test can
 * override them.
 */
package com.elverel.tabadmin.telemetry;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.telemetry.client.ProductUsageEvent;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class TSMTelemetryReporterTest {

    /**
     * settings are read as alternating key and value pairs that override or add to the two default
     * flags; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static TSMTelemetryReporter reporter(String... settings) {
        Properties properties = new Properties();
        properties.setProperty("features.TsmShareProductUsageData", "true");
        properties.setProperty("features.UniqueClusterIdentifier", "true");
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        return new TSMTelemetryReporter(IConfiguration.getIConfigurationFromProperties(properties));
    }

    @Test
    void reportingBeforeTheClusterIdExistsFailsUnlessSkippedOrOff() {
        ProductUsageEvent event = TSMEventGenerator.generateInitialLocaleData("tsm_init");

        // With both flags on and no cluster id set, the on-prem report throws a
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> reporter().reportEventOnPremOnly(event));
        // The variant that skips the cluster-id check reports without throwing, as do the cases
        // with a cluster id set, with sharing turned off, or with public.enabled set.
        assertDoesNotThrow(() -> reporter().reportEventOnPremOnlyIgnoreClusterIdCheck(event));
        assertDoesNotThrow(() -> reporter("shareproductusagedata.cluster.id", "c1").reportEventOnPremOnly(event));
        assertDoesNotThrow(() -> reporter("features.TsmShareProductUsageData", "false").reportEventOnPremOnly(event));
        assertDoesNotThrow(() -> reporter("public.enabled", "true").reportEventOnPremOnly(event));
    }

    @Test
    void saasCountsAsPreRelease() {
        // Only saas.enabled makes the reporter pre-release; the defaults alone do not.
        assertTrue(reporter("saas.enabled", "true").isPreRelease());
        assertFalse(reporter().isPreRelease());
    }
}
