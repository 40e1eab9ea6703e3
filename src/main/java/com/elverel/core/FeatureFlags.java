package com.elverel.core;

import com.vallalor.core.config.IAppConfig;

/**
 * Reads feature flags from the application configuration. Flags live under the "features." prefix;
 * a flag may be named with or without it.
 */
public final class FeatureFlags {

    /**
     * The prefix of every feature flag key.
     */
    public static final String FEATURE_PREFIX = "features.";

    private FeatureFlags() {
    }

    /**
     * Tells whether a feature flag is set to true. An absent flag is off.
     *
     * @param appConfig the application configuration
     * @param flag the flag, e.g. "features.NATS" or "NATS"
     * @return true only if the flag's value is true
     */
    public static boolean isFeatureFlagSet(IAppConfig appConfig, String flag) {
        // The prefix test is case-sensitive. "NATS" and "features.NATS" both become
        // "features.NATS", but "Features.NATS" becomes "features.Features.NATS".
        String key = flag.startsWith(FEATURE_PREFIX) ? flag : FEATURE_PREFIX + flag;
        // Comparing with Boolean.TRUE makes a null result count as off.
        return Boolean.TRUE.equals(appConfig.getBool(key));
    }
}
