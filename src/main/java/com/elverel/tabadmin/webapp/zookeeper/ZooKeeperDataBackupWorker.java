/*
 * Copies the persistent znodes under a ZooKeeper path into a backup file. A ZooKeeperWorker
 * supplies the nodes and ephemeral ones are filtered out. ZKBackupFile then writes them as a map
 * of path to Base64 data, plus a node count. On any failure the file at the target path is removed
 * before the error is passed on.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker class which backs up the data from ZooKeeper into a file.
 */
public class ZooKeeperDataBackupWorker {

    private static Logger s_logger = LoggerFactory.getLogger(ZooKeeperDataBackupWorker.class);

    /**
     * Source ensemble; every node written to the backup is read through this worker.
     */
    private final ZooKeeperWorker m_backupFromWorker;

    public ZooKeeperDataBackupWorker(ZooKeeperWorker zookeeperWorker) {
        Preconditions.checkNotNull(zookeeperWorker);
        m_backupFromWorker = zookeeperWorker;
    }

    /**
     * Backs up everything under the root with no exclusions, passing an empty set on to the
     * worker's iteration.
     */
    public void backupData(String zkRootPath, Path backupFile) throws ZooKeeperDataException, IOException {
        backupData(zkRootPath, backupFile, new HashSet<String>());
    }

    /**
     * excludedPaths is handed straight to the worker's iteration, so the nodes it leaves out never
     * reach the file.
     */
    public void backupData(String zkRootPath, Path backupFile, Set<String> excludedPaths)
            throws ZooKeeperDataException, IOException {

        s_logger.info("Start to back up data under path {} in ZooKeeper '{}' to file {}", zkRootPath,
                m_backupFromWorker.getConnectionString(), backupFile.toAbsolutePath());

        try {

            final Iterable<ZNode<byte[]>> zkIter = m_backupFromWorker.getIterableForPathExcludingChildren(zkRootPath,
                    excludedPaths);
            // Collects the whole tree into memory before writing, so nothing reaches the file if
            // iteration fails midway. An ephemeral owner of 0 marks a persistent node; ephemeral
            // nodes are left out.
            final List<ZNode<byte[]>> nodes = StreamSupport.stream(zkIter.spliterator(), false/*not parallel*/)
                    // Only store persistent nodes
                    .filter(n -> n.getStat().getEphemeralOwner() == 0L).collect(Collectors.toList());

            // ZKBackupFile stores a node count next to the entries, so an empty list still
            // produces a file holding only a count of 0.
            final ZKBackupFile zkBackup = new ZKBackupFile(backupFile);
            zkBackup.persist(nodes);

            s_logger.info("Successfully backed up {} persistent nodes to file {}", nodes.size(),
                    backupFile.toAbsolutePath());

        } catch (Exception e) {
            // Deletes whatever is at backupFile, including a file that existed there before this
            // call.
            cleanupIncompleteBackupFile(backupFile);

            // IOExceptions keep their own type; everything else is wrapped below in a message
            // naming the file path.
            Throwables.throwIfInstanceOf(e, IOException.class);

            String msg = String.format("Failed backing up data in ZooKeeper to %s", backupFile.toAbsolutePath());
            throw new ZooKeeperDataException(msg, e);
        }

    }

    private void cleanupIncompleteBackupFile(Path backupFile) {
        try {
            if (Files.exists(backupFile)) {
                FileUtils.forceDelete(backupFile.toFile());
            }
        } catch (IOException e) {
            // Logged rather than thrown, so the original failure stays the one the caller sees.
            s_logger.warn("Failed to delete incomplete backup file {}.", backupFile.toAbsolutePath(), e);
        }
    }
}
