/*
 * Backup action, run as the BackupAssetKeys job step, that writes the asset keys map from
 * AssetKeysService into asset_keys.yml in the controller's data-directory backup_staging.
 * Construction fails when on-prem securing of asset keys is enabled, so the factory's
 * getBackupAssetKeys throws in that mode. The size estimate serializes the same map to a string
 * and charges twice that size to the current node.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.assetkeys.AssetKeysFileHelper;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateBackupSteps;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BackupAssetKeys extends AbstractBackupAction {
    private final BackupActionService m_backupActionService;
    private final ServiceEnvironment m_serviceEnvironment;
    private final AssetKeysService m_assetKeysService;

    protected BackupAssetKeys(
            BackupActionService backupActionService,
            ServiceEnvironment serviceEnvironment,
            AssetKeysService assetKeysService) {
        super(GenerateBackupSteps.BackupAssetKeys);
        // The check runs before any field is set, so no instance exists in this mode.
        if (assetKeysService.isSecuringAssetKeysOnPremEnabled()){
            throw new UnsupportedOperationException("File based AssetKey backup is no longer supported");
        }
        m_backupActionService = backupActionService;
        m_serviceEnvironment = serviceEnvironment;
        m_assetKeysService = assetKeysService;
    }

    @Override
    protected void backup(TopologyDeployment clusterTopology, GenerateBackupJobParam params, List<String> messageData) {
        try {
            Path stagingDir = getStagingDirectory();
            writeAssetKeysFile(stagingDir);
        } catch (Exception e) {
            // The message is recorded in the step's error list before rethrowing. An exception
            // without a message adds null.
            messageData.add(e.getMessage());
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @VisibleForTesting
    void writeAssetKeysFile(Path stagingDir) throws IOException {
        Map<Integer, String> assetKeys = m_assetKeysService.getAssetKeys();
        // Write the asset_keys.yml file into the staging directory
        AssetKeysFileHelper.writeFile(assetKeys, stagingDir.resolve("asset_keys.yml"));
    }

    @VisibleForTesting
    Path getStagingDirectory() {
        return  m_serviceEnvironment.getDataDir().resolve("backup_staging");
    }

    @Override
    public Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology) {
        Map<Integer, String> assetKeys = m_assetKeysService.getAssetKeys();
        String assetKeysAsString = AssetKeysFileHelper.writeToString(assetKeys);
        NodeIdentifier thisNode = m_backupActionService.getCurrentNodeId();
        // getBytes uses the platform default charset. The doubled value is the estimate: 1,000
        // serialized bytes gives 2,000, charged to this node only.
        long assetKeysBackupSize = assetKeysAsString.getBytes().length;
        // Estimate twice the size of the serialized asset keys file on the current node
        return Collections.singletonMap(thisNode, 2 * assetKeysBackupSize);
    }
}
