package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker class encapsulating access to a {@link NodeCache} listening to
 * updates on a single ZooKeeper node, and writing data through the cache
 * to that ZooKeeper node.
 */
public class WriteThroughNodeCacheWorker implements IConnectionLifecycleAware
{
   private static Logger s_logger = LoggerFactory.getLogger(WriteThroughNodeCacheWorker.class);

   private final ZooKeeperWorker m_zkWorker;
   private final NodeCacheListener m_nodeCacheListener;
   private final String m_nodePath;

   /**
    * Only touched inside withClient callbacks from init(), cleanup() and the listener; it is null
    * before the first connection and after cleanup().
    */
   private NodeCache m_nodeCache;

   /**
    * Volatile so the listener thread sees a callback set from another thread without locking; the
    * listener copies it to a local before use so a concurrent change cannot null it between the
    * check and the call.
    */
   private volatile ICallback m_callback;

   // The latest known data of the node, either from a write through this worker
   // or from a node cache event, whichever has the higher version.
   private ChildData m_nodeData;

   /**
    * @param zkConnection Bundles together all connection information for the ZooKeeper cluster this
    *                cache connects to.
    * @param nodePath Path to the ZooKeeper node to monitor for updates.
    */
   public WriteThroughNodeCacheWorker(ZooKeeperConnection zkConnection, String nodePath)
   {
      // Fail-fast if the path is bad in any way.
      PathUtils.validatePath(nodePath);
      m_nodePath = nodePath;

      m_zkWorker = new ZooKeeperWorker(zkConnection);
      m_zkWorker.setConnectionCallback(this);

      // NOTE: There is only one listener as we only monitor one node.
      m_nodeCacheListener = new DataListener();
   }

   /**
    * Start the cache.
    *
    * Note: if you don't start this you won't get any caching!
    */
   public void start()
   {
      m_zkWorker.start();
   }

   /**
    * Stop the cache.
    */
   public void stop()
   {
      m_zkWorker.stop();
   }

   /**
    * Handler to receive notifications when the node data changes.
    *
    * @param callback Custom callback to receive notification of data changes on this node.
    */
   public void setCallback(ICallback callback)
   {
      m_callback = callback;
   }

   /**
    * Handler invoked when a connection to a ZooKeeper instance is established
    */
   @Override
   public void init()
   {
      s_logger.debug("WriteThroughNodeCacheWorker init with path: {}", m_nodePath);
      final AtomicBoolean result = new AtomicBoolean(false);

      // A failure here only restarts the worker, so result stays false and no initial notification
      // is sent for a cache that did not start.
      m_zkWorker.withClient(connection -> {
         try
         {
            s_logger.info("Initializing Node Cache for {}.", m_nodePath);

            m_nodeCache = new NodeCache( connection.getClient(), m_nodePath);
            m_nodeCache.getListenable().addListener(m_nodeCacheListener, connection.getExecutorService());
            // Starting with true builds the initial data before returning, so the nodeChanged()
            // call below can read it at once.
            m_nodeCache.start(true);

            s_logger.debug("Node Cache started for {}.", m_nodePath);
            result.set(true);
         }
         catch (Exception ex)
         {
            s_logger.warn("Exception initializing zookeeper cache.  Will cleanup and try again later.", ex);
            m_zkWorker.restart();
         }
      });

      // if we started cache, let the listeners know about the current data
      if (result.get()) {
         try {
            // this will re-read the node cache and send the data to the callback
            m_nodeCacheListener.nodeChanged();
         } catch (Exception ex) {
            s_logger.error("Exception raised while notifying listeners of node change.", ex);
         }
      }
   }

   /**
    * Handler invoked when a connection to a ZooKeeper instance has been lost
    */
   @Override
   public void cleanup()
   {
      // Removing the listener before closing keeps a late event from the old cache from reading
      // the cleared field; setting it to null makes init() build a fresh cache on the next
      // connection.
      m_zkWorker.withClient(connection -> {
         if (m_nodeCache != null) {
            m_nodeCache.getListenable().removeListener(m_nodeCacheListener);
            CloseableUtils.closeQuietly(m_nodeCache);
            m_nodeCache = null;
         }
      });
   }

   /**
    * Callback interface to receive notifications when the node data changes.
    */
   public interface ICallback
   {
      /**
       * Handler invoked on a node data change event.
       *
       * @param data Copy of data stored within this node.
       */
      void dataChanged(ChildData data);
   }

   /**
    * Return the data on the current node (this is a cached copy).
    *
    * @return a copy of the cached data of nodePath, or null if nothing is cached.
    */
   public synchronized ChildData getCurrentData()
   {
      return m_nodeData == null ? null : CuratorHelper.cloneChildData(m_nodeData);
   }

   /**
    * Implementation of NodeCacheListener that fetches the node data and registers it with the cache.
    */
   private class DataListener implements NodeCacheListener
   {
      /**
       * Reset and refilled on every event; a field rather than a local so the withClient lambda
       * can assign it.
       */
      private ChildData m_data;

      /**
       * Handler that reads the node data from the node cache on changes to nodePath,
       * caches it and schedules the callback.
       */
      @Override
      public void nodeChanged() throws Exception
      {

         // the node cache event carries no data, so read the current data from the node cache
         m_data = null;

         m_zkWorker.withClient(connection -> {
            if (m_nodeCache != null && m_nodeCache.getCurrentData() != null)
            {
               // May stay null when the node is missing, the cache is closed, or withClient does
               // not run the lambda; null is still passed on to the cache update and the callback.
               m_data = m_nodeCache.getCurrentData();
            }
         });

         if (m_data != null && m_data.getData() != null) {
            s_logger.debug("Node changed. " + m_data.getData().length + " bytes.");
         }
         else {
            s_logger.debug("Node changed. Deleted or Empty.");
         }

         // cache the data
         updateCachedDataIfNewer(m_data);

         try
         {
            // Read once so the null check and the scheduled task use the same callback even if
            // setCallback runs meanwhile.
            ICallback cb = m_callback;

            if (cb != null)
            {
               s_logger.debug("Scheduling callback from Node Cache with {} bytes of data.", getDataSize(m_data));
               // Runs on a shared executor so a slow callback does not hold up the ZooKeeper event
               // thread; the try only covers scheduling, not the callback's own exceptions.
               NodeCacheWorker.s_callbackExecutor.execute(new CallbackTask(cb, m_data));
            }
         }
         catch (Exception ex)
         {
            s_logger.warn("Exception from callback.  Ignoring.", ex);
         }
      }

   }

   private class CallbackTask implements Runnable
   {
      private ChildData m_data;
      private ICallback m_callback;

      CallbackTask(ICallback callback, ChildData data)
      {
         // A new ChildData is built at scheduling time so the callback holds its own instance
         // rather than the cache's; the byte array itself is passed through as is.
         if (data != null)
            m_data = new ChildData(data.getPath(), data.getStat(), data.getData());
         else
            m_data = null;

         m_callback = callback;
      }

      @Override
      public void run()
         {
            s_logger.debug("Callback from Node Cache with {} bytes of data.", getDataSize(m_data));
            m_callback.dataChanged(m_data);
         }
   }

   /**
    * Writes data to the node at path managed by this instance, at the version of the supplied ZNode.
    *
    * @param data The ZNode whose data will be stored in ZooKeeper. Its path must equal the path of this worker.
    * @return The ZNode written to.
    * @throws Exception Any exception thrown by curator/ZooKeeper.  The cache is not updated on an exception.
    */
   public ZNode<byte[]> createOrSetDataForNode(ZNode<byte[]> data) throws Exception
   {
      // Only the path is checked; the data and the stat version of the supplied node are written
      // as given, so a stale version fails the write.
      Preconditions.checkArgument(data.getPath().equals(m_nodePath), "Path of supplied ZNode must equal path used when creating this WriteThroughNodeCacheWorker.");

      return createOrSetDataForNode(data.getData(), data.getStat().getVersion());
   }

   /**
    * Write data to the node at this cache
    *
    * @param data The raw byte[] data that will be stored in ZooKeeper.  This is not overwritten.
    * @return The ZNode written to.
    * @throws Exception Any exception thrown by curator/ZooKeeper.  The cache is not updated on an exception.
    */
   public ZNode<byte[]> createOrSetDataForNode(byte[] data) throws Exception
   {
      ZNode<byte[]> result = m_zkWorker.createOrSetDataForPath(m_nodePath, data);

      // write data to the cache - this may be overwritten by events and may not even be more recent than what's in zookeeper

      updateCachedDataIfNewer(new ChildData(m_nodePath, result.getStat(), result.getData()));

      return result;
   }

   /**
    * Write data to the node if it is at the given version number. Do not update node
    * or cache on failure
    */
   public ZNode<byte[]> createOrSetDataForNode(byte[] data, int version) throws Exception
   {
      ZNode<byte[]> result = m_zkWorker.createOrSetDataForPath(m_nodePath, data, version);

      // write data to the cache - this may be overwritten by events and may not even be more recent than what's in zookeeper

      updateCachedDataIfNewer(new ChildData(m_nodePath, result.getStat(), result.getData()));

      return result;
   }

   /**
    * Equal versions replace the entry so a write result with the same version as an event wins
    * over the older entry. Null data, from a deleted or missing node, clears the entry.
    */
   private synchronized void updateCachedDataIfNewer(ChildData data)
   {
      // writes and node cache events arrive on different threads, so keep whichever has the higher version
      if (data == null || m_nodeData == null || (data.getStat().getVersion() >= m_nodeData.getStat().getVersion())) {
         m_nodeData = data;
      }
   }

   /**
    * Returns 0 both for a missing node and for a node with no data, so the logs cannot tell them
    * apart.
    */
   static private long getDataSize(ChildData data) {
      return (data != null && data.getData() != null) ? data.getData().length : 0;
   }
}
