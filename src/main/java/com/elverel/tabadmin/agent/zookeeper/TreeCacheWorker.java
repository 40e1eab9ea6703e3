package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper Worker which takes care of running {@link org.apache.curator.framework.recipes.cache.TreeCache}
 */
public class TreeCacheWorker extends ZooKeeperWorker implements IConnectionLifecycleAware {
    private static Logger s_logger = LoggerFactory.getLogger(TreeCacheWorker.class);

    //  Listeners for notification from the Tree Cache
    private final TreeCacheListener m_treeCacheListener;

    //  The path of the znode we are observing
    private final String m_nodePath;

    // The tree cache
    private TreeCache m_treeCache;

    // Count Down latch used with respect to initial population of tree cache
    private final CountDownLatch m_initialPopulationDone =  new CountDownLatch(1);

    // Callback to activate when data is changed.  May be null.  Must not throw
    private INodeChangedCallback m_callback;

    /**
     * Callback interface per Curator
     */
    public interface INodeChangedCallback {
        /**
         * Called when a node has been added
         *
         * @param data the data for the node
         */
        void nodeAdded(ChildData data);

        /**
         * Called when a node has been updated
         *
         * @param data the data for the node
         */
        void nodeUpdated(ChildData data);

        /**
         * Called when a node has been removed
         *
         * @param data the data for the node
         */
        void nodeRemoved(ChildData data);
    }
    
    /**
     * Constructor
     * NOTE: The caller must call {@link #start} to begin processing events.
     * 
     * @param zkConnection the connection to use
     * @param nodePath root path for monitoring
     */
    public TreeCacheWorker(ZooKeeperConnection zkConnection, String nodePath) {
        super(zkConnection);
        m_treeCacheListener = new TreeCacheListenerImpl();
        // nodePath must not be null; the constructor fails fast rather than letting TreeCache see
        // a null path.
        m_nodePath = Preconditions.checkNotNull(nodePath, "nodePath cannot be null");
    }

    /**
     * @inheritdoc
     */
    @Override
    public void init() {
        s_logger.trace("TreeCacheWorker init()");
        
        
        withClient((connection) -> {
            try {
                s_logger.info("Initializing Tree Cache for {}.", m_nodePath);
                
                //  Create and start our tree cache worker 
                m_treeCache = new TreeCache(connection.getClient(), m_nodePath);
                m_treeCache.getListenable().addListener(m_treeCacheListener);
                // Start is asynchronous: the cache fills in the background and signals completion
                // with the INITIALIZED event.
                m_treeCache.start();
                s_logger.debug("Tree Cache started for {}.", m_nodePath);
            } catch (Exception ex) {
                s_logger.warn("Exception initializing zooKeeper cache.  Will cleanup and try again later.", ex);
                // On failure the worker restarts instead of rethrowing, and init is expected to
                // run again later.
                restart();
            }
            
        });
    }

    /**
     * @inheritdoc
     */
    @Override
    public void cleanup() {
        if (m_treeCache != null) {
            s_logger.info("Cleanup called");

            //  Clean up the cache listener / cache.
            m_treeCache.getListenable().removeListener(m_treeCacheListener);
            CloseableUtils.closeQuietly(m_treeCache);
            // Nulling the field makes getCurrentChildren return an empty map until the next init.
            m_treeCache = null;
        }
    }

    /**
     * @return true if initial population of tree has occurred
     */
    public boolean isPopulated() {
        // The latch counts down only once and is never reset, so this stays true across later
        // restarts.
        return (m_initialPopulationDone.getCount() == 0);
    }

    /**
     * Implementate of {@link TreeCacheListener}
     */
    private class TreeCacheListenerImpl implements TreeCacheListener {
        /**
         * @inheritdoc
         */
        @Override
        public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
            // Reads the callback once so all work for a single event uses the same callback, even
            // if it is swapped meanwhile.
            INodeChangedCallback cb = m_callback;

            s_logger.trace("Received event of type {} for node path {}",
                           event.getType(),
                           (event.getData() != null ? event.getData().getPath() : "")
                          );
            switch (event.getType()) {
                case INITIALIZED:
                    // On INITIALIZED the callback is fired with nodeAdded for each current child
                    // of the root, so a late callback still sees existing nodes. Only direct
                    // children are passed, not deeper descendants.
                    m_initialPopulationDone.countDown();
                    if (cb != null) {
                        for (ChildData data : getCurrentChildren().values()) {
                            cb.nodeAdded(data);
                        }
                    }
                    break;
                case NODE_ADDED:
                    // Events carrying no data are skipped. Event types not listed here are
                    // ignored.
                    if ((cb != null) && (event.getData() != null)) {
                        cb.nodeAdded(event.getData());
                    }
                    break;
                case NODE_UPDATED:
                    if ((cb != null) && (event.getData() != null)) {
                        cb.nodeUpdated(event.getData());
                    }
                    break;
                case NODE_REMOVED:
                    if ((cb != null) && (event.getData() != null)) {
                        cb.nodeRemoved(event.getData());
                    }
                    break;
            }
        }
    }
    /**
     * Waits for initial population of tree for the specified time
     * @param timeout time to wait
     * @param timeUnit unit to use
     * @throws Exception if initial population didn't occur in the specified time or any error occurs in the process
     */
    public void waitForInitialPopulation(long timeout, TimeUnit timeUnit) throws Exception {
        // The latch never resets, so once initialized this returns at once, even after a later
        // restart.
        boolean success = m_initialPopulationDone.await(timeout, timeUnit);
        if (!success) {
            throw new TimeoutException("Timed out while waiting for the initial cache to be fully populated.");
        }
    }

    /**
     * Sets the top level callback to be called by this worker.  This method is not thread safe.
     * MUST be called before starting.
     * @param callback The callback to use for data changes
     */
    public void setCallback(INodeChangedCallback callback) {
        m_callback = callback;
    }

    /**
     * Get the current children of the root (per the creation), mapped
     * by path (relative).
     * @return a map of child data
     */
    public Map<String, ChildData> getCurrentChildren() {
        return getCurrentChildrenInternal(m_nodePath);
    }

    /**
     * Get children of the given path
     *
     * @param fullPath - full path to get children of
     * @return a map of child data
     */
    public Map<String, ChildData> getCurrentChildren(final String fullPath) {
        return getCurrentChildrenInternal(fullPath);
    }

    /**
     * @inheritdoc
     */
    @Override
    public String toString() {
        String pathDescription = m_nodePath != null ? String.format("on: %s", m_nodePath) : "";
        return String.format("TreeCacheWorker@%s %s", Integer.toHexString(hashCode()), pathDescription);
    }

    /**
     * Gets all the children under a particular znode path.
     * @param path Path to retrieve children for
     * @return Map of children, keyed by ZNode name
     */
    private Map<String, ChildData> getCurrentChildrenInternal(final String path) {
        // getCurrentChildren on the cache returns null for an unknown path; both that case and an
        // absent cache yield an empty immutable map.
        Map<String, ChildData> map = null;
        if (m_treeCache != null) {
            map = m_treeCache.getCurrentChildren(path);
        }

        // With no running cache or no known children, return an empty map.
        if (map == null) {
            map = Collections.emptyMap();
        }
        s_logger.trace("Retrieved {} children under {}", map.size(), path);
        return map;
    }
}
