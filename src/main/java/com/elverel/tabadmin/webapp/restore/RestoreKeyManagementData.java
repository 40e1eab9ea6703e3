/*
 * Merges the key management store from a backup's configuration into the pending configuration,
 * and on rollback merges back the values it overwrote. Begin checks the feature flag and that the
 * backup config holds kms.persistent_store. It then decrypts only that key, asks
 * KeyManagementStoreManager for the joined-store changes, records the current value of each
 * changed key, merges the changes and reconfigures if the store value moved. Commit does nothing.
 * Rollback compares the recorded values with the requested configuration and re-merges them only
 * if any differ. m_originalKmsData is the state shared between begin and rollback.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.vallalor.keymanagement.service.manager.KeyManagementStoreManager;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.ReconfigureJob;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreKeyManagementData implements IRestoreActions {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreKeyManagementData.class);

    private final IConfiguration m_springEnvironment;
    private final ConfigurationService m_configurationService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final ReconfigureJob m_reconfigureJob;
    private final RestoreTsbakFiles m_restoreTsbakFiles;
    /**
     * Maps each key changed by the last merge to the value it had in the requested configuration
     * before that merge; it stays empty when no merge happened.
     */
    private Map<String, String> m_originalKmsData;

    @Autowired
    public RestoreKeyManagementData(
            IConfiguration springEnvironment,
            ConfigurationService configurationService,
            ServiceStatusWatcher serviceStatusWatcher,
            ReconfigureJob reconfigureJob,
            RestoreTsbakFiles restoreTsbakFiles) {
        m_springEnvironment = springEnvironment;
        m_configurationService = configurationService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_reconfigureJob = reconfigureJob;
        m_restoreTsbakFiles = restoreTsbakFiles;
        // Starts empty, so a rollback before any begin finds nothing to undo.
        m_originalKmsData = Collections.emptyMap();
    }

    @Override
    public void runBeginStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment servicesPerNode,
            RestoreJobParam params) {
        try {
            // Reset outside the step, so a begin that fails before merging leaves rollback with
            // nothing to restore.
            m_originalKmsData = Collections.emptyMap(); // reset the data from any previous run
            stepRunner.runStep(jobInfo, RestoreSteps.RestoreKeyManagementService, Collections.emptyList(), () -> {
                restoreKMSData(params, jobInfo);
            });
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    @VisibleForTesting
    protected void restoreKMSData(RestoreJobParam params, AsyncJobType jobInfo) throws Exception {
        // verify KMS is enabled
        if (!m_springEnvironment.getRequiredProperty("features.KMS_EncryptionAtRest", Boolean.class)) {
            LOGGER.info("KMS is disabled, skipping restore");
            return;
        }
        // Any failure while reading the backup's config is treated as a pre-KMS backup and
        // skipped. A failure in the decrypting pass below still propagates.
        try {
            IConfigurationSettings configFromBackup = RestoreTsbakFiles
                    .extractUserConfigurationSettingsFromTsBakFile(params.getTsbakPath());
            if (!configFromBackup.containsKey("kms.persistent_store")) {
                LOGGER.info("The configuration in the backup does not contain the KMS store, assuming pre-KMS backup");
                return;
            }
        } catch (Exception e) {
            LOGGER.info("Could not access configuration file, assuming pre-KMS backup");
            return;
        }

        // Only the KMS store entry is decrypted from the backup's user configuration.
        final Set<String> KMS_CONFIG_KEYS_TO_RESTORE = Collections.singleton("kms.persistent_store");
        RestoreTsbakFiles.withDecryptedUserConfigFromTsbakFile(
                params.getTsbakPath(),
                KMS_CONFIG_KEYS_TO_RESTORE,
                this::restoreKMSDataFromConfig);

        // Reconfiguration runs only when the merge actually changed the store value in pending
        // configuration.
        if (hasPendingKeyManagementChanges(m_configurationService)) {
            // apply the pending configuration changes
            m_reconfigureJob.runUpdateConfiguration(jobInfo);
        }
    }

    /**
     * Returns Void because withDecryptedUserConfigFromTsbakFile takes a callback that returns a
     * value.
     */
    private Void restoreKMSDataFromConfig(IConfigurationSettings configFromBackup) throws Exception {
        IConfigurationSettings existingConfiguration = m_configurationService.getRequestedConfiguration();

        LOGGER.info("Merging Key Management Stores");
        // compute the configuration changes needed to join the KMS store from the backup
        Map<String, String> resultingKmsData = KeyManagementStoreManager
                .generateConfigChangesForJoinedKms(existingConfiguration::getString,
                        configFromBackup::getString);

        // save original data in case there is a rollback
        m_originalKmsData = new HashMap<>();
        // Read from the requested configuration, which the merge below does not change, so these
        // are the pre-restore values.
        for (String key : resultingKmsData.keySet()) {
            String originalValue = existingConfiguration.getString(key);
            m_originalKmsData.put(key, originalValue);
        }

        // The unmodifiable view also retypes the String values as Object to fit
        // mergePendingConfiguration's parameter.
        Map<String, Object> mergedConfig = Collections.unmodifiableMap(resultingKmsData);
        m_configurationService.mergePendingConfiguration(mergedConfig);

        return null;
    }

    @Override
    public void runCommitStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment topologyDeployment,
            RestoreJobParam params) {
        // intentional noop for kms key management data restore
    }

    @Override
    public void runRollbackStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment servicesPerNode,
            RestoreJobParam params) {
        try {
            stepRunner.runStep(jobInfo, RestoreSteps.RollbackKeyManagementService, Collections.emptyList(), () -> {
                rollbackKMSData(jobInfo);
            });
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private void rollbackKMSData(AsyncJobType jobInfo) throws Exception {
        if (!m_springEnvironment.getRequiredProperty("features.KMS_EncryptionAtRest", Boolean.class)) {
            LOGGER.info("KMS is disabled, skipping rollback");
            return;
        }

        boolean needToApplyOldConfig = false;
        // An empty map means begin never merged anything, so there is nothing to compare.
        if (!m_originalKmsData.isEmpty()) {
            IConfigurationSettings configurationSettings = m_configurationService.getRequestedConfiguration();
            for (String configKey : m_originalKmsData.keySet()) {
                // check if the current config values are the same as the old values.
                String newValue = configurationSettings.getString(configKey);
                String originalValue = m_originalKmsData.get(configKey);
                // One differing key is enough. For example, an original "A" with a current "B"
                // triggers a re-merge of every recorded key.
                if (!originalValue.equals(newValue)) {
                    needToApplyOldConfig = true;
                    break;
                }
            }
        }

        if (!needToApplyOldConfig) {
            LOGGER.info("Nothing to roll back");
            return;
        }

        LOGGER.info("Rolling back Key Management data.");
        // Every recorded key is merged back, including those whose values already match.
        Map<String, Object> originalConfig = Collections.unmodifiableMap(m_originalKmsData);
        m_configurationService.mergePendingConfiguration(originalConfig);

        if (hasPendingKeyManagementChanges(m_configurationService)) {
            // apply the pending configuration changes
            m_reconfigureJob.runUpdateConfiguration(jobInfo);
        }
    }

    /**
     * Compares the kms.persistent_store value in pending configuration with the one in requested
     * configuration; a difference means a merge is waiting to be applied.
     */
    private static boolean hasPendingKeyManagementChanges(ConfigurationService configurationService) throws Exception {
        Object kmsInPendingConfig = configurationService.getPendingConfiguration()
                .get("kms.persistent_store");
        Object kmsInCurrentConfig = configurationService.getRequestedConfiguration()
                .get("kms.persistent_store");
        return !kmsInPendingConfig.equals(kmsInCurrentConfig);
    }

    public int getTotalSteps(RestoreJobParam params) {
        // Always reports the reconfigure job's step count, even when KMS is disabled or no
        // reconfiguration turns out to be needed.
        return m_reconfigureJob.getTotalSteps();
    }

    @VisibleForTesting
    void setOriginalKmsData(Map<String, String> data) {
        m_originalKmsData = data;
    }
}
