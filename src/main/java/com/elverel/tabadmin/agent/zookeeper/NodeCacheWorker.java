package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ZooKeeper Worker which takes care of running {@link org.apache.curator.framework.recipes.cache.NodeCache}
 */
public class NodeCacheWorker extends ZooKeeperWorker {
    private static Logger s_logger = LoggerFactory.getLogger(NodeCacheWorker.class);

    //  Listeners for notification from the Node Cache
    private final NodeCacheListener m_nodeCacheListener;

    //  The path of the znode we are observing
    private final String m_nodePath;

    // Callback to activate when data is changed.  May be null.  Must not throw
    private ICallback m_callback;

    // Our observer
    private NodeCache m_nodeCache;
    
    // Used to create the node cache.  Adding a seam here for testing.
    private final INodeCacheFactory m_nodeCacheFactory;
    
    // Executor used to run callbacks
    private final ExecutorService m_callbackExecutor;
    
    /**
     * The global singleton sequential executor we use for all node cache callbacks.
     */
    static ExecutorService s_callbackExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("NodeCacheDispatcher-%d").setDaemon(true).build());
    
    /**
     * Constructor which uses a single global callback executor
     * @param zkConnection the zk connection to use
     * @param nodePath the node to cache
     */
    public NodeCacheWorker(ZooKeeperConnection zkConnection, String nodePath) {
        this(zkConnection, nodePath, new INodeCacheFactory() {
            @Override
            public NodeCache createNodeCache(CuratorFramework client, String path) {
                return new NodeCache(client, path);
            } 
        }, s_callbackExecutor);
    }
    
    public NodeCacheWorker(ZooKeeperConnection zkConnection, String nodePath, INodeCacheFactory nodeCacheFactory,
            ExecutorService callbackExecutor) {
        super(zkConnection);
        s_logger.debug("Constructing NodeCacheWorker for {}", nodePath);
        m_nodeCacheListener = new DataListener(this);
        m_nodePath = nodePath;
        m_nodeCacheFactory = nodeCacheFactory;
        m_callbackExecutor = callbackExecutor;
    }
    
    /**
     * Call back interface which will be called when the underlying node changes
     */
    public interface ICallback {
        /** called when data changes */
        void dataChanged(ChildData childData);
    }
    
    /**
     * Factory interface used to create the node cache. Used for testing.
     */
    public interface INodeCacheFactory {
        /**
         * Creates a node cache.
         * @param client the curator client
         * @param nodePath the node to cache
         * @return the node cache instance
         */
        NodeCache createNodeCache(CuratorFramework client, String nodePath);
    }
    
    /**
     * Sets the callback.  This method is not thread safe.
     * MUST be called before starting.
     * @param callback The callback to use for data changes
     */
    public void setCallback(ICallback callback) {
        m_callback = callback;
    }


    /**
     * Stop receiving data from the node cache and 
     * also remove the public callback.
     */
    public void stopAndRemoveCallback() {
        // remove the public callback
        s_logger.debug("Removing callback");
        // Cleared before stop so that a change event arriving during shutdown finds no callback
        // and schedules nothing.
        m_callback = null;
        
        stop();
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public void init() {
        // The flag is set only on success, so a failed start skips the forced first notification
        // below.
        AtomicBoolean result = new AtomicBoolean(false);
        
        withClient((connection) -> {
            try {
                // Create and start node cache worker
                s_logger.info("Initializing {}", this);
                m_nodeCache = m_nodeCacheFactory.createNodeCache(connection.getClient(), m_nodePath);
                // Curator listener events are delivered on the connection's executor; the client
                // callback itself is then handed on to m_callbackExecutor.
                m_nodeCache.getListenable().addListener(m_nodeCacheListener, connection.getExecutorService());
                // We want a cache prime to force connection before starting the worker.
                m_nodeCache.start(true);
                s_logger.debug("{} started", this);

                result.set(true);
            } catch (Exception ex) {
                s_logger.warn("Exception initializing zookeeper cache.  Will cleanup and try again later.", ex);
                // On failure the worker restarts instead of rethrowing, and init is expected to
                // run again later.
                restart();
            }
        });
        
        if (result.get()) {
            //  Force the data (even if unchanged) to be synched.
            try {
                // Runs the listener by hand so the callback gets the current data even when no
                // change event fires after start.
                m_nodeCacheListener.nodeChanged();
            } catch (Exception ex) {
                s_logger.error("Exception raised while notifying listeners of node change.",  ex);
            }
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public void cleanup() {
        if (m_nodeCache != null) {
            //  Clean up the cache listener / cache.
            m_nodeCache.getListenable().removeListener(m_nodeCacheListener);
            // Removing the listener before closing keeps events from the closing cache out of this
            // worker. Nulling the field makes a second cleanup a no-op and lets the listener see
            // no cache.
            CloseableUtils.closeQuietly(m_nodeCache);
            m_nodeCache = null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public String toString() {
        String pathDescription = m_nodePath != null ? String.format("on: %s", m_nodePath) : "";
        return String.format("NodeCacheWorker@%s %s", Integer.toHexString(hashCode()), pathDescription);
    }
    
    /**
     * Class used by the node cache to notify of data changes
     *
     */
    private class DataListener implements NodeCacheListener {
        
        private final NodeCacheWorker m_origin;

        /**
         * Constructor
         * @param origin the node cache worker to use when createing callback tasks for debug messages
         */
        public DataListener(NodeCacheWorker origin) {
            m_origin = origin;
        }
        
        /**
         * @inheritdoc
         */
        @Override
        public void nodeChanged() throws Exception {
            //  Get the current data
            ChildData data = null;
            // The cache can already be cleaned up when a late event arrives; the callback then
            // receives null.
            if (m_nodeCache != null) {
                data = m_nodeCache.getCurrentData();
            }

            if ((data != null) && (data.getData() != null)) {
                s_logger.debug("Node changed. {} bytes. {}", data.getData().length, this);
            } else {
                s_logger.debug("Node changed. Deleted or Empty. {}", this);
            }

            //  Call back our client callback if it's been set.
            try {
                if (m_callback != null) {
                    s_logger.debug("Scheduling callback from Node Cache with {} bytes of data.",
                                   (data != null && data.getData() != null ? data.getData().length : 0));
                    // The callback runs on the callback executor, not on Curator's thread, so a
                    // slow callback does not hold up cache events.
                    m_callbackExecutor.execute(new CallbackTask(m_callback, data, m_origin));
                }
            } catch (Exception ex) {
                s_logger.warn("Exception from callback.  Ignoring.", ex);
            }
        }
    }

    /**
     * Task the runs a callback from the node cache.
     */
    private class CallbackTask implements Runnable {
        
        private ChildData m_data;
        private ICallback m_callback;
        private NodeCacheWorker m_origin;

        CallbackTask(ICallback callback, ChildData data, NodeCacheWorker origin) {
            
            //  Copy the byte array since it can be modified by curator on a background thread
            if (data != null) {
                // The copy is taken here, on the notifying thread, so later changes Curator makes
                // to the array do not reach the queued task.
                m_data = new ChildData(data.getPath(), data.getStat(),
                        data.getData() != null ? data.getData().clone() : null);
            }
            else {
                m_data = null;
            }
            m_callback = callback;
            m_origin = origin;
        }

        /**
         * Runs the callback passed in the constructor
         */
        @Override
        public void run() {
            s_logger.debug("Executing callback from {} with {} bytes of data.",
            		m_origin,
                    (m_data != null && m_data.getData() != null ? m_data.getData().length : 0));
            try {
                // Exceptions from the callback are logged and dropped so the shared dispatcher
                // thread keeps serving other workers.
                m_callback.dataChanged(m_data);
            }
            catch (Exception e) {
                s_logger.error("Uncaught exception occurred during callback from " + m_origin, e);
            }
        }
    }
}
