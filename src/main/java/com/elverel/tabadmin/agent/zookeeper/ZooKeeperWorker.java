package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.zookeeper.paths.ZKTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.ACLBackgroundPathAndBytesable;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.api.BackgroundPathAndBytesable;
import org.apache.curator.framework.api.BackgroundPathable;
import org.apache.curator.framework.api.WatchPathable;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.nodes.PersistentEphemeralNode;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction over the ZooKeeper API.
 */
public class ZooKeeperWorker extends LifecycleAwareConnection implements AutoCloseable
{
    public static final int CURATOR_RETRY_SLEEP_MILLISECONDS = 1000;
    public static final int CURATOR_MAX_RETRY_COUNT = 5;
    public static final long SECS_SLEEP_INTERVAL = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger(ZooKeeperWorker.class);
    private volatile IConnectionLifecycleAware m_connectionCallback;
    private final Optional<Object> m_owner;
    private final int m_zookeeperConnectionTimeoutInSecs;

    public ZooKeeperWorker(ZooKeeperConnection zkConnection)
    {
        super(zkConnection);
        m_zookeeperConnectionTimeoutInSecs = zkConnection.getConnectionInfo().getZookeeperConnectionTimeoutInSecs();

        m_owner = Optional.empty();
    }

    public ZooKeeperWorker(ZooKeeperConnection zkConnection, Object owner)
    {
        super(zkConnection);
        m_zookeeperConnectionTimeoutInSecs = zkConnection.getConnectionInfo().getZookeeperConnectionTimeoutInSecs();

        m_owner = Optional.of(owner);
    }

    @Override
    public void close() throws Exception
    {
        stop();
    }

    public void setConnectionCallback(IConnectionLifecycleAware cb)
    {
        m_connectionCallback = cb;
    }

    @Override
    public void init()
    {
        super.init();

        // The callback field is read once into a local, because it is volatile and may be replaced
        // by setConnectionCallback from another thread.
        IConnectionLifecycleAware cb = m_connectionCallback;
        if (cb != null)
        {
            cb.init();
        }
    }

    @Override
    public void cleanup()
    {
        super.cleanup();

        // The callback field is read once into a local, because it is volatile and may be replaced
        // concurrently.
        IConnectionLifecycleAware cb = m_connectionCallback;
        if (cb != null)
        {
            cb.cleanup();
        }
    }

    /**
     * Deletes the node at the specified node path if it exists, regardless of
     * its version.
     */
    public void deletePath(final String nodePath) throws Exception
    {
        // Version -1 tells ZooKeeper to delete whatever version is present.
        deletePath(nodePath, -1);
    }

    /**
     * Deletes the node at the specified node path if it exists. If version is
     * not -1 then the version must match.
     */
    public void deletePath(final String nodePath, final int version) throws Exception
    {
        // A missing node counts as already deleted, so calling this twice has the same result as
        // calling it once.
        runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            try
            {
                ((BackgroundPathable)connection.getClient().delete().withVersion(version)).forPath(nodePath);
            }
            catch (KeeperException.NoNodeException ex)
            {
                LOGGER.debug("There was no node at {}.", nodePath);
            }
        });
    }

    /**
     * Recursively deletes the node at the specified node path and all of its
     * children if they exist. Version is ignored in the case of children.
     */
    public void deletePathAndChildren(final String nodePath) throws Exception
    {
        runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            try
            {
                // Children are deleted before the parent; a missing node anywhere in the call is
                // only logged.
                connection.getClient().delete().deletingChildrenIfNeeded().forPath(nodePath);
            }
            catch (KeeperException.NoNodeException ex)
            {
                LOGGER.debug("There was no node at {}.", nodePath);
            }
        });
    }

    /**
     * Sets data in a ZNode at the specified path. This method does not allow an
     * update failure due to versioning, which could arise if the host attempts
     * to write to the same ZNode without getting the most current version of the
     * data.
     */
    public void setDataForPath(final String nodePath, final byte[] data) throws Exception
    {
        runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            // No version is given, so this overwrites whatever is there and fails with
            // NoNodeException when the node is missing.
            connection.getClient().setData().forPath(nodePath, data);
        });
    }

    public void updateDataForPath(final String nodePath, final byte[] data) throws Exception
    {
        runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            Stat stat = new Stat();
            // The stat filled in here supplies the version for the conditional write below, so a
            // concurrent change between this read and the write makes the write fail instead of
            // overwriting the other change.
            byte[] existingData = (byte[])((WatchPathable)connection.getClient().getData().storingStatIn(stat)).forPath(nodePath);
            // Arrays.equals treats two nulls as equal and a null and a non-null array as
            // different, so identical content skips the write and leaves the znode version
            // unchanged.
            if (!Arrays.equals(existingData, data))
            {
                ((BackgroundPathAndBytesable)connection.getClient().setData().withVersion(stat.getVersion())).forPath(nodePath, data);
            }
            else
            {
                LOGGER.info(String.format("Data for path %s is the same, no update is required.", nodePath));
            }
        });
    }

    public String createNodeForPath(String path, byte[] data, CreateMode mode) throws Exception
    {
        return runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            // Missing parents are created as well; the returned path can differ from the given one
            // for sequential modes.
            return (String)((ACLBackgroundPathAndBytesable)connection.getClient().create().creatingParentsIfNeeded().withMode(mode)).forPath(path, data);
        });
    }

    public ZNode<byte[]> createOrSetDataForPath(String path, ZNode<byte[]> data) throws Exception
    {
        // The version of the given ZNode decides between create and a versioned update.
        return createOrSetDataForPath(path, data.getData(), data.getStat().getVersion());
    }

    public ZNode<byte[]> createOrSetDataForPath(final String nodePath, final byte[] data, final int version) throws Exception
    {
        return runWithSynchronizedConnectedClient(connection -> {
            Stat stat = new Stat();
            CuratorFramework client = connection.getClient();

            ZNode<byte[]> rval;
            // Callers pass the version from an earlier read; getDataForPath reports -1 for a
            // missing node, and that value leads to the create branch.
            if (version < 0)
            {
                // A negative version means the znode does not exist yet.
                LOGGER.debug("No znode present at " + nodePath + " - creating it.");
                // This create uses the client's default mode and fails if another client created
                // the node after the caller's read.
                client.create().creatingParentsIfNeeded().forPath(nodePath, data);
                // The node is read back so the returned ZNode carries the stat of the newly
                // created node, which create does not fill in here.
                byte[] newData = (byte[])((WatchPathable)connection.getClient().getData().storingStatIn(stat)).forPath(nodePath);
                rval = new ZNode<>(nodePath, stat, newData);
            }
            else
            {
                // The write only succeeds if the node's version still equals the given version, so
                // a stale caller gets an exception and nothing is overwritten.
                stat = (Stat)((BackgroundPathAndBytesable)client.setData().withVersion(version)).forPath(nodePath, data);
                rval = new ZNode<>(nodePath, stat, data);
            }

            return rval;
        });
    }

    /**
     * Places data at the specified node path.
     * If a node already exists, its data is overwritten; otherwise the node is
     * created with PERSISTENT mode. If another mode is preferred, use the
     * similar method below.
     *
     * @param nodePath Path of the node that will have data placed into it
     * @param data Data to be placed into the node
     * @return The ZNode with the data and stat of the node
     * @throws Exception If the operation fails
     */
    public ZNode<byte[]> createOrSetDataForPath(String nodePath, byte[] data) throws Exception
    {
        return createOrSetDataForPathForCreateMode(nodePath, data, CreateMode.PERSISTENT);
    }

    /**
     * Like method above, this one places data at node path.
     * If a node already exists, its data is overwritten.
     * This method allows the caller to specify the mode the newly created
     * node should have.
     *
     * @param nodePath Path that the node will be created at
     * @param data Data to be placed into the node.
     * @param createMode The CreateMode that the new node will have
     * @return The ZNode with the data and stat of the node
     * @throws Exception If the operation fails
     */
    public ZNode<byte[]> createOrSetDataForPathForCreateMode(final String nodePath, final byte[] data, CreateMode createMode) throws Exception
    {
        return runWithSynchronizedConnectedClient(connection -> {
            Stat stat = new Stat();
            CuratorFramework client = connection.getClient();

            ZNode<byte[]> rval;
            try
            {
                // The write is tried first because most nodes already exist; a missing node is
                // only detected by the NoNodeException below.
                stat = client.setData().forPath(nodePath, data);
                rval = new ZNode<>(nodePath, stat, data);
            }
            catch (KeeperException.NoNodeException ex)
            {
                LOGGER.debug("No znode present at " + nodePath + " - creating it.");
                ((ACLBackgroundPathAndBytesable)client.create().creatingParentsIfNeeded().withMode(createMode)).forPath(nodePath, data);
                // The node is read back to get the stat of the new node, since setData never
                // returned one on this path.
                byte[] newData = (byte[])((WatchPathable)connection.getClient().getData().storingStatIn(stat)).forPath(nodePath);
                rval = new ZNode<>(nodePath, stat, newData);
            }

            return rval;
        });
    }

    /**
     * Creates an ephemeral znode at the specified path with the specified data.
     * If the node already exists, it will be deleted and recreated. Data is
     * not updated in any other case.
     * @param path The path of the node that will be created
     * @param data The data that will be stored in the node
     * @return The PersistentEphemeralNode object describing the created node
     * @throws Exception If the curator client encounters an error
     */
    public PersistentEphemeralNode createEphemeralNodeForPath(String path, byte[] data) throws Exception
    {
        return runWithSynchronizedConnectedClient(connection -> {
            try
            {
                // Any existing node at the path is removed first so the PersistentEphemeralNode
                // below is created fresh, owned by this session, with the new data.
                connection.getClient().delete().forPath(path);
                LOGGER.info("Deleted old node at {}", path);
            }
            catch (KeeperException.NoNodeException ex)
            {
                LOGGER.debug("There was no node at {}", path);
            }

            LOGGER.debug("Creating ephemeral znode at {}", path);

            PersistentEphemeralNode node =
                    new PersistentEphemeralNode(connection.getClient(), PersistentEphemeralNode.Mode.EPHEMERAL, path, data);
            // The node is started before it is returned; the caller owns the returned node and
            // closing it is what removes the znode.
            node.start();
            return node;
        });
    }

    /**
     * Checks the given ZooKeeper Path to see if a node exists at that location.
     */
    public boolean zkPathExists(final String zkPath) throws Exception
    {
        // This runs whether or not the client is connected, unlike most other methods here, which
        // use the connected variant.
        return (boolean)runWithSynchronizedClient((final ICuratorConnection connection) -> {
            Stat node = connection.getClient().checkExists().forPath(zkPath);
            if (node == null)
            {
                return false;
            }
            return true;
        });
    }

    /**
     * Gets the names of all children at the given path. Note: This provides only
     * the names of the children.
     *
     * @return Children of the node at the given path, or null without a connection
     */
    public List<String> getChildrenForPath(final String zkPath) throws Exception
    {
        // Without a connection the fallback supplier returns null instead of a list, which the
        // tree walks below treat as a lost connection.
        return runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            return connection.getClient().getChildren().forPath(zkPath);
        },
        () -> null);
    }

    /**
     * Gets the contents of the ZNode at the given path. ZNode data is requested
     * without a watcher registered for events on it (and its children).
     *
     * @return The data stored in the ZNode
     */
    public ZNode<byte[]> getDataForPath(final String path) throws Exception
    {
        return runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            Stat stat = new Stat();
            try
            {
                byte[] data = (byte[])((WatchPathable)connection.getClient().getData().storingStatIn(stat)).forPath(path);
                return new ZNode<>(path, stat, data);
            }
            catch (KeeperException.NoNodeException ex)
            {
                // No ZNode with that path
                LOGGER.debug("No node for " + path);
                // Version -1 marks a missing node; passing this ZNode to createOrSetDataForPath
                // then creates the node instead of doing a versioned write.
                stat.setVersion(-1);
                return new ZNode<>(path, stat, null);
            }
        });
    }

    /**
     * Returns the ACLs on the given ZNode, or an empty list if there is no
     * ZNode at that path.
     *
     * @param path The path of the ZNode for which ACLs are desired
     * @return The ACLs of the given ZNode
     */
    public List<ACL> getACLsForPath(final String path) throws Exception
    {
        return runWithSynchronizedConnectedClient(connection -> {
            try
            {
                return connection.getClient().getACL().forPath(path);

            }
            catch (KeeperException.NoNodeException ex)
            {
                // No ZNode with that path
                LOGGER.debug("No ZNode at " + path);
                // Returning an empty list here lets verifyACLsForPathAndChildren skip a missing
                // node instead of failing.
                return Collections.emptyList();
            }
        });
    }

    public int getZookeeperConnectionTimeoutInSecs()
    {
        return m_zookeeperConnectionTimeoutInSecs;
    }

    /**
     * Determines if the given ACLs are all among the ACLs that the ACL
     * provider returns for the given path.
     *
     * @param acls ACLs to compare with the provider's ACLs
     * @return True if every given ACL is one of the provider's ACLs
     */
    public boolean verifyACLsForPath(String path, List<ACL> acls) throws Exception
    {
        // This compares against what the provider would assign now; it does not read the znode, so
        // no connection is needed.
        List<ACL> aclsFromProvider = getACLProvider().getAclForPath(path);
        Set<ACL> uniqueAclsFromProvider = new HashSet<>(aclsFromProvider);
        // Only a subset check is made: extra provider ACLs missing from the node still pass, and
        // an empty acls list always passes.
        return uniqueAclsFromProvider.containsAll(acls);
    }

    /**
     * Determines if the ACLs on the given path are all among the ACLs that
     * the ACL provider returns for that path.
     *
     * @return True if the ACLs for the given path are as set by the ACL provider
     */
    public boolean verifyACLsForPath(String path) throws Exception
    {
        return runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            List<ACL> aclsFromZNode = connection.getClient().getACL().forPath(path);
            return verifyACLsForPath(path, aclsFromZNode);
        });
    }

    /**
     * Determines if the ACLs for the given path and its ZNode children (at all
     * levels) are as set by the ACL provider. Nodes without ACLs, and their
     * children, are skipped.
     *
     * @return True if the ACLs for the given path and all of its children (at
     * any level) match the ACLs set by the ACL provider
     */
    public boolean verifyACLsForPathAndChildren(final String initialPath) throws Exception
    {
        // Breadth-first walk: each node is checked before its children are listed, and the first
        // mismatch ends the walk with false.
        Queue<String> queue = new LinkedList<>();
        queue.add(initialPath);
        while (!queue.isEmpty())
        {
            String path = queue.poll();

            List<ACL> acls = getACLsForPath(path);
            // A node with no ACLs, which getACLsForPath also reports for a missing node, is
            // skipped, and its children are never queued.
            if (acls.isEmpty())
            {
                continue;
            }
            if (!verifyACLsForPath(path, acls))
            {
                LOGGER.warn("The ACLs for {} are {} instead of {}", path, acls, getACLProvider().getAclForPath(path));
                return false;
            }
            // Children are listed in a separate call, so nodes removed since the ACL check can
            // still show up and are handled as missing further on.
            List<String> children = getChildrenForPath(path);
            if (children == null)
            {
                // This happens when there is no connection.
                throw new KeeperException.ConnectionLossException();
            }
            for (String child : children)
            {
                queue.add(ZKPaths.makePath(path, child));
            }
        }
        return true;
    }

    /**
     * This method should be used with care. It sets the ACLs on the given
     * ZNode to the ACLs given (overwriting existing ACLs). Using the empty ACL
     * list will remove any ACLs on the ZNode making it perpetually open to
     * change. Pass in ZooDefs.Ids.CREATOR_ALL_ACL to remove all ACLs and leave
     * the ZNode open with the creator given full-access.
     */
    public void setACLsForPath(final String path, List<ACL> acls) throws Exception
    {
        // A null list is rejected, because an empty list is meaningful and would clear every ACL
        // on the node.
        Preconditions.checkNotNull(acls);
        runWithSynchronizedConnectedClient((final ICuratorConnection connection) -> {
            ((BackgroundPathable)connection.getClient().setACL().withACL(acls)).forPath(path);
        });
    }

    /**
     * Resets the ACLs on the specified path to the ACLs of the ACL provider.
     */
    public void setACLsForPath(String path) throws Exception
    {
        setACLsForPath(path, getACLProvider().getAclForPath(path));
    }

    public void addACLsForPath(String path, List<ACL> acls) throws Exception
    {
        Preconditions.checkNotNull(acls);
        // An empty list returns early, because passing an empty list through to setACLsForPath
        // would clear every ACL on the node.
        if (acls.isEmpty())
        {
            // Nothing to add.  The different with `setACLsForPath`, which would
            // actually remove all ACL when `acls` are empty
            return;
        }
        List<ACL> existingACLs = getACLsForPath(path);

        // When all requested ACLs are already present, nothing is written, so the node's ACL
        // version does not change.
        if (existingACLs.containsAll(acls))
        {
            // The ACLs already exist, skipping this operation.
            return;
        }
        // Existing entries are kept and the new ones are appended, so duplicates between the two
        // lists are only avoided by the containsAll check above.
        List<ACL> aclsToSet = new ArrayList<>(existingACLs);
        aclsToSet.addAll(acls);
        setACLsForPath(path, aclsToSet);
    }

    /**
     * Applies the provider's ACLs to the given path and all children under
     * that path using the given ACL setter.
     */
    private void setACLsForPathAndChildren(final String initialPath, ACLProvider aclProvider,
                                           ICheckedBiConsumer<String, List<ACL>> aclSetter) throws Exception
    {
        // Breadth-first walk that applies the setter to every node under initialPath, including
        // the start node.
        Queue<String> queue = new LinkedList<>();
        queue.add(initialPath);
        while (!queue.isEmpty())
        {
            String path = queue.poll();

            try
            {
                // The ACLs come from the given provider for each path, so different paths can get
                // different ACLs.
                aclSetter.accept(path, aclProvider.getAclForPath(path));
            }
            catch (KeeperException.NoNodeException ex)
            {
                // No ZNode with that path
                LOGGER.debug("There was no node at {}.", path);
            }
            // Child listing fails with a lost connection rather than returning null quietly, so a
            // partial walk always surfaces as an exception.
            List<String> children = getChildrenForPath(path);
            if (children == null)
            {
                // This happens when there is no connection.
                throw new KeeperException.ConnectionLossException();
            }
            for (String child : children)
            {
                queue.add(ZKPaths.makePath(path, child));
            }
        }
    }

    /**
     * This method sets the ACLs for the given path and all children under that
     * path according to the ACL provider.
     */
    public void setACLsForPathAndChildren(final String initialPath, ACLProvider aclProvider) throws Exception
    {
        // setACLsForPath replaces each node's ACLs with the provider's ACLs.
        setACLsForPathAndChildren(initialPath, aclProvider, this::setACLsForPath);
    }

    public void setACLsForPathAndChildren(final String initialPath) throws Exception
    {
        setACLsForPathAndChildren(initialPath, getACLProvider());
    }

    public void addACLsForPathAndChildren(final String initialPath, ACLProvider aclProvider) throws Exception
    {
        // addACLsForPath merges the provider's ACLs into each node's existing ACLs instead of
        // replacing them.
        setACLsForPathAndChildren(initialPath, aclProvider, this::addACLsForPath);
    }

    public void addACLsForPathAndChildren(final String initialPath) throws Exception
    {
        addACLsForPathAndChildren(initialPath, getACLProvider());
    }

    /**
     * A callback that does nothing.
     */
    private class NoOpCallback implements IConnectionLifecycleAware
    {
        @Override
        public void init()
        {
        }

        @Override
        public void cleanup()
        {
        }
    }

    /**
     * Connects to node at given path. In case it does not exist atomically
     * creates Distributed Atomic Long and there is a chance that even if
     * multiple clients will try to create it, it will be the first reaching
     * consensus to write the value to it.
     *
     * @param path As the node path
     * @param initialValue Initial value to write to node
     */
    public void initializeCounter(String path, long initialValue) throws Exception
    {
        runWithSynchronizedConnectedClient(connection -> {
            DistributedAtomicLong nodeIdGenerator = new DistributedAtomicLong(
                                                        connection.getClient(),
                                                        path,
                                                        new ExponentialBackoffRetry(ZooKeeperWorker.CURATOR_RETRY_SLEEP_MILLISECONDS, ZooKeeperWorker.CURATOR_MAX_RETRY_COUNT));
            // initialize only writes when the counter node does not exist yet, so when several
            // clients race, one value wins and the others leave it untouched.
            boolean initSuccess = nodeIdGenerator.initialize(initialValue);
            if (initSuccess)
            {
                LOGGER.debug("Successfully initialized counter at node {} to value {}.",
                             path, initialValue);
            }
            else
            {
                // When initialization is refused the existing value is read and logged; the
                // counter is left as it is.
                LOGGER.debug("Unable to initialize counter at node {} to value {}. " +
                             "Counter has actual value of {}",
                             path, initialValue, nodeIdGenerator.get());
            }
        });
    }

    /**
     * Returns an iterable traversal of the nodes descending from the given starting path.
     * @return an iterable traversal of the nodes descending from the given starting path
     */
    public Iterable<ZNode<byte[]>> getIterableForPath(final String zkPath)
    {
        // The tree is walked through this worker, so every visit uses its connection handling.
        return new ZKTree(this, zkPath);
    }

    /**
     * Returns an iterable traversal of the nodes descending from the given starting path,
     * leaving out the children of the paths in excludedChildrenOf.
     * @return an iterable traversal of the nodes descending from the given starting path
     */
    public Iterable<ZNode<byte[]>> getIterableForPathExcludingChildren(final String zkPath, Set<String> excludedChildrenOf)
    {
        return new ZKTree(this, zkPath, excludedChildrenOf);
    }

    public void waitForConnection(long sleepInterval, long maxWaitTime, TimeUnit timeUnit) throws Exception
    {
        // Waiting is counted in sleep intervals, not wall-clock time: with a 1 second interval and
        // a 5 second maximum there are at most 5 checks, and the time taken by each check is not
        // counted.
        long millisSleep = timeUnit.toMillis(sleepInterval);
        long timeElapsed = 0;
        while (timeElapsed < timeUnit.toMillis(maxWaitTime))
        {
            // The lambda is only invoked when connected, so true means connected and the fallback
            // false means not yet.
            if (runWithSynchronizedConnectedClient(connection -> true, () -> false))
            {
                return;
            }
            Thread.sleep(millisSleep);
            timeElapsed += millisSleep;
        }
        // Reached only after the whole wait has passed without seeing a connection.
        throw new TimeoutException("Timed out while waiting for ZooKeeper connection.");
    }

    @Override
    public String toString() {
        String ownerString = m_owner != null && m_owner.isPresent() ?
                             String.format("Owner %s", m_owner.get()) : "";
        return String.format("ZooKeeperWorker@%s. %s",
                             Integer.toHexString(this.hashCode()), ownerString);
    }

}
