/*
 * Maps the single vizqlserver.data_refresh key to and from a CacheSettingsType and checks its
 * value. fromKeys copies the value unconditionally, and fromKeysPartialForDiff copies it only when
 * the key is present. toKeys writes it back through ServiceUtils.setIfPresent, and validate
 * accepts an empty value, a digit string, or either keyword in any letter case.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.exceptions.ValidationException;
import com.elverel.tabadmin.webapp.viewmodels.CacheSettingsType;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Service for handling the Data Access Cache Settings
 */
@Component
public class CacheSettingsService implements IConfigEntityFunctions<CacheSettingsType> {

    // Key for the data refresh frequency in the configuration
    public static final String VIZQLSERVER_DATA_REFRESH = "vizqlserver.data_refresh";
    // Keywords for allowed non-numeric cache settings
    public static final String ALWAYS_REFRESH_KEYWORD = "always";
    public static final String LOW_REFRESH_KEYWORD = "low";

    /**
     * The one key this service owns, returned by backingConfigKeys.
     */
    private final ImmutableSet<String> m_configKeys =
            ImmutableSet.of(VIZQLSERVER_DATA_REFRESH);

    /**
     * Null settings give null; otherwise a new entity receives whatever getString returns for the
     * key, whether present or not.
     */
    @Override
    public CacheSettingsType fromKeys(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }
        CacheSettingsType rval = new CacheSettingsType();
        rval.setDataRefresh(settings.getString(VIZQLSERVER_DATA_REFRESH));

        return rval;
    }

    /**
     * When the key is absent, dataRefresh stays at its CacheSettingsType default, so the partial
     * entity carries only a value that was supplied.
     */
    @Override
    public CacheSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        CacheSettingsType rval = new CacheSettingsType();
        if(settings.containsKey(VIZQLSERVER_DATA_REFRESH)) {
            rval.setDataRefresh(settings.getString(VIZQLSERVER_DATA_REFRESH));
        }

        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(CacheSettingsType cacheSettingsType) throws Exception {
        IConfigurationSettings userSettings =
                ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, VIZQLSERVER_DATA_REFRESH,
                cacheSettingsType.getDataRefresh());
        return userSettings;
    }

    /**
     * Example: "30" passes, "LOW" passes ignoring case, and null or "" pass. "1.5" and "-5" fail
     * because StringUtils.isNumeric accepts only digit characters.
     */
    @Override
    public void validate(CacheSettingsType entityData,
            IConfigurationSettings settingsForValidation) throws Exception {
        String refreshFrequency = entityData.getDataRefresh();

        // Ensure the value of the data refresh rate is either a number, "always", or "low"
        if(!Strings.isNullOrEmpty(refreshFrequency)
                && !StringUtils.isNumeric(refreshFrequency)
                && !ALWAYS_REFRESH_KEYWORD.equalsIgnoreCase(refreshFrequency)
                && !LOW_REFRESH_KEYWORD.equalsIgnoreCase(refreshFrequency)) {
            throw new ValidationException("Data Access cache refresh frequency "
                    + "must be a number or set to \"always\" or \"low\"");
        }
    }

    @Override
    public Set<String> backingConfigKeys() {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        // Unlike the bootstrap settings, these settings are reported as editable.
        return false;
    }

    public String name() { return "cacheSettings"; }
}
