/*
 * Watches the status subtree in ZooKeeper through a TreeCacheWorker. Each node add or update
 * parses the node's JSON payload into a ServiceStatusNode and stores it in a shared map keyed by
 * node id. On a real change or a removal, registered Observers receive the current set of live
 * services. The start and stop calls are guarded by an atomic flag, and status-change logging is
 * grouped into 60-second windows.
 */
package com.elverel.tabadmin.service.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.elverel.service.CurrentDeploymentState;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.ServiceStatusNode;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way of watching for service status changes in Zookeeper
 */
public class ServiceStatusChangeWatcher extends Observable implements TreeCacheWorker.INodeChangedCallback {
    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusChangeWatcher.class);
    private static BatchingLogger s_batchLogger = new BatchingLogger(s_logger);

    /**
     * Process states that count as not live; getAllLiveServices skips any instance whose process
     * status is in this set.
     */
    private static final EnumSet<ServiceProcessStatus> DOWN_STATES = EnumSet.of(ServiceProcessStatus.DOWN, ServiceProcessStatus.STATUS_UNAVAILABLE);

    private final AtomicBoolean m_running;
    private final TreeCacheWorker m_treeCache;
    private final ObjectMapper m_mapper;

    /**
     * Holds the latest parsed status for each node id, written by tree-cache callbacks and read by
     * both table-building methods. The synchronized wrapper covers single get, put and remove
     * calls, but not iteration.
     */
    private final Map<String, ServiceStatusNode> m_clusterStatus = Collections.synchronizedMap(new HashMap<String, ServiceStatusNode>());

    public ServiceStatusChangeWatcher(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        m_running = new AtomicBoolean(false);
        m_mapper = mapper;
        m_treeCache = new TreeCacheWorker(zkConnection, tabadminZNodeLayout.getStatusRootPath());
        m_treeCache.setCallback(this);
    }

    public void start() {
        // compareAndSet turns repeated start calls into no-ops, so the cache starts once each time
        // the flag goes from stopped to running.
        if (!m_running.compareAndSet(false,  true)) {
            return;
        }
        m_treeCache.start();
    }

    public void stop() {
        // Only the call that flips the flag to false stops the cache; a stop before start, or a
        // second stop, returns at once.
        if (!m_running.compareAndSet(true, false)) {
            return;
        }
        try {
            m_treeCache.stop();
        } catch (Exception e) {
            // The failure is logged and swallowed; the flag is already false, so a later start
            // runs the cache again.
            s_logger.warn("Error stopping treeCache");
        }
    }

    public void nodeAdded(ChildData added) {
        // Adds and updates share one path, and an unseen node id has no old status, so it always
        // counts as a change.
        nodeUpdated(added);
    }

    public void nodeUpdated(ChildData updated) {
        boolean statusChanged = false;
        String nodeId = TabadminZNodeLayout.getNodeIdFromStatusPath(updated.getPath());

        ServiceStatusNode oldStatuses = m_clusterStatus.get(nodeId);
        try {
            byte[] data = updated.getData();
            ServiceStatusNode newStatuses = m_mapper.readValue(data, ServiceStatusNode.class);
            // Equivalent statuses leave the stored entry in place and send no notification, so
            // observers hear only of real changes.
            if (oldStatuses == null || !oldStatuses.equivalent(newStatuses)) {
                s_batchLogger.logStatusChange();
                statusChanged = true;
                m_clusterStatus.put(nodeId, newStatuses);
            }
        } catch (Exception e) {
            s_logger.warn("Failed to parse ZooKeeper status for the node at path {} with message: {}", updated.getPath(), e.getMessage());
            // An unparseable payload drops the node's entry, so its services stop appearing live,
            // and observers are still notified.
            m_clusterStatus.remove(nodeId);
            statusChanged = true;
        }

        if (statusChanged) {
            performNotifyObservers();
        }
    }

    public void nodeRemoved(ChildData removed) {
        String nodeId = TabadminZNodeLayout.getNodeIdFromStatusPath(removed.getPath());
        m_clusterStatus.remove(nodeId);
        // Removal always notifies, even when the node id was never stored.
        performNotifyObservers();
    }

    private void performNotifyObservers() {
        // Observable notifies only after setChanged, so without this call observers would receive
        // nothing.
        setChanged();
        this.notifyObservers(getAllLiveServices());
    }
        
    /**
     * Gets the status of every known service, keyed by node id and service name.
     *
     * @return The service status table
     */
    public Table <String, String, ServiceInstanceStatus> getAllServices() {
        Table <String, String, ServiceInstanceStatus> rval = HashBasedTable.create();
        // Iterating a synchronizedMap's entrySet is not itself synchronized, so the loop holds the
        // map's lock to keep a concurrent put or remove from the callback out.
        synchronized (m_clusterStatus) {
            for (Map.Entry<String, ServiceStatusNode> entry : m_clusterStatus.entrySet()) {
                String nodeId = entry.getKey();
                // The row is the node id and the column is the service name; a repeated name
                // within one node keeps the status put last.
                entry.getValue().getStatuses().stream()
                        .forEach((instanceStatus) -> rval.put(nodeId, instanceStatus.getName(), instanceStatus.toServiceStatus() ));
            }
        }
        return rval;
    }
    
    /**
     * Returns the currently live services
     * @return the multimap containing node id to service name mapping
     */
    public Multimap<String,String> getAllLiveServices() {   
        HashMultimap<String,String> multimap = HashMultimap.create();
        // Takes the map's own lock for the same reason as in getAllServices.
        synchronized (m_clusterStatus) {
            for (Map.Entry<String, ServiceStatusNode> entry : m_clusterStatus.entrySet()) {
                String nodeId = entry.getKey();
                // An instance is live only if its process status is outside DOWN_STATES and its
                // deployment state is ENABLED. HashMultimap drops duplicate node and name pairs.
                entry.getValue().getStatuses().stream()
                        .filter((status)-> !DOWN_STATES.contains(status.getProcessStatus()))
                        .filter((status)-> CurrentDeploymentState.ENABLED.equals(status.getCurrentDeploymentState()))
                        .forEach((status) -> multimap.put(nodeId, status.getName()));
            }
        }
        return multimap;
    }

    /**
     * Helper which batches logging with a time window
     */
    private static class BatchingLogger {

        private Logger m_logger;

        private final Duration m_statusChangeBatchWindow = Duration.ofSeconds(60L);
        private int m_statusChangeEventCount = 0;
        /**
         * The window starts at class load, so events in the first minute are held for a delayed
         * log.
         */
        private long m_statusChangeLastLogTime = System.currentTimeMillis();

        public BatchingLogger(Logger logger) {
            m_logger = logger;
        }

        public void logStatusChange() {
            logStatusChangeInternal(true);
        }

        /**
         * Synchronized because both callback threads and the delayed logging thread update the
         * counter and timestamp.
         */
        private synchronized void logStatusChangeInternal(boolean increment) {
            // Check speed of status change
            if (increment) {
                ++m_statusChangeEventCount;
            }
            long timeNow = System.currentTimeMillis();
            Duration elapsed = Duration.ofMillis(timeNow - m_statusChangeLastLogTime);
            // Example: the last log was 20.3 s ago, which is under 60, so the first event sleeps
            // 39.7 s. It then re-enters without incrementing; elapsed is now at least 60 s, so it
            // logs.
            if (elapsed.getSeconds() < m_statusChangeBatchWindow.getSeconds()) {
                // Only the event that makes the count 1 schedules a thread; later events in the
                // same window just add to the count.
                if (m_statusChangeEventCount == 1) {
                    // Dispatch a thread to wait then log
                    new Thread(() -> {
                        try {
                            Thread.sleep(m_statusChangeBatchWindow.toMillis() - elapsed.toMillis());
                            logStatusChangeInternal(false);
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }, Thread.currentThread().getName() + "-logger").start();
                }
            } else {
                m_logger.debug("Detected {} status change events in the last {} seconds", m_statusChangeEventCount, elapsed.getSeconds());
                m_statusChangeEventCount = 0;
                // Resetting both values starts a new window, and the next event schedules a fresh
                // delayed log.
                m_statusChangeLastLogTime = timeNow;
            }
        }
    }
}
