/*
 * Maps the single share-product-usage-data flag between configuration settings and its view model,
 * and blocks turning it off on builds that are not a released on-prem server. fromKeys reads the
 * flag and also stores the settings in m_settings, which isReleasedOnPremServer then consults for
 * saas.enabled; until fromKeys has run, only the build stage decides. fromKeysPartialForDiff and
 * toKeys convert in each direction without touching that stored state.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.exceptions.ValidationException;
import com.elverel.tabadmin.webapp.viewmodels.ShareProductUsageDataSettingsType;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ShareProductUsageDataSettingsService implements IConfigEntityFunctions<ShareProductUsageDataSettingsType> {

    /**
     * Read by isReleasedOnPremServer; a true value makes it return false even on a release build.
     */
    public static final String SAAS_ENABLED = "saas.enabled";
    /**
     * The only key this entity owns; backingConfigKeys returns this same immutable set to every
     * caller.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
        "shareproductusagedata.enabled"
    );

    private IConfigurationSettings m_settings;

    public ShareProductUsageDataSettingsService() {
    }

    public String name() {
        return "shareProductUsageDataSettings";
    }

    @Override
    public ShareProductUsageDataSettingsType fromKeys(final IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }
        // Must happen before isReleasedOnPremServer below, so the read-only flag takes
        // saas.enabled from these same settings.
        m_settings = settings;
        final ShareProductUsageDataSettingsType rval = new ShareProductUsageDataSettingsType();
        rval.setEnabled(settings.getBoolean("shareproductusagedata.enabled"));
        // Read-only whenever the build is a prerelease stage or saas.enabled is true; a beta
        // build, for example, gives readOnly true whatever the flag's value.
        rval.setReadOnly(!isReleasedOnPremServer());
        return rval;
    }

    @Override
    public ShareProductUsageDataSettingsType fromKeysPartialForDiff(final IConfigurationSettings settings) {
        if (null == settings) {
            return null;
        }
        final ShareProductUsageDataSettingsType rval = new ShareProductUsageDataSettingsType();
        // Leaves enabled unset when the key is absent, so the partial object carries only what
        // these settings hold; readOnly and m_settings are left alone.
        if (settings.containsKey("shareproductusagedata.enabled")) {
            rval.setEnabled(settings.getBoolean("shareproductusagedata.enabled"));
        }
        return rval;
    }


    @Override
    public IConfigurationSettings toKeys(final ShareProductUsageDataSettingsType entityData) {
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        ServiceUtils.setIfPresent(userSettings, "shareproductusagedata.enabled", entityData.getEnabled());
        return userSettings;
    }

    @Override
    public void validate(final ShareProductUsageDataSettingsType entityData, final IConfigurationSettings settingsForValidation) throws Exception {
        // Only switching the flag off is rejected, and only off a released on-prem server; because
        // this reads m_settings, saas.enabled counts only after fromKeys has run.
        if (!isReleasedOnPremServer() && !entityData.getEnabled()) {
            throw new ValidationException("The change of telemetry default settings is not allowed");
        }
    }

    @Override
    public Set<String> backingConfigKeys() {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        if (!isReleasedOnPremServer() &&
            m_settings != null &&
            m_settings.getBoolean("shareproductusagedata.enabled")) {
            return !m_settings.getBoolean("shareproductusagedata.enabled");
        }
        return false;
    }

    private boolean isReleaseStage() {
        // True only when none of the beta, interim or enhanced-diagnostics flags is set.
        return !ProductVersion.getIsBeta() && !ProductVersion.getIsInterim() && !ProductVersion.getIsEnhancedDiagnostics();
    }

    private boolean isReleasedOnPremServer() {
        // Without stored settings the SaaS check is skipped, so any release build counts as
        // on-prem.
        if (m_settings == null) {
            return isReleaseStage();
        }
        return isReleaseStage() && !m_settings.getBoolean(SAAS_ENABLED);
    }
}
