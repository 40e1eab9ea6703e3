/*
 * Restores asset keys as part of a restore job, in three phases. The begin phase reads keys from
 * an explicit key file, from the backup's asset_keys.yml, or, when on-prem securing is enabled,
 * from the backup's config.yml. It compares them with the server's keys and picks one of three
 * restore types. The commit phase re-encrypts database data only when the backup had no keys, and
 * rollback undoes whatever begin changed. The restore type, the previous server keys and the
 * previous non-default-key flag live in instance fields set by restoreAssetKeys, so commit and
 * rollback act on the state left by the last begin on this instance. getTotalSteps classifies the
 * backup separately, as a dry run, to size the job.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.assetkeys.AssetKeysFileHelper;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.ReconfigureJob;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestorePgsqlInteractionsSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSteps;
import com.elverel.tabadmin.webapp.config.BackupRestoreConfigurationUtils;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.BackupRestorePgsqlInteractions;
import com.elverel.tabadmin.webapp.security.AssetKeyJobActions;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component this is normally one shared instance, so the three mutable fields below
 * carry state from one job to the next; restoreAssetKeys clears them at the start of every run.
 */
@Component
public class RestoreAssetKeys implements IRestoreActions {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreAssetKeys.class);

    private final IConfiguration m_springEnvironment;
    private final AssetKeyJobActions m_assetKeyJobActions;
    private final RestoreTsbakFiles m_restoreTsbakFiles;
    private final AssetKeysService m_assetKeysService;
    private final ReconfigureJob m_reconfigureJob;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final TopologyService m_topologyService;

    /**
     * Stays null until restoreAssetKeys classifies the backup; the commit and rollback paths
     * branch on it.
     */
    private AssetKeysRestoreType m_assetKeysRestoreType;
    /**
     * Set only for BACKUP_KEYS_DONT_MATCH_SERVER_KEYS, just before the server keys are
     * overwritten; rollback writes it back.
     */
    private Map<Integer, String> m_prevServerAssetKeys;
    /**
     * A boxed Boolean so that null can mean "not captured"; it is set only for BACKUP_HAS_NO_KEYS.
     */
    private Boolean m_isNonDefaultKeyUsed;

    enum AssetKeysRestoreType {
        // Backup file asset keys match those of current server, no action required
        BACKUP_KEYS_MATCH_SERVER_KEYS,
        // Backup file asset keys do not match those of the current server, asset keys
        // need to be saved over the current ones and the configuration reapplied
        BACKUP_KEYS_DONT_MATCH_SERVER_KEYS,
        // Backup file contains no asset keys, re-encryption needs to be run
        BACKUP_HAS_NO_KEYS
    }

    /**
     * Carries the incoming keys together with their classification, so restoreAssetKeys can save
     * them without reading the backup a second time.
     */
    private class IncomingAssetKeysResult {
        public final AssetKeysRestoreType m_restoreType;
        public final Map<Integer, String> m_incomingAssetKeys;

        public IncomingAssetKeysResult(AssetKeysRestoreType restoreType, Map<Integer, String> incomingAssetKeys) {
            m_restoreType = restoreType;
            m_incomingAssetKeys = incomingAssetKeys;
        }
    }

    @Autowired
    public RestoreAssetKeys(
            IConfiguration springEnvironment,
            AssetKeyJobActions assetKeyJobActions,
            RestoreTsbakFiles restoreTsbakFiles,
            AssetKeysService assetKeysService,
            ReconfigureJob reconfigureJob,
            TopologyStore topologyStore,
            ServerNodeStore serverNodeStore,
            PostgresTopologyHelper postgresTopologyHelper,
            ServicePortsService servicePortsService,
            NodeInfoService nodeInfoService,
            TimeoutService timeoutService,
            ServiceStatusWatcher serviceStatusWatcher,
            TopologyService topologyService
    ) {
        m_springEnvironment = springEnvironment;
        m_assetKeyJobActions = assetKeyJobActions;
        m_restoreTsbakFiles = restoreTsbakFiles;
        m_assetKeysService = assetKeysService;
        m_reconfigureJob = reconfigureJob;
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_postgresTopologyHelper = postgresTopologyHelper;
        m_nodeInfoService = nodeInfoService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_topologyService = topologyService;
        m_servicePortsService = servicePortsService;
    }

    @Override
    public void runBeginStep(
            JobStepRunner stepRunner,
            AsyncJobType jobInfo,
            TopologyDeployment servicesPerNode,
            RestoreJobParam params
    ) {
        try {
            stepRunner.runStep(jobInfo, RestoreSteps.RestoreAssetKeys, Collections.emptyList(),
                    () -> restoreAssetKeys(params));
            // The restore type is read from the field that the step's lambda just set; the
            // matching and no-keys cases need no reconfiguration here.
            if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_KEYS_DONT_MATCH_SERVER_KEYS) {
                if (m_assetKeysService.isSecuringAssetKeysOnPremEnabled()) {
                    // set the configstore keys to the restored keys and run the apply step
                    m_reconfigureJob.runUpdateConfiguration(jobInfo);
                } else {
                    // just run the apply step
                    m_reconfigureJob.run(jobInfo);
                }
            }
        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged, and checked ones from runStep are
            // wrapped, so the method needs no throws clause.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void runCommitStep(
            JobStepRunner stepRunner,
            AsyncJobType jobInfo,
            TopologyDeployment topologyDeployment,
            RestoreJobParam params
    ) {
        try {
            // commitAssetKeys does work only when begin classified the backup as
            // BACKUP_HAS_NO_KEYS; otherwise the step completes without changes.
            stepRunner.runStep(jobInfo, RestoreSteps.CommitAssetKeys, Collections.emptyList(), () -> {
                commitAssetKeys(jobInfo, stepRunner);
            });
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void runRollbackStep(
            JobStepRunner stepRunner,
            AsyncJobType jobInfo,
            TopologyDeployment topologyDeployment,
            RestoreJobParam params
    ) {
        try {
            stepRunner.runStep(jobInfo, RestoreSteps.RollbackAssetKeys, Collections.emptyList(),
                    () -> rollbackAssetKeys());
            // After the previous keys are written back, the apply step runs through run(),
            // whatever the on-prem securing setting is.
            if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_KEYS_DONT_MATCH_SERVER_KEYS) {
                m_reconfigureJob.run(jobInfo);
            }
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads and classifies the backup again without touching the instance fields. For example,
     * matching keys give 0 steps, and a backup with no keys gives 2 plus the number of
     * BackupRestorePgsqlInteractionsSteps constants.
     */
    public int getTotalSteps(RestoreJobParam params) {
        // Do a dry-run of the backup file validation
        AssetKeysRestoreType assetKeysRestoreType = getIncomingAssetKeys(params).m_restoreType;
        switch (assetKeysRestoreType) {
        case BACKUP_KEYS_MATCH_SERVER_KEYS:
            return 0; // no keys need to be activated
        case BACKUP_KEYS_DONT_MATCH_SERVER_KEYS:
            return m_reconfigureJob.getTotalSteps();
        case BACKUP_HAS_NO_KEYS:
            return 2 + BackupRestorePgsqlInteractionsSteps.values().length;
        // Cannot be reached while the enum has only its three constants; it guards against a
        // constant being added without updating this switch.
        default:
            throw new IllegalArgumentException("Unknown restore type " + assetKeysRestoreType);
        }
    }

    /**
     * An empty incoming map means BACKUP_HAS_NO_KEYS even if the server has keys. Otherwise
     * Map.equals compares every id and value, so backup {1:"a"} against server {1:"a", 2:"b"}
     * gives BACKUP_KEYS_DONT_MATCH_SERVER_KEYS.
     */
    private IncomingAssetKeysResult getIncomingAssetKeys(RestoreJobParam params) {
        final AssetKeysRestoreType restoreType;
        final Map<Integer, String> incomingAssetKeys = tryReadAssetKeysFromBackup(params);

        if (!incomingAssetKeys.isEmpty()) {
            final Map<Integer, String> serverAssetKeys = m_assetKeysService.getAssetKeys();
            if (incomingAssetKeys.equals(serverAssetKeys)) {
                restoreType = AssetKeysRestoreType.BACKUP_KEYS_MATCH_SERVER_KEYS;
            } else {
                restoreType = AssetKeysRestoreType.BACKUP_KEYS_DONT_MATCH_SERVER_KEYS;
            }
        } else {
            restoreType = AssetKeysRestoreType.BACKUP_HAS_NO_KEYS;
        }
        return new IncomingAssetKeysResult(restoreType, incomingAssetKeys);
    }

    @VisibleForTesting
    protected void restoreAssetKeys(RestoreJobParam params) {
        // Cleared first so that, if classification throws, rollback sees no stale values from an
        // earlier job and does nothing.
        m_assetKeysRestoreType = null;
        m_prevServerAssetKeys = null;
        m_isNonDefaultKeyUsed = null;
        final IncomingAssetKeysResult incomingAssetKeysResult = getIncomingAssetKeys(params);
        m_assetKeysRestoreType = incomingAssetKeysResult.m_restoreType;
        if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_KEYS_DONT_MATCH_SERVER_KEYS) {
            // save off previous keys in case we fail and need to roll back
            m_prevServerAssetKeys = m_assetKeysService.getAssetKeys();
            // overwrite the current asset keys with the ones from the backup
            m_assetKeysService.saveAndOverwriteCurrentAssetKeys(incomingAssetKeysResult.m_incomingAssetKeys);
        } else if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_HAS_NO_KEYS) {
            // remember the previous flag so a rollback can reset it
            m_isNonDefaultKeyUsed = m_assetKeysService.isNonDefaultKeyUsed();
            // The flag is changed only when it was false, so rollback later resets it to false in
            // exactly that case.
            if (!m_isNonDefaultKeyUsed) {
                LOGGER.debug("Asset keys are being restored but non-default key wasn't in use before. "
                        + "This is an expected part of tsm->tsm upgrade.");
                m_assetKeysService.setIsNonDefaultKeyUsed(true);
            }
        }
        // Reached only when classification succeeded, so the type is never null here.
        LOGGER.info("Asset key restore type is {}.", m_assetKeysRestoreType.toString());
    }

    /**
     * Read the asset keys for a restore, falling back to the backup's config.yml when
     * securing asset keys on premises is enabled.
     * @param params the user parameters
     * @return a map of asset keys keyed by asset key id or an empty map
     */
    private Map<Integer, String> tryReadAssetKeysFromBackup(RestoreJobParam params) {
        // Order of precedence: the explicit key file or the tsbak's asset_keys.yml first, then
        // config.yml only when that result is empty and on-prem securing is enabled.
        Map<Integer, String> incomingAssetKeys = tryReadAssetKeysFromFile(params);
        if (m_assetKeysService.isSecuringAssetKeysOnPremEnabled()) {
            // If there is no asset_keys.yml load keys from the backup file config.yml
            return incomingAssetKeys.isEmpty() ? tryReadAssetKeysFromConfig(params.getTsbakPath()) : incomingAssetKeys;
        } else {
            return incomingAssetKeys;
        }
    }

    /**
     * An explicit asset key path is tried first. If it is absent or yields an empty map, the
     * asset_keys.yml inside the tsbak is tried. A missing tsbak path or a missing entry gives an
     * empty map, while an unreadable explicit file fails the whole read.
     */
    private Map<Integer, String> tryReadAssetKeysFromFile(RestoreJobParam params) {
        Map<Integer, String> incomingAssetKeys = new HashMap<>();

        // if local configuration file path is set, try to use that first
        Optional<Path> assetKeyAbsolutePath = getAbsolutePath(params.getAssetKeyPath());
        if (assetKeyAbsolutePath.isPresent()) {
            try {
                incomingAssetKeys = AssetKeysFileHelper.readFile(assetKeyAbsolutePath.get());
                LOGGER.info("Successfully loaded asset keys from file at path {}.", assetKeyAbsolutePath.get());
            } catch (IOException e) {
                // A bad explicit path fails the job instead of falling back to the backup's own
                // keys.
                throw new RuntimeException(
                        "An error occurred while reading the asset key yml file at path " + assetKeyAbsolutePath.get(), e
                );
            }
        }
        // This also covers an explicit file that was read successfully but held no keys.
        if (incomingAssetKeys.isEmpty()) {
            Optional<Path> tsbakPath = getAbsolutePath(params.getTsbakPath());
            if (!tsbakPath.isPresent()) {
                LOGGER.info("No tsbak file present. No asset keys to restore.");
                return incomingAssetKeys;
            }
            try {
                incomingAssetKeys = m_restoreTsbakFiles.extractAssetKeysFromTsBakFile(tsbakPath.get());
                LOGGER.info("Found asset_keys.yml in the backup file.");
            } catch (FileNotFoundException ex) {
                LOGGER.info("No asset_keys.yml file found in the backup file.");
            }
        }
        return incomingAssetKeys;
    }

    @VisibleForTesting
    Map<Integer, String> tryReadAssetKeysFromConfig(Path backupFilePath) {
        LOGGER.info("Loading AssetKeys from config.yml");
        try {
            return RestoreTsbakFiles.withDecryptedUserConfigFromTsbakFile(
                    getAbsolutePath(backupFilePath).get(),
                    Collections.singleton("AssetKeys"),
                    this::fetchAssetKeysFromConfig
            );
        } catch (Exception ex) {
            LOGGER.error("Unable to load AssetKeys from config.yml in the backup file");
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private Map<Integer, String> fetchAssetKeysFromConfig(IConfigurationSettings configFromBackup) {
        // AssetKeysService.parseConfigString turns the stored string into the id-to-key map used
        // everywhere else here.
        String assetKeys = configFromBackup.getString("AssetKeys");
        return AssetKeysService.parseConfigString(assetKeys);
    }

    /**
     * Each branch undoes only what restoreAssetKeys did for that restore type. A null type,
     * meaning begin failed before classification, leaves everything unchanged.
     */
    private void rollbackAssetKeys() {
        if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_KEYS_DONT_MATCH_SERVER_KEYS) {
            // Null when begin failed before the previous keys were saved off, in which case the
            // server keys were never overwritten.
            if (m_prevServerAssetKeys != null) {
                m_assetKeysService.saveAndOverwriteCurrentAssetKeys(m_prevServerAssetKeys);
            }
        } else if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_HAS_NO_KEYS) {
            // Resets the flag only when it was false before the restore, because only then did
            // restoreAssetKeys set it to true.
            if (m_isNonDefaultKeyUsed != null && !m_isNonDefaultKeyUsed) {
                LOGGER.debug("Restore asset keys failed during upgrade. " +
                        "Setting isNonDefaultKeyUsed back to false.");
                // Cleared before the write so that a second rollback on this instance does not
                // repeat the reset.
                m_isNonDefaultKeyUsed = null;
                m_assetKeysService.setIsNonDefaultKeyUsed(false);
            }
        }
    }

    @VisibleForTesting
    protected void commitAssetKeys(AsyncJobType jobInfo, JobStepRunner stepRunner) throws Exception {
        // only need to run the re-encryption when the backup had no asset keys
        if (m_assetKeysRestoreType == AssetKeysRestoreType.BACKUP_HAS_NO_KEYS) {
            // The try-with-resources closes the interactions object even if the metadata write or
            // the re-encryption throws.
            try (BackupRestorePgsqlInteractions interactions = getBackupRestoreInteractions(jobInfo, stepRunner)) {
                BackupRestore.Client client = interactions.startServicesAndConnect();

                // The current key id from ZooKeeper is written before re-encryption runs over the
                // database contents.
                m_assetKeyJobActions.writeMetadataToPgsql(jobInfo, m_assetKeysService.getCurrentAssetKeyIdFromZK(), client);

                // re-encrypt data stored in the database with the current asset keys
                m_assetKeyJobActions.runReEncryption(jobInfo, client);
            }
        }
    }

    /**
     * A new interactions object is built for each commit from the injected services, with this
     * job's info and step runner.
     */
    private BackupRestorePgsqlInteractions getBackupRestoreInteractions(AsyncJobType jobInfo, JobStepRunner stepRunner) {
        return new BackupRestorePgsqlInteractions(
                jobInfo,
                stepRunner,
                m_postgresTopologyHelper,
                m_topologyStore,
                m_serverNodeStore,
                m_servicePortsService,
                m_nodeInfoService,
                m_topologyService,
                m_serviceStatusWatcher,
                m_springEnvironment
        );
    }

    /**
     * A null path gives an empty Optional. An absolute path is returned as it is. A relative path
     * such as "backup.tsbak" is resolved by getFixedFilePath against the directory configured
     * under "basefilepath.backuprestore", and an IOException there becomes a RuntimeException.
     */
    @VisibleForTesting
    public Optional<Path> getAbsolutePath(Path path) {
        if (path == null) {
            return Optional.empty();
        }

        if (path.isAbsolute()) {
            return Optional.of(path);
        }

        try {
            return Optional.of(BackupRestoreConfigurationUtils.getFixedFilePath(
                    m_springEnvironment,
                    "basefilepath.backuprestore",
                    path
            ));
        } catch (IOException e) {
            throw new RuntimeException(
                    String.format(
                            "Unable to get the absolute path to the given backup file %s",
                            path.toString()
                    ), e
            );
        }
    }
}
