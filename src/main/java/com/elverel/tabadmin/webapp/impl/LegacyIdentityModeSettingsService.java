/*
 * Converts the single legacy identity mode flag between a view model and one configuration key.
 * fromKeys treats a missing key as enabled, while fromKeysPartialForDiff sets the flag only when
 * the key is present. toKeys writes the flag through ServiceUtils.setIfPresent. validate merges it
 * into a copy of the given settings and runs the shared authentication check only when the merged
 * flag is on.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.LegacyIdentityModeSettingsType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fetches and updates the legacy identity mode configuration setting.
 */
@Component
public class LegacyIdentityModeSettingsService implements IConfigEntityFunctions<LegacyIdentityModeSettingsType> {

    public static final String LEGACY_IDENTITY_MODE_ENABLED = "wgserver.authentication.legacy_identity_mode.enabled";

    private final ImmutableSet<String> m_configKeys;

    /**
     * Default constructor for spring initialization.
     */
    @Autowired
    public LegacyIdentityModeSettingsService() {
        // Only one key backs this entity, so backingConfigKeys always returns this one-element
        // set.
        m_configKeys = ImmutableSet.of(
                        LEGACY_IDENTITY_MODE_ENABLED
                );
    }

    public String name() {
        return "legacyIdentityModeSettings";
    }

    @Override
    public LegacyIdentityModeSettingsType fromKeys(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        LegacyIdentityModeSettingsType rval = new LegacyIdentityModeSettingsType();
        // Treated as enabled when the key is absent
        rval.setEnabled(settings.getBoolean(LEGACY_IDENTITY_MODE_ENABLED, true));

        return rval;
    }


    @Override
    public LegacyIdentityModeSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }
        LegacyIdentityModeSettingsType rval = new LegacyIdentityModeSettingsType();
        // Unlike fromKeys, no default of true is applied here. With the key absent, the result is
        // left exactly as newly constructed.
        if (settings.containsKey(LEGACY_IDENTITY_MODE_ENABLED)) {
            rval.setEnabled(settings.getBoolean(LEGACY_IDENTITY_MODE_ENABLED));
        }
        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(LegacyIdentityModeSettingsType entityData) throws Exception {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        ServiceUtils.setIfPresent(userSettings, LEGACY_IDENTITY_MODE_ENABLED, entityData.getEnabled());
        return userSettings;
    }

    @Override
    public void validate(LegacyIdentityModeSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception {
        IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        // The merge happens on a copy, so the caller's settings are not altered by validation.
        pendingSettings.mergeWith(toKeys(entityData));
        Boolean enabled = pendingSettings.getBoolean(LEGACY_IDENTITY_MODE_ENABLED);

        // Here getBoolean is called without the true default that fromKeys uses. A false flag ends
        // validation without any check.
        if (!enabled) {
            return;
        }
        AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);
    }

    @Override
    public Set<String> backingConfigKeys() {
        // The same immutable set is returned on every call.
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

}
