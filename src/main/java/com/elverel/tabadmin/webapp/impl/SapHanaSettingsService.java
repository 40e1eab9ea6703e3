/*
 * Maps SAP HANA single sign-on settings between a flat key/value configuration and a
 * SapHanaSettingsType view model, in both directions. toKeys flattens the model and skips null
 * fields, fromKeys and fromKeysPartialForDiff rebuild the model, and validate merges the flattened
 * model over the current settings before checking the certificate and key files. The certificate
 * and the key each live under two keys: the plain file-name key, and a client file service key
 * from getClientFileServiceKey that holds the file id. m_configKeys lists all seven keys.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.viewmodels.SapHanaSettingsType;

import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SapHanaSettingsService implements IConfigEntityFunctions<SapHanaSettingsType> {

    public static final String ENABLED = "wgserver.sap_hana_sso.enabled";
    public static final String USERNAME_FORMAT = "wgserver.sap_hana_sso.username.format";
    public static final String USERNAME_CASE = "wgserver.sap_hana_sso.username.case";
    public static final String CERT_FILE = "wgserver.sap_hana_sso.saml.cert.file.name";
    public static final String KEY_FILE = "wgserver.sap_hana_sso.saml.key.file.name";

    /**
     * Built during instance initialization by calling getClientFileServiceKey, which depends only
     * on its argument, so the call works before construction ends. The get() calls cannot fail
     * because CERT_FILE and KEY_FILE both map to present values.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
            ENABLED, USERNAME_FORMAT, USERNAME_CASE,
            CERT_FILE, KEY_FILE,
            getClientFileServiceKey(CERT_FILE).get(),
            getClientFileServiceKey(KEY_FILE).get());

    public String name() {
        return "sapHanaSettings";
    }

    @Override
    public SapHanaSettingsType fromKeys(final IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        SapHanaSettingsType rval = new SapHanaSettingsType();

        // Every key is read unconditionally. The file ids come from the client file service keys,
        // and the plain CERT_FILE and KEY_FILE names are never read back into the model.
        rval.setEnabled(settings.getBoolean(ENABLED));
        rval.setUsernameFormat(settings.getString(USERNAME_FORMAT));
        rval.setUsernameCase(settings.getString(USERNAME_CASE));
        rval.setCertFileId(settings.getString(getClientFileServiceKey(CERT_FILE).get()));
        rval.setKeyFileId(settings.getString(getClientFileServiceKey(KEY_FILE).get()));

        return rval;
    }

    @Override
    public SapHanaSettingsType fromKeysPartialForDiff(final IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        SapHanaSettingsType rval = new SapHanaSettingsType();

        // Each field is set only when its key is present, so absent keys leave their fields null
        // and the result shows only what the given settings contain.
        if (settings.containsKey(ENABLED)) {
            rval.setEnabled(settings.getBoolean(ENABLED));
        }

        if (settings.containsKey(USERNAME_FORMAT)) {
            rval.setUsernameFormat(settings.getString(USERNAME_FORMAT));
        }

        if (settings.containsKey(USERNAME_CASE)) {
            rval.setUsernameCase(settings.getString(USERNAME_CASE));
        }

        // Here the value under the client file service key is stored as the file id, as fromKeys
        // does.
        if (settings.containsKey(getClientFileServiceKey(CERT_FILE).get())) {
            rval.setCertFileId(settings.getString(getClientFileServiceKey(CERT_FILE).get()));
        }

        if (settings.containsKey(getClientFileServiceKey(KEY_FILE).get())) {
            rval.setKeyFileId(settings.getString(getClientFileServiceKey(KEY_FILE).get()));
        }

        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(final SapHanaSettingsType entityData) {
        // entityData must not be null. setIfPresent skips null fields, so a model with only
        // enabled set yields settings holding just ENABLED.
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, ENABLED, entityData.getEnabled());
        ServiceUtils.setIfPresent(userSettings, USERNAME_FORMAT, entityData.getUsernameFormat());
        ServiceUtils.setIfPresent(userSettings, USERNAME_CASE, entityData.getUsernameCase());
        ServiceUtils.setIfPresent(userSettings, CERT_FILE, entityData.getCertFile());
        ServiceUtils.setIfPresent(userSettings, KEY_FILE, entityData.getKeyFile());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(CERT_FILE).get(), entityData.getCertFileId());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(KEY_FILE).get(), entityData.getKeyFileId());

        return userSettings;
    }

    @Override
    public void validate(final SapHanaSettingsType entityData, final IConfigurationSettings settingsForValidation)
           throws Exception {
        // Works on a copy so the caller's settings stay unchanged. The pending model is merged
        // over it, so a request that changes only the username format is still checked against the
        // stored enabled flag and files.
        IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        pendingSettings.mergeWith(toKeys(entityData));

        // The files are checked only when the merged result is enabled, so disabling SSO needs no
        // certificate or key.
        if (pendingSettings.getBoolean(ENABLED)) {
            AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
                    CfsConfigurations.CFS_SAP_HANA_CERT_FILE,
                    CERT_FILE,
                    pendingSettings,
                    "errors.auth.saml_cert_file_not_found");
            AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
                    CfsConfigurations.CFS_SAP_HANA_KEY_FILE,
                    KEY_FILE,
                    pendingSettings,
                    "errors.auth.saml_key_file_not_found");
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

    @Override
    public Optional<String> getClientFileServiceKey(final String configKey) {
        // A switch on a String throws NullPointerException for a null configKey. Keys other than
        // the two file names get an empty Optional.
        switch (configKey) {
            case CERT_FILE:
                return Optional.of(CfsConfigurations.CFS_SAP_HANA_CERT_FILE.toString());
            case KEY_FILE:
                return Optional.of(CfsConfigurations.CFS_SAP_HANA_KEY_FILE.toString());
            default:
                return Optional.empty();
        }
    }

}
