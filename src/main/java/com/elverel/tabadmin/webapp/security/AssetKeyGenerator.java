/*
 * Runs asset key jobs in three variants: an initial key, a replacement key and a key saved without
 * touching pgsql. Each variant goes through generateAssetKeyInternal, which always generates and
 * saves the key through AssetKeyJobActions. For a replacement it then runs the reconfigure job.
 * When pgsql is to be updated, it opens a backup/restore connection, writes the key metadata and,
 * for a replacement, re-encrypts. The getStepCount methods return the step totals a caller needs
 * for job progress, so they must stay in line with the steps the matching variant runs.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.collect.ImmutableList;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.ReconfigureJob;
import com.elverel.tabadmin.webapp.asyncjobs.steps.AssetKeySteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestorePgsqlInteractionsSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.BackupRestorePgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Most of the injected collaborators are only handed on to each new
 * BackupRestorePgsqlInteractions.
 */
@Component
public class AssetKeyGenerator {

    private static Logger s_logger = LoggerFactory.getLogger(AssetKeyGenerator.class);
    private final JobStepRunner m_stepRunner;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final TopologyService m_topologyService;
    private final AssetKeyJobActions m_assetKeyJobActions;
    private final ReconfigureJob m_reconfigureJob;
    private final IConfiguration m_configuration;

    @Autowired
    public AssetKeyGenerator(
            JobStepRunner jobStepRunner,
            TopologyStore topologyStore,
            ServerNodeStore serverNodeStore,
            PostgresTopologyHelper postgresTopologyHelper,
            ServicePortsService servicePortsService,
            NodeInfoService nodeInfoService,
            ServiceStatusWatcher serviceStatusWatcher,
            TopologyService topologyService,
            AssetKeyJobActions assetKeyJobActions,
            ReconfigureJob reconfigureJob,
            IConfiguration configuration
    ) {
        m_stepRunner = jobStepRunner;
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_postgresTopologyHelper = postgresTopologyHelper;
        m_nodeInfoService = nodeInfoService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_topologyService = topologyService;
        m_servicePortsService = servicePortsService;
        m_assetKeyJobActions = assetKeyJobActions;
        m_reconfigureJob = reconfigureJob;
        m_configuration = configuration;
    }

    /**
     * Generates and writes an asset key that is added to pgsql.
     */
    public void generateInitialAssetKey(AsyncJobType jobInfo) throws Exception {
        // Flags are (existingAssetKey=false, shouldUpdatePgsql=true): generate, save and write
        // metadata, with no reconfigure and no re-encryption.
        generateAssetKeyInternal(jobInfo, false, true);
    }

    /**
     * Generates a key that will be replacing a previous asset key.
     * Also handles reconfiguring, updating pgsql and re-encryption.
     */
    public void generateNewAssetKeyAndUpdatePgsql(AsyncJobType jobInfo) throws Exception {
        // Both flags are true, so this is the only variant that reconfigures and re-encrypts.
        generateAssetKeyInternal(jobInfo, true, true);
    }

    /**
     * Generates and saves a new asset key without updating pgsql.
     */
    public void generateNewAssetKey(AsyncJobType jobInfo) throws Exception {
        // Both flags are false, so only the generate and save steps run.
        generateAssetKeyInternal(jobInfo, false, false);
    }


    /**
     * Returns the id assigned by the save step, which the pgsql metadata write needs afterwards.
     */
    public int generateAndSaveAssetKey(AsyncJobType jobInfo) throws Exception {
        final String assetKey = m_assetKeyJobActions.generateAssetKey(jobInfo);
        return m_assetKeyJobActions.saveAssetKey(jobInfo, assetKey);
    }

    /**
     * Writes an asset key to pgsql.
     */
    public void saveAssetKeyMetaDataToPgsql(AsyncJobType jobInfo, int assetKeyId) throws Exception {
        // Try-with-resources closes the interactions object even if the metadata write throws.
        // This path only connects and does not start services.
        try (BackupRestorePgsqlInteractions backupRestorePgsqlInteractions = getBackupRestoreInteractions(jobInfo)) {
            final BackupRestore.Client backupRestoreClient = backupRestorePgsqlInteractions.connect();
            m_assetKeyJobActions.writeMetadataToPgsql(jobInfo, assetKeyId, backupRestoreClient);
        }
    }

    /**
     * Counts 3 asset key steps plus the 1 connect step, giving 4.
     */
    public int getStepCountForInitialAssetKey(AsyncJobType jobInfo) {
        final List<AssetKeySteps> assetKeySteps = ImmutableList.of(
                AssetKeySteps.GenerateAssetKey,
                AssetKeySteps.SaveAssetKey,
                AssetKeySteps.SaveAssetKeyMetaData);
        final List<BackupRestorePgsqlInteractionsSteps> backupRestoreServiceSteps = ImmutableList.of(
                BackupRestorePgsqlInteractionsSteps.ConnectToBackupRestoreService);
        return assetKeySteps.size() + backupRestoreServiceSteps.size();
    }

    /**
     * 2 steps, matching the generate and save calls in generateNewAssetKey.
     */
    public int getStepCountForNewAssetKey() {
        final List<AssetKeySteps> assetKeySteps = ImmutableList.of(
                AssetKeySteps.GenerateAssetKey,
                AssetKeySteps.SaveAssetKey);
        return assetKeySteps.size();
    }

    /**
     * Counts the steps of generating a new asset key with a pgsql update, including the reconfigure job.
     *
     * @return number of steps for job tracking
     */
    public int getStepCountForNewAssetKeyWithPgsqlUpdate(AsyncJobType jobInfo) {

        final List<AssetKeySteps> assetKeySteps = ImmutableList.of(
                AssetKeySteps.GenerateAssetKey,
                AssetKeySteps.SaveAssetKey,
                AssetKeySteps.SaveAssetKeyMetaData,
                AssetKeySteps.RunReEncryption);

        // Starts at 4, adds every BackupRestorePgsqlInteractionsSteps constant rather than only
        // the connect step, then adds the reconfigure job's own total for this job.
        int result = assetKeySteps.size();

        // Connects to backup/restore service
        result += BackupRestorePgsqlInteractionsSteps.values().length;

        // Steps of the reconfigure job
        result += m_reconfigureJob.getTotalSteps(jobInfo);

        return result;
    }

    public boolean doesAssetKeyExist(AsyncJobType jobInfo, final int assetKeyId) throws Exception {
        try (BackupRestorePgsqlInteractions interactions = getBackupRestoreInteractions(jobInfo)) {
            BackupRestore.Client backupRestoreClient = interactions.connect();
            return backupRestoreClient.doesAssetKeyExist(assetKeyId);
        }
    }

    /**
     * Order matters here. The key is saved before the reconfigure job runs, and re-encryption
     * reuses the same client only after its metadata is written.
     */
    private void generateAssetKeyInternal(AsyncJobType jobInfo, boolean existingAssetKey, boolean shouldUpdatePgsql) throws Exception {
        s_logger.debug("Generating new asset key.");
        int id = generateAndSaveAssetKey(jobInfo);

        if (existingAssetKey) {
            // With the SecureAssetKeys feature on, only the configuration update runs instead of
            // the full reconfigure job.
            if (isSecuringAssetKeysOnPremEnabled()) {
                s_logger.info("Secure AssetKeys is enabled, so promoting assetKeys in Config for regenInternalJob");
                m_reconfigureJob.runUpdateConfiguration(jobInfo);
            } else {
                m_reconfigureJob.run(jobInfo);
            }
        }

        if (shouldUpdatePgsql) {
            try (BackupRestorePgsqlInteractions interactions = getBackupRestoreInteractions(jobInfo)) {
                // Unlike the plain connect paths, this one also starts services before connecting.
                BackupRestore.Client client = interactions.startServicesAndConnect();
                m_assetKeyJobActions.writeMetadataToPgsql(jobInfo, id, client);

                if (existingAssetKey) {
                    // run re-encryption
                    m_assetKeyJobActions.runReEncryption(jobInfo, client);
                }
            }
        }
    }

    /**
     * A new interactions object is built on every call, and the caller closes it with
     * try-with-resources.
     */
    private BackupRestorePgsqlInteractions getBackupRestoreInteractions(AsyncJobType jobInfo) {
        return new BackupRestorePgsqlInteractions(jobInfo, m_stepRunner, m_postgresTopologyHelper, m_topologyStore,
                m_serverNodeStore, m_servicePortsService, m_nodeInfoService, m_topologyService, m_serviceStatusWatcher, m_configuration);
    }

    private boolean isSecuringAssetKeysOnPremEnabled() {
        // getRequiredProperty is expected to fail when the flag is absent, rather than defaulting
        // to false.
        return m_configuration.getRequiredProperty("features.SecureAssetKeys", Boolean.class);
    }
}
