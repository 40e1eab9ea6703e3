package com.elverel.tabadmin.agent.zookeeper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ZooKeeper Worker that listens for cache events in ZooKeeper and handles them in a callback.
 */
public class TreeCacheWorker extends ZooKeeperWorker {

    /**
     * An interface that must be implemented in order to respond to changes in the cache.
     * Register the implementation with {@link TreeCacheWorker#setCallback}
     */
    public interface INodeChangedCallback {
        /**
         * Called when a new node is added under the path that was passed into the {@link TreeCacheWorker}
         * @param fullPath The full path of the added node.
         * @param data The data for the newly added node.
         */
        void nodeAdded(String fullPath, byte[] data);

        /**
         * Called when a node is updated.
         * @param fullPath The full path of the updated node.
         * @param data The new data for the updated node.
         */
        void nodeUpdated(String fullPath, byte[] data);

        /**
         * Called when a node is removed.
         * @param fullPath The full path of the removed node.
         * @param data The data for the removed node at the time it was deleted.
         */
        void nodeRemoved(String fullPath, byte[] data);
    }

    private static Logger s_logger = LoggerFactory.getLogger(TreeCacheWorker.class);

    private final TreeCacheListener m_treeCacheListener;
    private final String m_nodePath;
    private TreeCache m_treeCache;
    /**
     * Counted down once on the first INITIALIZED event and never reset. A restart that builds a
     * new TreeCache does not re-arm the latch.
     */
    private final CountDownLatch m_initialPopulationDone = new CountDownLatch(1);
    private INodeChangedCallback m_callback;

    /**
     * Creates a new TreeCacheWorker from the given zkConnection which will listen for node changes on nodePath.
     * @param zkConnection The connection to ZooKeeper
     * @param nodePath The path to listen on.  You'll get updates for any node under this one.
     */
    public TreeCacheWorker(ZooKeeperConnection zkConnection, String nodePath) {
        super(zkConnection);
        m_treeCacheListener = new TreeCacheListenerImpl();
        m_nodePath = nodePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean init() {
        // The result is passed out of the locked Runnable through the AtomicBoolean. It stays
        // false if the cache failed to start.
        final AtomicBoolean result = new AtomicBoolean(false);
        withClientLock(new Runnable() {

            @Override
            public void run() {
                boolean clientOK = TreeCacheWorker.super.init();
                if (clientOK) {
                    try {
                        s_logger.info("Initializing Tree Cache for {}.", m_nodePath);
                        m_treeCache = new TreeCache(m_client, m_nodePath);
                        // The listener is added before start() so that no early events or
                        // INITIALIZED are missed.
                        m_treeCache.getListenable().addListener(m_treeCacheListener);
                        m_treeCache.start();
                        s_logger.debug("Tree Cache started for {}.", m_nodePath);
                        result.set(true);
                    } catch (Exception ex) {
                        s_logger.warn("Exception initializing zooKeeper cache.  Will cleanup and try again later.",
                                      ex);
                        cleanup();
                        restart();
                    }
                } else {
                    // Unlike LeaderWorker, a failed client is raised as an exception rather than
                    // ignored. The parent init has already cleaned up and scheduled a restart by
                    // then.
                    throw new RuntimeException("Couldn't create client for TreeCacheWorker.");
                }
            }
        });
        return result.get();
    }

    @Override
    protected void cleanup() {
        withClientLock(new Runnable() {

            @Override
            public void run() {
                if (m_treeCache != null) {
                    s_logger.info("Cleanup called");
                    // The listener is removed first, so a closing cache sends no more events into
                    // the callback.
                    m_treeCache.getListenable().removeListener(m_treeCacheListener);
                    CloseableUtils.closeQuietly(m_treeCache);
                    m_treeCache = null;
                }
                TreeCacheWorker.super.cleanup();
            }
        });

    }

    private class TreeCacheListenerImpl implements TreeCacheListener {
        @Override
        public void childEvent(CuratorFramework client, TreeCacheEvent event)
                        throws Exception {

            // The callback is read once, so the whole event is handled against one consistent
            // value even if setCallback runs at the same moment.
            INodeChangedCallback cb = m_callback;
            s_logger.info("Received event of type {} for node path {}",
                          event.getType(),
                          (event.getData() != null) ? event.getData().getPath() : "");
            switch (event.getType()) {
            // Nodes found during the initial load are reported again here as nodeAdded. This
            // covers only the direct children of the root path, not deeper descendants.
            case INITIALIZED:
                m_initialPopulationDone.countDown();
                if (cb != null) {
                    // The root node may not exist, in which case there are no children to report.
                    Map<String, ChildData> children = getCurrentChildren();
                    if (children != null) {
                        for (ChildData data : children.values()) {
                            cb.nodeAdded(data.getPath(), data.getData());
                        }
                    }
                }
                break;
            case NODE_ADDED:
                // Events for connection changes carry no data, which is why each case checks for
                // null.
                if (cb != null && event.getData() != null) {
                    cb.nodeAdded(event.getData().getPath(), event.getData().getData());
                }
                break;
            case NODE_UPDATED:
                if (cb != null && event.getData() != null) {
                    cb.nodeUpdated(event.getData().getPath(), event.getData().getData());
                }
                break;
            case NODE_REMOVED:
                if (cb != null && event.getData() != null) {
                    cb.nodeRemoved(event.getData().getPath(), event.getData().getData());
                }
                break;
            default:
                    break;
            }
        }
    }

    /**
     * A simple latch that can be used to wait for the cache to be fully populated.  This is certainly not needed
     * for normal operation but can be useful for unit tests.
     * @param timeout The maximum amount of time to wait.
     * @param timeUnit The unit that timout is measured in.
     * @throws TimeoutException If it takes too long for the initial population to complete.
     * @throws InterruptedException If the thread is interrupted while waiting.
     */
    public void waitForInitialPopulation(long timeout, TimeUnit timeUnit) throws Exception {
        // A false return means the wait timed out, and this is turned into a TimeoutException. If
        // INITIALIZED has already happened, await returns at once.
        boolean success = m_initialPopulationDone.await(timeout, timeUnit);
        if (!success) {
            throw new TimeoutException("Timed out while waiting for the initial cache to be fully populated.");
        }
    }

    /**
     * Responsible for setting the callback.
     *
     * @param callback The callback to set.
     */
    public void setCallback(INodeChangedCallback callback) {
        m_callback = callback;
    }

    /**
     * @return The current children for this tree.  Not including
     * the root path.
     */
    public Map<String, ChildData> getCurrentChildren() {
        return getCurrentChildrenInternal(m_nodePath);
    }

    /**
     * Get the current children.
     * @param fullPath The path of the parent to retrieve children of.
     * @return The children of the node specified with fullPath.
     */
    public Map<String, ChildData> getCurrentChildren(String fullPath) {
        return getCurrentChildrenInternal(fullPath);
    }

    private Map<String, ChildData> getCurrentChildrenInternal(String path) {
        // This throws a NullPointerException when the cache is not running (before init, or after
        // cleanup). It returns null when the path is not in the cache.
        Map<String, ChildData> map = m_treeCache.getCurrentChildren(path);
        int retrievedCount = map == null ? 0 : map.size();
        s_logger.debug("Retrieved {} children under {}", retrievedCount, path);
        return map;
    }

}
