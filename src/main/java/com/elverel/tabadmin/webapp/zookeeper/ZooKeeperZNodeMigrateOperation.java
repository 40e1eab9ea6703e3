/*
 * Copies a znode subtree from a source ensemble to a target ensemble. It connects a worker to
 * each, backs up the subtree from the source into a temporary YAML file, restores that file into
 * the target, and then verifies the target against the source. Children of the excluded paths are
 * skipped in both the backup and the verify steps, so the same metadata drives each stage.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperZNodeMigrateOperation {
    private static final Logger S_LOGGER =
            LoggerFactory.getLogger(ZooKeeperZNodeMigrateOperation.class);

    private final ServiceEnvironment m_serviceEnvironment;
    private final ZooKeeperSupportService m_zkSupportService;
    private final ZooKeeperMigrationMetadata m_migrMigrationMetadata;

    public ZooKeeperZNodeMigrateOperation(
            ServiceEnvironment serviceEnvironment,
            ZooKeeperSupportService zkSupportService,
            ZooKeeperMigrationMetadata migrMigrationMetadata) {
        m_serviceEnvironment = serviceEnvironment;
        m_zkSupportService = zkSupportService;
        m_migrMigrationMetadata = migrMigrationMetadata;
    }

    /**
     * Both connections are made before any data is read, so an unreachable target fails before the
     * backup file is created. Each step depends on the one before it: restore reads the file that
     * backup wrote.
     */
    public void run() throws Exception {
        S_LOGGER.info("Starting migrating data from Coordination Service ensemble '{}' to '{}'",
            m_migrMigrationMetadata.getSourceConnection().getConnectionString(),
            m_migrMigrationMetadata.getTargetConnection().getConnectionString());

        ZooKeeperWorker backupFromSourceWorker =
                new ZooKeeperWorker(m_migrMigrationMetadata.getSourceConnection());
        m_zkSupportService.startAndWaitForZooKeeperClient(backupFromSourceWorker);
        ZooKeeperWorker restoreToTargetWorker =
                new ZooKeeperWorker(m_migrMigrationMetadata.getTargetConnection());
        m_zkSupportService.startAndWaitForZooKeeperClient(restoreToTargetWorker);

        Path tempDirectory = m_serviceEnvironment.getTempDir();
        // The file is created under the service temp directory with a unique name and is not
        // deleted here, so it stays after the run.
        Path backupFile = Files.createTempFile(
            tempDirectory, "zookeeper_data_backup", ".yml");
        S_LOGGER.info("Coordination Service backup file will be written to {}",
                backupFile.toAbsolutePath());
        Set<String> excludeChildrenOf = m_migrMigrationMetadata.getExcludePaths();
        String zNodeRoot = m_migrMigrationMetadata.getRootZNodePath();

        S_LOGGER.info("Backing up zNode {}; Exclude all children nodes under {}",
                zNodeRoot, excludeChildrenOf);
        // The source worker is used twice: once for the backup and again as the reference side
        // when verifying.
        ZooKeeperDataBackupWorker backupWorker = new ZooKeeperDataBackupWorker(backupFromSourceWorker);
        backupWorker.backupData(zNodeRoot, backupFile, excludeChildrenOf);

        ZooKeeperDataRestoreWorker restoreWorker = new ZooKeeperDataRestoreWorker(restoreToTargetWorker);
        restoreWorker.restoreData(backupFile);

        ZooKeeperDataVerifyWorker verifyWorker = new ZooKeeperDataVerifyWorker(backupFromSourceWorker,
                restoreToTargetWorker);
        verifyWorker.verifyData(zNodeRoot, excludeChildrenOf);

        // Stop both workers once the data is verified.
        restoreToTargetWorker.stop();
        backupFromSourceWorker.stop();

        S_LOGGER.info("Finished migrating data from Coordination Service ensemble '{}' to '{}'",
            m_migrMigrationMetadata.getSourceConnection().getConnectionString(),
            m_migrMigrationMetadata.getTargetConnection().getConnectionString());
    }

}
