/*
 * Converts Kerberos settings between a view model and flat configuration keys, and checks them
 * before they are applied. fromKeys reads the enabled flag, the database classes string and the
 * keytab file id, while fromKeysPartialForDiff copies only the keys that are present. toKeys
 * writes each field through ServiceUtils.setIfPresent. validate merges those keys into a copy of
 * the given settings and runs checks only when Kerberos is enabled. The keytab file id lives under
 * a second key, derived from CfsConfigurations.CFS_KERBEROS_KEYTAB by getClientFileServiceKey, and
 * backingConfigKeys includes that key.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.viewmodels.KerberosSettingsType;

import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fetches and updates the Kerberos configuration settings.
 */
@Component
public class KerberosSettingsService implements IConfigEntityFunctions<KerberosSettingsType>  {

    public static final String KERBEROS_ENABLED = "wgserver.kerberos.enabled";
    public static final String KERBEROS_DB_CLASSES = "wgserver.kerberos.dbclasses";
    public static final String KERBEROS_KEYTAB = "wgserver.kerberos.keytab";
    private final ImmutableSet<String> m_configKeys;

    private final IGeneratedConfigurationReader m_generatedConfigurationReader;
    /**
     * Constructor for spring initialization.
     */
    @Autowired
    public  KerberosSettingsService(IGeneratedConfigurationReader generatedConfigurationReader) {
        m_generatedConfigurationReader = generatedConfigurationReader;
        // The set holds four keys: the three property names plus the client file service key for
        // the keytab. The get() finds a value because the switch in getClientFileServiceKey maps
        // KERBEROS_KEYTAB to a present Optional.
        m_configKeys =
                ImmutableSet.of(
                        KERBEROS_ENABLED,
                        KERBEROS_DB_CLASSES,
                        KERBEROS_KEYTAB,
                        getClientFileServiceKey(KERBEROS_KEYTAB).get()
                );
    }

    public String name() {
        return "kerberosSettings";
    }

    @Override
    public KerberosSettingsType fromKeys(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }
        KerberosSettingsType rval = new KerberosSettingsType();
        rval.setEnabled(settings.getBoolean(KERBEROS_ENABLED));
        rval.setDBClasses(settings.getString(KERBEROS_DB_CLASSES));
        // The keytab is read back only as a file id, taken from the client file service key rather
        // than from KERBEROS_KEYTAB.
        rval.setKeytabFileId(settings.getString(getClientFileServiceKey(KERBEROS_KEYTAB).get()));
        return rval;
    }


    @Override
    public KerberosSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }
        KerberosSettingsType rval = new KerberosSettingsType();
        // Each field is set only when its key exists in settings. A field whose key is absent
        // keeps whatever a newly constructed KerberosSettingsType holds.
        if (settings.containsKey(KERBEROS_ENABLED)) {
            rval.setEnabled(settings.getBoolean(KERBEROS_ENABLED));
        }
        if (settings.containsKey(KERBEROS_DB_CLASSES)) {
            rval.setDBClasses(settings.getString(KERBEROS_DB_CLASSES));
        }
        if (settings.containsKey(getClientFileServiceKey(KERBEROS_KEYTAB).get())) {
            rval.setKeytabFileId(settings.getString(getClientFileServiceKey(KERBEROS_KEYTAB).get()));
        }
        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(KerberosSettingsType entityData) throws Exception {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        ServiceUtils.setIfPresent(userSettings, KERBEROS_ENABLED, entityData.getEnabled());
        ServiceUtils.setIfPresent(userSettings, KERBEROS_DB_CLASSES, entityData.getDBClasses());
        // The keytab is written twice: the file goes under KERBEROS_KEYTAB and its id goes under
        // the client file service key.
        ServiceUtils.setIfPresent(userSettings, KERBEROS_KEYTAB, entityData.getKeytabFile());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(KERBEROS_KEYTAB).get(), entityData.getKeytabFileId());
        return userSettings;
    }

    @Override
    public void validate(KerberosSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception {
        // Works on a copy, so the caller's settingsForValidation is left unchanged while
        // validation sees it merged with the entity's keys.
        IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        pendingSettings.mergeWith(toKeys(entityData));
        Boolean enabled = pendingSettings.getBoolean(KERBEROS_ENABLED);
        // When Kerberos is disabled, no check runs. When it is enabled, the general authentication
        // config is checked first. Then a keytab file is required for
        // CFS_KERBEROS_KEYTAB/KERBEROS_KEYTAB, and a missing file reports
        // errors.auth.identity.kerb_file_not_found.
        if (enabled) {
            AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);
            AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
                    CfsConfigurations.CFS_KERBEROS_KEYTAB, KERBEROS_KEYTAB, pendingSettings,
                    "errors.auth.identity.kerb_file_not_found"
            );
        }
    }

    @Override
    public Set<String> backingConfigKeys() {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Only KERBEROS_KEYTAB has a client file service key, and any other key yields an empty
     * Optional. Because this is a switch on a String, a null configKey throws
     * NullPointerException.
     */
    @Override
    public Optional<String> getClientFileServiceKey(String configKey) {
        switch (configKey) {
            case KERBEROS_KEYTAB:
                return Optional.of(CfsConfigurations.CFS_KERBEROS_KEYTAB.toString());
            default:
                return Optional.empty();
        }
    }
}
