package com.elverel.tabadmin.agent.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.PathUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class encapsulating access to a {@link TreeCache} listening to
 * updates on a branch of ZooKeeper nodes (i.e. on path, and its descendants),
 * and writing data through the cache to ZooKeeper nodes.
 */
public class WriteThroughTreeCacheWorker implements IConnectionLifecycleAware
{
   private static Logger s_logger = LoggerFactory.getLogger(WriteThroughTreeCacheWorker.class);

   private final ZooKeeperWorker m_zkWorker;
   private final TreeCacheListener m_treeCacheListener;
   private final String m_rootPath;

   /**
    * Replaced on every cleanup(), so isPopulated() and waiters always refer to the latch of the
    * current tree cache. Volatile so the swap is seen across threads.
    */
   private volatile CountDownLatch m_initialPopulationDone;

   private volatile TreeCache m_treeCache;

   /**
    * Nodes written through this worker, keyed by parent path and node name. Entries are
    * merged with the tree cache by version, so writes are visible before the tree cache
    * receives the corresponding events. This table is also the lock for the cache state.
    */
   private final Table<String, String, ChildData> m_writeCacheTable;

   // unique marker value for a deleted child value in the tree of the cache table
   private static final ChildData NULL_PLACEHOLDER = generateNullPlaceholder();

   private static ChildData generateNullPlaceholder() {
      Stat stat = new Stat();
      // With Integer.MIN_VALUE every event version passes the <= check in clearCache, so the first
      // event for the path removes the deleted marker.
      stat.setVersion(Integer.MIN_VALUE);

      // only the version is used by the cached table so there's really no more to do here
      // the path is not used
      return new ChildData("/foo", stat, new byte[] {0});
   }

   /**
    * Retry policy for updateWithRetry() that retries on version conflicts with an increasing delay.
    */
   public RetryPolicy getDefaultBadVersionRetryPolicy()
   {
      // Only BadVersionException is retried; waits grow from 100 ms up to at most 5000 ms. No
      // attempt limit is set here, so the policy's default applies.
      return new RetryPolicy().retryOn(ImmutableList.of(KeeperException.BadVersionException.class))
            .withBackoff(100L, 5000L, TimeUnit.MILLISECONDS);
   }

   /**
    * @param zkConnection Bundles together all connection information for the ZooKeeper cluster this
    *                cache connects to.
    * @param rootPath Path below which to monitor for node or subtree updates.
    */
   public WriteThroughTreeCacheWorker(ZooKeeperConnection zkConnection, String rootPath)
   {
      // Fail-fast if root path is bad in any way.
      PathUtils.validatePath(rootPath);

      m_rootPath = rootPath;
      m_initialPopulationDone = new CountDownLatch(1);

      m_zkWorker = new ZooKeeperWorker(zkConnection);
      m_zkWorker.setConnectionCallback(this);

      m_treeCacheListener = new TreeCacheListenerImpl();
      m_writeCacheTable = HashBasedTable.create();
   }

   /**
    * Start the cache. Note: if you don't start this you won't get any caching!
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

   @Override
   public void init()
   {
      s_logger.debug("WriteThroughTreeCacheWorker init() with path: {}", m_rootPath);

      // The table is cleared under its lock so no write from a previous session survives to be
      // merged with the new tree cache.
      synchronized (m_writeCacheTable)
      {
         m_writeCacheTable.clear();

         m_zkWorker.withClient(connection -> {
            try
            {
               s_logger.info("Initializing Tree Cache for {}.", m_rootPath);
               m_treeCache = new TreeCache(connection.getClient(), m_rootPath);
               m_treeCache.getListenable().addListener(m_treeCacheListener);
               // Starting returns at once; the tree cache fills in the background and signals
               // INITIALIZED through the listener, which releases the latch.
               m_treeCache.start();
               s_logger.debug("Tree Cache started for {}.", m_rootPath);
            }
            catch (Exception ex)
            {
               s_logger.warn("Exception initializing zooKeeper cache.  Will cleanup and try again later.", ex);
               m_zkWorker.restart();
            }
         });
      }
   }

   @Override
   public void cleanup()
   {
      synchronized (m_writeCacheTable)
      {
         m_zkWorker.withClient(connection -> {
            if (m_treeCache != null) {
               s_logger.info("Cleanup called");
               m_treeCache.getListenable().removeListener(m_treeCacheListener);
               CloseableUtils.closeQuietly(m_treeCache);
               m_treeCache = null;
            }

            // Write entries are tied to the old session's versions and would otherwise shadow data
            // from the next tree cache.
            m_writeCacheTable.clear();

            // the next tree cache has to be populated again before it counts as initialized
            m_initialPopulationDone = new CountDownLatch(1);
         });
      }
   }

   /**
    * Returns true if the cached has received and processed the initialized notification from zookeeper
    */
   public boolean isPopulated() {
      return m_initialPopulationDone.getCount() == 0;
   }

   private class TreeCacheListenerImpl implements TreeCacheListener
   {
      @Override
      public void childEvent(CuratorFramework client, TreeCacheEvent event)
         throws Exception
      {
         s_logger.debug("Received event of type {} for node path {}", event.getType(),
               event.getData() != null ? event.getData().getPath() : "");

         switch ( event.getType() )
         {
            case INITIALIZED:
               // Counts down the latch current at event time; after cleanup() a new latch waits
               // for the next cache's INITIALIZED event.
               m_initialPopulationDone.countDown();
               break;
            default:
               // drop write cache entries that the tree cache has caught up with
               if (event.getData() != null) {
                  // Connection events carry no data, so they are skipped; a removal event also
                  // clears an entry whose version is not higher than the removed node's.
                  clearCache(event.getData());
               }
               break;
         }
      }

   }

   /**
    * Wait for the treecache to be fully populated, i.e. until it has processed the
    * initial list of nodes in zookeeper.
    *
    * @throws TimeoutException if the cache is not populated within the timeout
    */
   public void waitForInitialPopulation(long timeout, TimeUnit timeUnit) throws Exception
   {
      Instant startTime = Instant.now();
      Duration timeToWait = Duration.of(timeout, timeUnit.toChronoUnit());

      boolean success = false;
      // Loops while elapsed time is below the timeout; each await is at most one second, so the
      // real wait can pass the timeout by up to a second.
      while (!success && Duration.between(startTime, Instant.now()).minus(timeToWait).isNegative())
         // Waiting on the latch for short intervals instead of relying only on the timeout of the latch in order to help designers spot deadlocks.
         success = m_initialPopulationDone.await(1, TimeUnit.SECONDS);

      if (!success)
      {
         throw new TimeoutException(String.format("Timed out while waiting %d seconds for the initial cache to be fully populated: %s", timeToWait.toSeconds(), m_rootPath));
      }
   }

   /*
    * Returns the data of the node at fullPath, merging the tree cache with the local write cache.
    *
    * If both have an entry, the one with the higher version is returned. A node deleted through
    * this worker is reported as absent.
    */
   public ChildData getCurrentData(String fullPath)
   {
      // A plain prefix test: with root "/a", a path "/ab" also passes.
      Preconditions.checkArgument(fullPath.startsWith(m_rootPath),
            "The supplied path must exist under theroot of this cache. " + fullPath + " is not under " + m_rootPath);

      synchronized (m_writeCacheTable) {
         ZKPaths.PathAndNode pathAndNode = ZKPaths.getPathAndNode(fullPath);

         ChildData treeCacheChild = m_treeCache == null ? null : m_treeCache.getCurrentData(fullPath);;
         ChildData writeCacheChild = m_writeCacheTable.get(pathAndNode.getPath(), pathAndNode.getNode());

         // A node deleted through this worker stays absent even if the tree cache still holds it,
         // until an event for it removes the marker.
         if (writeCacheChild == NULL_PLACEHOLDER) {
            return null;
         }

         if (treeCacheChild != null && writeCacheChild != null) {
            // On equal versions the tree cache copy wins, since it has come from ZooKeeper.
            if (writeCacheChild.getStat().getVersion() > treeCacheChild.getStat().getVersion()) {
               return CuratorHelper.cloneChildData(writeCacheChild);
            }
            else {
               return CuratorHelper.cloneChildData(treeCacheChild);
            }
         }
         else if (treeCacheChild != null) {
            return CuratorHelper.cloneChildData(treeCacheChild);
         }
         else if (writeCacheChild != null) {
            return CuratorHelper.cloneChildData(writeCacheChild);
         }
         else {
            return null;
         }
      }
   }

   /**
    * Return the current children of the root node of the cache. As we support lazy creation of paths, it's possible that not
    * all of these exist in ZooKeeper.
    *
    * @return a map of the path to ChildData for the direct children of this cache
    */
   public Map<String, ChildData> getCurrentChildren()
   {
      return getCurrentChildren(m_rootPath);
   }

   /**
    * Return the current children of some of the nodes below the root. As we support lazy creation of paths, it's possible that not
    * all of these exist in ZooKeeper.
    *
    * @param fullPath a fully specified path under this cache
    * @return a map of the path to ChildData for the direct children of fullPath
    */
   public Map<String, ChildData> getCurrentChildren(String fullPath)
   {
      // we should only be able to get the children of nodes in or under the root
      Preconditions.checkArgument(fullPath.startsWith(m_rootPath),
            "The supplied path must exist under the root of this cache. " + fullPath + " is not under " + m_rootPath);

      return getCurrentChildrenInternal(fullPath);
   }

   /**
    * Checks existence of a path in ZooKeeper via a local cache of the absolute parent path.
    *
    * @param path an absolute path
    * @return true if the path exists and is cached locally
    */
   public boolean zkPathExists(String path)
   {
      // we also should only be able to get the children of paths within the right location
      Preconditions.checkArgument(path.startsWith(m_rootPath),
            "The supplied path must exist under the root of this cache. " + path + " is not under " + m_rootPath);

      ZKPaths.PathAndNode pathAndNode = ZKPaths.getPathAndNode(path);
      Map<String, ChildData> children = getCurrentChildren(pathAndNode.getPath());

      // Uses the merged children, so a node known only from a write, or a parent added as a
      // placeholder, counts as existing.
      return Optional.ofNullable(children.get(pathAndNode.getNode())).isPresent();
   }

   /**
    * Writes data to the specified node at the version of the supplied ZNode, creating it and all ancestor nodes
    * if necessary.
    * The cache is updated with the result of the write, and then with the event as that comes back, by taking whichever is later.
    * @param data the path, data and expected version to write
    * @return The ZNode written to.
    */

   public ZNode<byte[]> createOrSetDataForPath(ZNode<byte[]> data) throws Exception
   {
      Preconditions.checkArgument(data.getPath().startsWith(m_rootPath),
            "The supplied path must existunder the root of this cache." + data.getPath() + " is not under " + m_rootPath);

      return createOrSetDataForPath(data.getPath(), data.getData(), data.getStat().getVersion());
   }

   /**
    * Writes data to the node at zNodePath, creating it and all ancestor nodes
    * if necessary.
    *
    * @param data The raw byte[] data that will be stored in ZooKeeper.  This is not overwritten.
    * @return The ZNode written to.
    */
   public ZNode<byte[]> createOrSetDataForPath(String path, byte[] data) throws Exception
   {
      Preconditions.checkArgument(path.startsWith(m_rootPath),
            "The supplied path must exist under the root of this cache. " + path + " is not under " + m_rootPath);

      ZNode<byte[]> node = m_zkWorker.createOrSetDataForPath(path, data);

      writeCache(node);

      return node;
   }

   /**
    * Writes data to the node at zNodePath if it is at the expected version, creating it and all ancestor nodes
    * if necessary. The main use is to double-check that the data we are writing through is at the same version as the basis for the change.
    *
    * The cache is updated with the result of the write, and then with the event as that comes back, by taking whichever is later.
    *
    * @param data The raw byte[] data that will be stored in ZooKeeper.  This is not overwritten.
    * @throws Exception Any exception thrown by curator/ZooKeeper. Cache not updated on an exception.
    */
   public ZNode<byte[]> createOrSetDataForPath(String path, byte[] data, int expectedVersion) throws Exception
   {
      Preconditions.checkArgument(path.startsWith(m_rootPath),
            "The supplied path must exist under the root of this cache." + path + " is not under " + m_rootPath);

      ZNode<byte[]> node = m_zkWorker.createOrSetDataForPath(path, data, expectedVersion);

      writeCache(node);

      return node;
   }

   /**
    *
    * Try to update the data at the path with the returned IUpdaterFunction. The retry policy decides whether to retry
    * when the write fails, e.g. on a version-mismatched write. See {@link #getDefaultBadVersionRetryPolicy()}.
    *
    * @param path The znode whose data we want to update
    */
   public void updateWithRetry(String path, RetryPolicy retryPolicy, IUpdaterFunction<byte[]> updater) {

      // Each attempt reads fresh data from the merged cache, so after a BadVersionException the
      // retry uses the newer version once the cache has it.
      Failsafe.with(retryPolicy).run(() -> {
         ChildData currentChildData = getCurrentData(path);

         // A missing node, or one with no data, is treated as absent, so updateWithRetry never
         // creates a node.
         if (currentChildData == null || currentChildData.getData() == null) {
            throw new KeeperException.NoNodeException(path);
         }

         // get the data and its version
         int zkVersion = currentChildData.getStat().getVersion();
         byte[] updatedData = updater.apply(currentChildData.getData());

         // pass both the new data, and the version of the data that this is based on
         // if there's a conflict, this will throw a versionmismatch exception (or a no node exception) which we will retry
         createOrSetDataForPath(path, updatedData, zkVersion);
      });
   }

   /**
    * Deletes the node at the full path and marks it as deleted in the local cache.
    *
    * @param path The full path of the node to delete
    */
   public void deletePath(String path) throws Exception {
      Preconditions.checkArgument(path.startsWith(m_rootPath),
            "The supplied path must exist under the root of this cache. " + path + " is not under " + m_rootPath);

      ZKPaths.PathAndNode pathAndNode = ZKPaths.getPathAndNode(path);

      // The marker is set only after a successful delete; on an exception the cache is left
      // unchanged.
      m_zkWorker.deletePath(path);

      // overwrite the local entries
      synchronized (m_writeCacheTable) {
         m_writeCacheTable.put(pathAndNode.getPath(), pathAndNode.getNode(), NULL_PLACEHOLDER);
      }
   }

   private void writeCache(ZNode<byte[]> node) {
      synchronized (m_writeCacheTable) {
         ZKPaths.PathAndNode pathAndNode = ZKPaths.getPathAndNode(node.getPath());

         // take the new node if it has a higher or equal version than the current entry

         ChildData tableEntry = m_writeCacheTable.get(pathAndNode.getPath(),pathAndNode.getNode());
         // Equal versions replace the entry, so a later write result replaces an earlier one with
         // the same version.
         if (tableEntry == null || tableEntry.getStat().getVersion() <= node.getStat().getVersion()) {
            m_writeCacheTable.put(pathAndNode.getPath(),pathAndNode.getNode(), new ChildData(node.getPath(), node.getStat(), node.getData()));
            s_logger.trace("Cached node at path: " + node.getPath());
         }

         // now walk up through the parents making sure that they exist in the cache
         String currentPath = pathAndNode.getPath();
         // Walks up until the path no longer starts with the root; e.g. root "/a" and node
         // "/a/b/c" adds "/a/b" and then "/a" when the tree cache lacks them, then stops at "/".
         while (currentPath.startsWith(m_rootPath)) {
            pathAndNode = ZKPaths.getPathAndNode(currentPath);

            // if either the treecache or the writecache knows about this entry then it exists.
            // The entry is not copied from the tree cache to the write cache.

            ChildData treeCacheEntry = m_treeCache == null ? null : m_treeCache.getCurrentData(currentPath);

            if (treeCacheEntry == null) {
               tableEntry = m_writeCacheTable.get(pathAndNode.getPath(), pathAndNode.getNode());

               if (tableEntry == null) {
                  // placeholder for the parent with version 0, so any update event for it will replace it
                  Stat stat = new Stat();
                  // Version 0 means the first real event for this parent clears the placeholder
                  // through clearCache.
                  stat.setVersion(0);
                  m_writeCacheTable.put(pathAndNode.getPath(), pathAndNode.getNode(), new ChildData(currentPath, stat, new byte[0]));
                  s_logger.trace("Cached parent path: " + currentPath);
               }
            }
            if (pathAndNode.getPath().equals(currentPath)) {
               break;
            }
            currentPath = pathAndNode.getPath();
         }
      }
   }

   private void clearCache(ChildData node) {
      synchronized (m_writeCacheTable) {
         ZKPaths.PathAndNode pathAndNode = ZKPaths.getPathAndNode(node.getPath());

         // remove the entry if it has a lower or equal version to the current entry

         ChildData cachedNode = m_writeCacheTable.get(pathAndNode.getPath(),pathAndNode.getNode());

         // Only removes when the event is at least as new as the entry, so a write the tree cache
         // has not yet seen survives an older event.
         if (cachedNode != null && cachedNode.getStat().getVersion() <= node.getStat().getVersion()) {
            m_writeCacheTable.remove(pathAndNode.getPath(), pathAndNode.getNode());
            s_logger.trace("Removed cached node at path: " + node.getPath());
         }
      }
   }

   /**
    * Interface for the updater function used in updateWithRetry(). Implement the apply(T existingData) method to
    * update the data in a functional mode (i.e. create a clone of the data and modify that) rather than
    * updating it in place.
    *
    * @param <T> the type of the data (byte[] in updateWithRetry())
    */
   @FunctionalInterface
   public static interface IUpdaterFunction<T>
   {
      T apply(T data) throws IOException;
   }

   /*
    * Merges the children of path from the tree cache with those from the write cache.
    * Not all the members of the ChildData may be set if they haven't arrived from ZooKeeper yet.
    */
   private Map<String, ChildData> getCurrentChildrenInternal(String path) {

      // call the treecache and the writecache get children and merge
      // if an entry appears in both respect the one with the higher version number

      Map<String, ChildData> result;

      synchronized (m_writeCacheTable) {
         // this will only contain children that exist in zookeeper
         Map<String, ChildData> treeCacheMap = m_treeCache == null ? Collections.emptyMap() : Optional.ofNullable(m_treeCache.getCurrentChildren(path)).orElse(Collections.emptyMap());

         // the children of the path from the write cache table
         // this is a live view, so removing from it removes from the table

         Map<String, ChildData> cachedChildren = m_writeCacheTable.row(path);

         // get the entries from cached children the versions of which <= the same entry from the tree cache
         // remove those entries from the cached childen as we have newer data already in the tree cache
         Set<String> cachedChildrenToRemove = cachedChildren.entrySet().stream()
               .filter(entry -> entry.getValue() != NULL_PLACEHOLDER)
               .filter(entry -> {
                  ChildData treeCacheChild = treeCacheMap.get(entry.getKey());
                  return treeCacheChild != null && entry.getValue().getStat().getVersion() <= treeCacheChild.getStat().getVersion();
               })
               .map(entry -> entry.getKey()).collect(Collectors.toSet());

         // Removing through the live row view also removes these entries from the table, so they
         // are pruned on read as well as by events.
         cachedChildren.keySet().removeAll(cachedChildrenToRemove);

         s_logger.trace("Replacing {} children with newer versions from the write-through cache", cachedChildren.size());

         result = new HashMap<String, ChildData>();

         // the write cache entries are put last so they take precedence
         result.putAll(treeCacheMap);
         // Whatever write entries remain after the prune are newer than the tree cache or unknown
         // to it, including deleted markers that are filtered out next.
         result.putAll(cachedChildren);

         // leave out nodes marked as deleted
         result = result.entrySet().stream()
                  .filter(e -> e.getValue() != NULL_PLACEHOLDER)
                  .collect(Collectors.toMap(
                           e -> e.getKey(),
                           e -> {
                              // dont return the cached object, copy it so that prevents having
                              // a mutable reference to the live local cache entry
                              return CuratorHelper.cloneChildData(e.getValue());
                           }));
      }

      s_logger.trace("Retrieved {} children under {}", result.size(), path);

      // The caller gets an immutable map of copies, so neither the map nor its entries can change
      // the cache.
      return ImmutableMap.copyOf(result);
   }
}
