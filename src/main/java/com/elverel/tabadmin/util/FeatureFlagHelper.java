/*
 * Reads feature flags from the server's requested configuration. Every method calls
 * getRequestedConfiguration again, so each check costs one server call and sees the current
 * configuration. It looks up one key in the returned config map and casts the value to Boolean.
 * Two methods treat a missing key as false. The rest unbox the value directly, so they expect the
 * key to be present.
 */
package com.elverel.tabadmin.util;

import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

public class FeatureFlagHelper {
    public static final String S3_STORAGE_FEATURE = "features.TsmS3Storage";
    private static final String SET_NODE_ROLE_FEATURE = "features.TsmCliSetNodeRole";
    private static final String SET_NODE_ROLE_FOR_REFRESH_SUBSCRIPTION_FEATURE = "features.TsmCliSetNodeRoleForRefreshSubscription";
    private static final String SET_NODE_ROLE_FOR_HYPER_INTERACTIVE = "features.Hyper_InteractiveWorkloadConfiguration";
    public static final String CONFIG_KEY_SUGGESTION = "features.ConfigurationKeySuggestion";
    public static final String EXTERNAL_SERVICES_FEATURE = "features.ExternalServices";
    public static final String EXTERNAL_SERVICES_SECURE_CONNECTION_REDESIGN = "features.ExtSvcSecureConnectionRedesign";
    public static final String NEW_IDENTITY_MODE_FEATURE = "features.NewIdentityMode";
    public static final String IDENTITY_MIGRATION_FEATURE = "features.IdentityMigrationBackgroundJob";

    /**
     * A fixed compile-time value; it is not read from the server.
     */
    public static final boolean TSM_SCHEDULES_FLAG_VALUE = true;

    public static boolean isExternalServicesEnabled(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();
        // The value must be present and a Boolean here: the cast followed by unboxing into the
        // primitive return gives the flag directly.
        return (Boolean)response.getConfigKeys().get(EXTERNAL_SERVICES_FEATURE);
    }
    public static boolean isS3StorageEnabled(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();
        return (Boolean)response.getConfigKeys().get(S3_STORAGE_FEATURE);
    }

    public static boolean isTsmCliSetNodeRoleEnabled(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();

        return (Boolean)response.getConfigKeys().get(SET_NODE_ROLE_FEATURE);
    }

    public static boolean isTsmCliSetNodeRoleEnabledForRefreshSubscription(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();

        return (Boolean)response.getConfigKeys().get(SET_NODE_ROLE_FOR_REFRESH_SUBSCRIPTION_FEATURE);
    }

    public static boolean isTsmCliSetNodeRoleEnabledForHyperInteractive(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();

        return (Boolean)response.getConfigKeys().get(SET_NODE_ROLE_FOR_HYPER_INTERACTIVE);
    }

    public static boolean isNewIdentityModeEnabled(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();
        return (Boolean)response.getConfigKeys().get(NEW_IDENTITY_MODE_FEATURE);
    }

    public static boolean isIdentityMigrationEnabled(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();
        return (Boolean)response.getConfigKeys().get(IDENTITY_MIGRATION_FEATURE);
    }

    public static boolean isConfigKeySuggestionEnabled(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();
        // The boxed value is kept so that a missing key, which comes back as null, can be handled
        // below.
        Boolean flag = (Boolean)response.getConfigKeys().get(CONFIG_KEY_SUGGESTION);
        // A missing key counts as off: null gives false, TRUE gives true.
        return flag != null && flag;
    }

    public static boolean isExtSvcSecureConnectionRedesignOn(ServerApi serverApi) {
        TsmResponse response = serverApi.getRequestedConfiguration();
        Boolean flag = (Boolean)response.getConfigKeys().get(EXTERNAL_SERVICES_SECURE_CONNECTION_REDESIGN);
        // Same missing-key rule as isConfigKeySuggestionEnabled: absent means off.
        return flag != null && flag;
    }
}
