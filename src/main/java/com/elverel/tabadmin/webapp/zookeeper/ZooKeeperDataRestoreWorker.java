/*
 * Writes the nodes from a backup file into a target ZooKeeper ensemble. ZKBackupFile loads the
 * file and checks its stored node count. Every path is then checked against the target before
 * anything is written, and only if none of them exists are the nodes written one by one.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker class which restore the data from a file into ZooKeeper.
 */
public class ZooKeeperDataRestoreWorker {

    private static Logger s_logger = LoggerFactory.getLogger(ZooKeeperDataRestoreWorker.class);

    /**
     * Target ensemble; it is both checked for existing paths and written to.
     */
    private final ZooKeeperWorker m_restoreToWorker;

    public ZooKeeperDataRestoreWorker(ZooKeeperWorker restoreToWorker) {
        Preconditions.checkNotNull(restoreToWorker);
        m_restoreToWorker = restoreToWorker;
    }

    /**
     * Restore data stored in the backup file into target ZooKeeper.
     * @param backupFile
     * @throws ZooKeeperDataException
     * @throws IOException
     */
    public void restoreData(Path backupFile) throws ZooKeeperDataException, IOException {
        s_logger.info("Start to restore data from file {} to ZooKeeper '{}'", backupFile.toAbsolutePath(),
                m_restoreToWorker.getConnectionString());
        try {
            ZKBackupFile zkBackup = new ZKBackupFile(backupFile);
            List<ZNode<byte[]>> nodes = zkBackup.loadAndValidate();
            // Runs over all nodes first, so a single existing path aborts the restore before any
            // node is written and the target is not left half restored.
            for (ZNode<byte[]> node : nodes) {
                if (m_restoreToWorker.zkPathExists(node.getPath())) {
                    String message = String.format("Path '%s' already exists in ZooKeeper '%s'. Abort restoring.",
                            node.getPath(), m_restoreToWorker.getConnectionString());
                    throw new ZooKeeperDataException(message);
                }
            }

            String nodePath = null;
            for (ZNode<byte[]> node : nodes) {
                nodePath = node.getPath();
                // For each node the current version of its path is read and passed along to
                // createOrSetDataForPath; nodes are written in the order returned by
                // loadAndValidate.
                int version = m_restoreToWorker.getDataForPath(nodePath).getStat().getVersion();
                m_restoreToWorker.createOrSetDataForPath(nodePath, node.getData(), version);
            }

            s_logger.info("Successfully restored data from file {} to ZooKeeper '{}'", backupFile.toAbsolutePath(),
                    m_restoreToWorker.getConnectionString());
        } catch (Exception e) {
            // IOException and ZooKeeperDataException pass through unchanged; any other exception,
            // such as one from the worker, is wrapped with only its cause.
            Throwables.throwIfInstanceOf(e, IOException.class);
            Throwables.throwIfInstanceOf(e, ZooKeeperDataException.class);
            throw new ZooKeeperDataException(e);
        }
    }
}
