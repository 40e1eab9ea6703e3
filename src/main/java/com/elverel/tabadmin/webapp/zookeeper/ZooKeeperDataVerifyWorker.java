/*
 * Checks that two ZooKeeper ensembles hold the same persistent nodes under a path. Both workers
 * produce iterators over the tree with the same exclusions, and verifyData walks them in lockstep.
 * The comparison therefore depends on both iterators returning nodes in the same order. The first
 * mismatch ends the walk with a ZooKeeperDataException: a different path, different data, a
 * different node count, or an ephemeral node on the target side.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker class which compares the data between two ZooKeepers
 *
 */
public class ZooKeeperDataVerifyWorker {

    private static Logger s_logger = LoggerFactory.getLogger(ZooKeeperDataVerifyWorker.class);

    /**
     * Source side; its ephemeral nodes are skipped during the comparison.
     */
    private final ZooKeeperWorker m_backupFromWorker;
    /**
     * Target side; it must contain no ephemeral nodes under the compared path.
     */
    private final ZooKeeperWorker m_restoreToWorker;

    public ZooKeeperDataVerifyWorker(ZooKeeperWorker backupFromWorker, ZooKeeperWorker restoreToWorker) {

        Preconditions.checkNotNull(backupFromWorker);
        Preconditions.checkNotNull(restoreToWorker);

        m_backupFromWorker = backupFromWorker;
        m_restoreToWorker = restoreToWorker;
    }

    /**
     * Compare the data between the source and target current ZooKeepers
     * <p>
     * Compare each node in source ZooKeeper with that in target ZooKeeper when iterating over the nodes in the tree.
     * Stop at any failure (including exception).
     *
     * @param zkPath path to compare data under
     * @param excludedPaths set of paths to be excluded from the data comparison in both ZooKeepers
     * @throws ZooKeeperDataException thrown with details of the difference of data
     */
    public void verifyData(String zkPath, Set<String> excludedPaths) throws ZooKeeperDataException {

        s_logger.info("Start to verify data between ZooKeeper '{}' and '{}'",
                m_backupFromWorker.getConnectionString(), m_restoreToWorker.getConnectionString());

        try {
            Iterator<ZNode<byte[]>> iter1 = m_backupFromWorker.getIterableForPathExcludingChildren(zkPath,
                    excludedPaths).iterator();
            Iterator<ZNode<byte[]>> iter2 = m_restoreToWorker.getIterableForPathExcludingChildren(zkPath,
                    excludedPaths).iterator();
            ZNode<byte[]> node1 = null, node2 = null;
            while (iter1.hasNext()) {
                node1 = iter1.next();

                // Only verify persistent nodes
                if (node1.getStat().getEphemeralOwner() != 0) {
                    // Skipping does not advance iter2, so the next persistent source node is
                    // compared with the same target node. Example: source /a, /a/e (ephemeral),
                    // /a/b against target /a, /a/b pairs /a with /a and then /a/b with /a/b.
                    continue;
                }

                // The target ran out while the source still has a persistent node, so at least
                // this node is missing on the target.
                if (!iter2.hasNext()) {
                    String message = String.format("Node '%s' is missing in ZooKeeper '%s'", node1.getPath(),
                            m_restoreToWorker.getConnectionString());
                    throw new ZooKeeperDataException(message);
                }

                node2 = iter2.next();

                // Unlike the source side, an ephemeral node here is rejected rather than skipped;
                // the message uses the target connection for both connection placeholders.
                if (node2.getStat().getEphemeralOwner() != 0) {
                    String message = String.format("Node '%s' is ephemeral in ZooKeeper '%s'. "
                                    + "ZooKeeper '%s' should not have ephemeral nodes under path '%s'", node2.getPath(),
                            m_restoreToWorker.getConnectionString(), m_restoreToWorker.getConnectionString(), zkPath);
                    throw new ZooKeeperDataException(message);
                }

                // Nodes are paired by position, so differing paths mean the two trees differ in
                // shape, and the walk cannot re-align them.
                if (!node1.getPath().equals(node2.getPath())) {
                    String message = String.format(
                            "Comparing different nodes - Node '%s' in ZooKeeper '%s' and Node '%s' in ZooKeeper '%s'. "
                                    + "Two ZooKeepers have different persistent node structures",
                            node1.getPath(), m_backupFromWorker.getConnectionString(), node2.getPath(),
                            m_restoreToWorker.getConnectionString());

                    throw new ZooKeeperDataException(message);
                }

                // Arrays.equals treats two null data arrays as equal, and a null array against an
                // empty one as different.
                if (!Arrays.equals(node1.getData(), node2.getData())) {
                    String message = String.format("Data of node '%s' in ZooKeeper '%s' and '%s' does not match",
                            node1.getPath(), m_backupFromWorker.getConnectionString(),
                            m_restoreToWorker.getConnectionString());
                    throw new ZooKeeperDataException(message);
                }

            }

            // Only one extra node is read, to name it in the message; the target may have more. A
            // source with more persistent nodes was already caught inside the loop, so passing
            // this check means the counts match.
            if (iter2.hasNext()) {
                node2 = iter2.next();
                String message = String.format("ZooKeeper '%s' has more nodes left. "
                                + "The number of nodes under path '%s' in ZooKeeper '%s' should be equal or less "
                                + "than that in ZooKeeper '%s'. Next node is '%s'",
                        m_restoreToWorker.getConnectionString(), zkPath, m_restoreToWorker.getConnectionString(),
                        m_backupFromWorker.getConnectionString(), node2.getPath());
                throw new ZooKeeperDataException(message);
            }

            s_logger.info("Successfully verified data between ZooKeeper '{}' and '{}'",
                    m_backupFromWorker.getConnectionString(), m_restoreToWorker.getConnectionString());
        } catch (Exception e) {
            // Difference reports pass through unchanged; any other exception from the workers or
            // iterators is wrapped with only its cause.
            Throwables.throwIfInstanceOf(e, ZooKeeperDataException.class);
            throw new ZooKeeperDataException(e);
        }

    }
}
