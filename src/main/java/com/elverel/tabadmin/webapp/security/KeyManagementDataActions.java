/*
 * Prepares KMS configuration changes and merges them into the pending configuration, without
 * applying them. Initialization and rotation read the requested configuration, with initialization
 * skipped if a persistent store key already exists and rotation requiring one. Mode switching,
 * validation and licensing checks read the Spring configuration instead. Each takes a REST job
 * parameter converted by translateParams. KeyManagementStoreManager produces every change map, and
 * addKmsDataToPendingConfig wraps it as settings before merging.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.base.Strings;
import com.vallalor.keymanagement.service.manager.KeyManagementStoreManager;
import com.vallalor.keymanagement.service.manager.SwitchKmsModeParam;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.asyncjobs.SetKmsModeJobParam;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles the pending configuration changes for bootstrapping/rolling the KMS master key and switching KMS modes.
 */
@Component
public class KeyManagementDataActions {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyManagementDataActions.class);

    private final ConfigurationService m_configurationService;
    private final IConfiguration m_springConfiguration;

    @Autowired
    public KeyManagementDataActions(
            ConfigurationService configurationService,
            IConfiguration springConfiguration) {
        this.m_configurationService = configurationService;
        this.m_springConfiguration = springConfiguration;
    }

    public void initializeKMSData() throws Exception {
        IConfigurationSettings requestedConfiguration = m_configurationService.getRequestedConfiguration();
        // Makes initialization idempotent, so running it twice does not replace an existing store.
        if (requestedConfiguration.containsKey("kms.persistent_store")) {
            LOGGER.info("KMS Store is already present. Skipping initialization.");
            return;
        }
        // Values are looked up lazily from the requested configuration through the getString
        // method reference.
        Map<String, String> kmsData = KeyManagementStoreManager.generateConfigChangesToInitializeKms(requestedConfiguration::getString);

        addKmsDataToPendingConfig(kmsData);
        LOGGER.info("Generated KMS data and wrote to the pending configuration");
    }

    public void rollKmsData() throws Exception {
        IConfigurationSettings requestedConfiguration = m_configurationService.getRequestedConfiguration();
        String oldKmsData = m_configurationService.getRequestedConfiguration().getString("kms.persistent_store");
        // Fails on a missing or empty store value, since rotation needs existing KMS data.
        if (Strings.isNullOrEmpty(oldKmsData)) {
            throw new Exception("KMS was not initialized before rolling.");
        }

        Map<String, String> newKmsData = KeyManagementStoreManager.generateConfigChangesToRotateKms(requestedConfiguration::getString);

        addKmsDataToPendingConfig(newKmsData);
        LOGGER.info("Created rolled KMS master key and wrote to the pending configuration");
    }

    private void addKmsDataToPendingConfig(Map<String, String> kmsData) throws Exception {
        // The read-only view widens the value type to Object for newConfigurationSettings without
        // copying.
        final Map<String, Object> newConfig = Collections.unmodifiableMap(kmsData);
        m_configurationService.mergePendingConfiguration(ConfigurationSettingsImpl.newConfigurationSettings(newConfig));
    }

    public void setKmsDataInPendingConfig(SetKmsModeJobParam restParam) throws Exception {
        SwitchKmsModeParam param = translateParams(restParam);
        // Reads current values from the Spring configuration, unlike initialization and rotation,
        // which read the requested configuration.
        Map<String, String> kmsData = KeyManagementStoreManager.generateConfigChangesToMigrateKms(m_springConfiguration::getProperty, param);
        addKmsDataToPendingConfig(kmsData);
    }

    // assert whether we support the requested type of migration
    public void assertIsValidKmsModeSwitch(IConfiguration config, SetKmsModeJobParam restParam) {
        SwitchKmsModeParam param = translateParams(restParam);
        KeyManagementStoreManager.assertIsValidModeSwitch(config::getProperty, param);
    }

    public boolean isAwsKMSEnabled() {
        // Both feature flags must parse as true; parseBoolean treats null or any text other than a
        // case-insensitive "true" as false.
        return Boolean.parseBoolean(m_springConfiguration.getProperty("features.KMS_EncryptionAtRest"))
                && Boolean.parseBoolean(m_springConfiguration.getProperty("features.AWS_KMS_EncryptionAtRest"));
    }

    public boolean isSubjectToLicensing(SetKmsModeJobParam restParam) {
        SwitchKmsModeParam param = translateParams(restParam);
        return KeyManagementStoreManager.isSubjectToLicensing(m_springConfiguration::getProperty, param);
    }

    public boolean isUsingALicensedKMSMode() {
        return KeyManagementStoreManager.isUsingALicensedMode(m_springConfiguration::getProperty);
    }

    private SwitchKmsModeParam translateParams(SetKmsModeJobParam restParam) {
        // translating from SetKmsModeJobParam to SwitchKmsModeParam
        final SwitchKmsModeParam.Builder paramBuilder = new SwitchKmsModeParam.Builder().withMode(restParam.getTargetMode());
        // An AWS CMK ARN takes precedence, and the Azure vault is used only when no ARN is given.
        // With neither, only the target mode is set.
        if (restParam.getCmkArn() != null) {
            paramBuilder.withAwsCmk(restParam.getCmkArn(), restParam.getCmkRegion());
        } else if (restParam.getAzureKeyVault() != null) {
            paramBuilder.withAzureKeyVault(restParam.getAzureKeyVault(), restParam.getAzureKeyName());
        }
        return paramBuilder.build();
    }
}
