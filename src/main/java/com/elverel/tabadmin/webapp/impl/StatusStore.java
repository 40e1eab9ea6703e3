package com.elverel.tabadmin.webapp.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceStatusNode;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * StatusStore that returns the status found in ZooKeeper
 */
@Component
public class StatusStore implements AutoCloseable {
    private static Logger s_logger = LoggerFactory.getLogger(StatusStore.class);
    private final ZooKeeperWorker m_zkWorker;
    private final TabadminZNodeLayout m_zNodeLayout;
    private final ObjectMapper m_mapper;
    private final int m_zookeeperConnectionTimeoutInSecs;

    /**
     * @param zkConnection The zookeeper connection.
     * @param zNodeLayout zNode paths.
     * @param mapper Jackson object mapper.
     */
    @Autowired
    public StatusStore(ZooKeeperConnection zkConnection, TabadminZNodeLayout zNodeLayout, ObjectMapper mapper) {
        // The worker is built here but not started; start() or startAndWaitUntilReady() must run
        // before any read.
        m_zkWorker = new ZooKeeperWorker(zkConnection);
        m_zNodeLayout = zNodeLayout;
        m_mapper = mapper;
        // Read once at construction, so later changes to the connection's timeout setting are not
        // picked up.
        m_zookeeperConnectionTimeoutInSecs = zkConnection.getConnectionInfo().getZookeeperConnectionTimeoutInSecs();
    }

    /**
     * Start this status store.
     * @return The started status store.
     */
    @PostConstruct
    public StatusStore start() {
        m_zkWorker.start();
        return this;
    }

    /**
     * Start and wait until zookeeper connection established.
     * @return The started status store.
     */
    public StatusStore startAndWaitUntilReady() {
        start();
        blockUntilReady();
        return this;
    }

    /**
     * Stop the status store.
     */
    @Override
    @PreDestroy
    public void close() {
        m_zkWorker.stop();
    }

    /**
     * Block until zookeeper connection established.
     * @throws RuntimeException if unable to connect to ZooKeeper.
     */
    public void blockUntilReady() {
        try {
            // Any failure, including a timeout, is rethrown unchecked so callers of
            // startAndWaitUntilReady need no checked handling.
            m_zkWorker.waitForConnection(1, m_zookeeperConnectionTimeoutInSecs, TimeUnit.SECONDS);
        } catch (Exception ex) {
            throw new RuntimeException("Unable to connect to ZooKeeper: ", ex);
        }
    }

    /**
     * Get the status for all node ids.
     * @return Map of {@link NodeIdentifier} to {@link ServiceStatusNode} representing the status of each node id.
     * @throws Exception If zookeeper throws.
     */
    public Map<NodeIdentifier, ServiceStatusNode> getClusterStatus() throws Exception {
        return getClusterStatus(nodeId -> true);
    }

    /**
     * Get the status for particular node ids.
     * @param nodeFilter Filter for node ids, retrieve only the accepted ones.
     * @return Map of {@link NodeIdentifier} to {@link ServiceStatusNode} representing the status of each node id.
     * @throws Exception If zookeeper throws.
     */
    public Map<NodeIdentifier, ServiceStatusNode> getClusterStatus(Predicate<String> nodeFilter) throws Exception {
        Map<NodeIdentifier, ServiceStatusNode> clusterStatus = new HashMap<>();
        List<String> nodeIds;
        try {
            // A missing root or a lost connection yields an empty map rather than an error, so
            // callers cannot tell "no nodes" from "ZooKeeper unreachable".
            nodeIds = m_zkWorker.getChildrenForPath(m_zNodeLayout.getStatusRootPath());
        } catch (KeeperException.NoNodeException ex) {
            s_logger.debug("No znode found for root status path {}. Returning empty status.", ex.getPath());
            return clusterStatus;
        } catch (KeeperException.ConnectionLossException ex) {
            s_logger.debug("Zookeeper connection lost. Returning empty status.");
            return clusterStatus;
        }

        // Treated the same as a missing root: empty result, no exception.
        if (nodeIds == null) {
            s_logger.debug("No children found for root status path {}", m_zNodeLayout.getStatusRootPath());
            return clusterStatus;
        }
        for (String nodeId: nodeIds) {
            // The filter sees the raw child name, before it is wrapped in a NodeIdentifier.
            if (nodeFilter.test(nodeId)) {
                try {
                    String nodeStatusPath = m_zNodeLayout.getStatusPath(nodeId);
                    ZNode<byte[]> data = m_zkWorker.getDataForPath(nodeStatusPath);
                    // Nodes with no payload are skipped, so the result can hold fewer entries than
                    // accepted node ids.
                    if ((data == null) || (data.getData() == null)) {
                        s_logger.debug("No data found for node status path {}", nodeStatusPath);
                        continue;
                    }
                    // A payload that fails to deserialize is not caught here and aborts the whole
                    // call, discarding nodes already read.
                    ServiceStatusNode statuses = m_mapper.readValue(data.getData(), ServiceStatusNode.class);
                    clusterStatus.put(new NodeIdentifier(nodeId), statuses);
                } catch (KeeperException.NoNodeException ex) {
                    s_logger.debug("No znode found for node status path {}", ex.getPath());
                }
            }
        }
        return clusterStatus;
    }
}
