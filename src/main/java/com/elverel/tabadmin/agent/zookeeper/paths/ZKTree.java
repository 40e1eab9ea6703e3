/*
 * Walks a ZooKeeper subtree breadth-first from a root path and yields each node's data through the
 * worker. Child names are sorted and queued as full paths. An excluded path is still returned, but
 * its descendants are not visited. Each iterator keeps its own queue, so separate traversals don't
 * share progress.
 */
package com.elverel.tabadmin.agent.zookeeper.paths;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import org.apache.curator.utils.ZKPaths;

public class ZKTree implements Iterable<ZNode<byte[]>> {
   private final String m_treeRootPath;
   private final ZooKeeperWorker m_worker;

   /**
    * Stays an empty immutable set unless the constructor gets a non-empty set. Matching is exact
    * string equality, so "/r/a/" does not exclude "/r/a".
    */
   private Set<String> m_excludeChildrenOf = ImmutableSet.of();

   // children of a path are visited only when the path is not excluded
   private final Predicate<String> m_isIncluded = (String path) -> m_excludeChildrenOf.stream().noneMatch(path::equals);

   public ZKTree(ZooKeeperWorker worker, String treeRootPath) {
      this(worker, treeRootPath, new HashSet<>());
   }

   public ZKTree(ZooKeeperWorker worker, String treeRootPath, Set<String> excludedPaths) {
      Preconditions.checkNotNull(worker);
      Preconditions.checkNotNull(treeRootPath);
      Preconditions.checkNotNull(excludedPaths);

      m_worker = worker;
      m_treeRootPath = treeRootPath;

      if (!excludedPaths.isEmpty()) {
         // Copying means later changes to the caller's set do not change which paths are skipped.
         m_excludeChildrenOf = ImmutableSet.copyOf(excludedPaths);
      }

   }

   /**
    * {@inheritDoc}
    *
    * <p>Iterates over all ZNodes in the layout.
    */
   @Override
   public Iterator<ZNode<byte[]>> iterator() {
      return new ZKTreeIterator();
   }

   private class ZKTreeIterator implements Iterator<ZNode<byte[]>> {
      private final Queue<String> m_nodes;

      ZKTreeIterator() {
         m_nodes = new LinkedList<>();
         m_nodes.add(m_treeRootPath);
      }

      @Override
      public boolean hasNext() {
         return !m_nodes.isEmpty();
      }

      @Override
      public ZNode<byte[]> next() {
         if (!hasNext()) {
            throw new NoSuchElementException();
         }

         // The queue is first-in first-out, which gives breadth-first order: root, then /r/a and
         // /r/b, then the children of /r/a.
         String nodePath = m_nodes.poll();

         try {
            if (m_isIncluded.apply(nodePath)) {
               List<String> children = m_worker.getChildrenForPath(nodePath);

               //Make sure the order of the child nodes is sorted
               Collections.sort(children, String::compareTo);
               if (!children.isEmpty()) {
                  for (String child : children) {
                     m_nodes.add(ZKPaths.makePath(nodePath, child));
                  }
               }
            }

            // Children are queued before this read, so if the read fails they stay in the queue.
            return m_worker.getDataForPath(nodePath);
         } catch (Exception e) {
            // Iterator.next cannot throw checked exceptions, so failures are wrapped. The polled
            // path is already gone from the queue, so a later call to next moves past it.
            throw new IllegalStateException("Failed to get the next ZNode", e);
         }
      }
   }
}
