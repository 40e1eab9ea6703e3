package com.elverel.tabadmin.service.state;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.VersionedTopology;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage state about the published topologies available to user.
 */
public final class ClusterStore {

    private static Logger s_logger = LoggerFactory.getLogger(ClusterStore.class);

    private static final long SECS_MAX_WAIT = 5L;

    private final TreeCacheWorker m_treeCache;

    private final TabadminZNodeLayout m_tabadminZNodeLayout;

    private final String m_topologyPrefix;

    public ClusterStore(final ZooKeeperConnection zkConnection, final TabadminZNodeLayout tabadminZNodeLayout) {
        // Initialize TreeCache on the topology root path
        m_tabadminZNodeLayout = tabadminZNodeLayout;
        final String topologiesPath = m_tabadminZNodeLayout.getTopologyRootPath();
        // The cache watches the topology root; only children whose names carry the topology prefix
        // are treated as topologies.
        m_treeCache = new TreeCacheWorker(zkConnection, topologiesPath);
        m_topologyPrefix = m_tabadminZNodeLayout.getTopologyPrefix();
    }

    public void start() {
        m_treeCache.start();
    }

    public void stop() {
        m_treeCache.stop();
    }

    /**
     * Get the topologies associated with this service.
     *
     * @return A mapping from topology version to VersionedTopology
     */
    public Map<String, VersionedTopology> getVersionedTopologies(final boolean waitForZooKeeper) throws Exception {

        // Block and wait until the cache has got an initial population
        if (waitForZooKeeper) {
            // Waits at most five seconds; afterwards the current cache contents are used even if
            // population is incomplete.
            m_treeCache.waitForInitialPopulation(SECS_MAX_WAIT, TimeUnit.SECONDS);
        }


        final Map<String, ChildData> mapTopologyNameToChildData = m_treeCache.getCurrentChildren();

        final Map<String, VersionedTopology> mapTopologyVersionToVersionedTopology = new HashMap<String, VersionedTopology>();

        // A null child map yields an empty result rather than an error.
        if (mapTopologyNameToChildData != null) {
            for (final String topologyName : mapTopologyNameToChildData.keySet()) {

                final VersionedTopology versionedTopology = createVersionedTopology(topologyName);
                if (versionedTopology != null) {

                    // Keys are versions derived from the topology name; two names giving the same
                    // version would leave only the last one seen.
                    final String version = m_tabadminZNodeLayout.getTopologyVersion(versionedTopology.getName());
                    mapTopologyVersionToVersionedTopology.put(version, versionedTopology);
                }
            }
        }

        return mapTopologyVersionToVersionedTopology;
    }

    /**
     * Get the topologies associated with this service.
     *
     * @return A mapping from topology version to VersionedTopology
     */
    public Map<String, VersionedTopology> getVersionedTopologies() throws Exception {
        return getVersionedTopologies(true);
    }

    /**
     * Get the VersionedTopology associated with this service identified by the passed in version.
     *
     * @return A VersionedTopology
     */
    public VersionedTopology getVersionedTopology(final String version) throws Exception {
        // Does not wait for ZooKeeper, so an unpopulated cache makes any version look missing and
        // returns null.
        final Map<String, VersionedTopology> allVersions = getVersionedTopologies(false);
        if (allVersions.containsKey(version)) {
            return allVersions.get(version);
        } else {
            s_logger.error("Unable to find topology version " + version);
            return null;
        }
    }

    /**
     * Update the VersionedTopology throughout Zookeeper .
     */
    public VersionedTopology setVersionedTopology(final VersionedTopology topology) throws Exception {
        Preconditions.checkNotNull(topology);

        // TODO This method should be a transaction and be atomic.

        final String version = topology.getName();
        final String zkPath = m_tabadminZNodeLayout.getTopologyPath(version);

        // Existing children are read before any writes so the deletion pass below sees the state
        // prior to this update.
        final List<String> existingNodes = m_treeCache.getChildrenForPath(zkPath);

        final Map<String, ClusterNode> topologyNodes = new HashMap<String, ClusterNode>();

        // Write all nodes of this topology
        for (final ClusterNode node : topology.getClusterNodes().values()) {
            topologyNodes.put(node.getHostName(), node);
            final String nodePath = m_tabadminZNodeLayout.getTopologyNodePath(version, node.getHostName());
            // Each node is written separately; a failure part way leaves earlier writes in place
            // and skips deletions.
            m_treeCache.updateDataForPath(nodePath, node.toBytes());
        }

        // For each `topology node path` that's not part of the current update,
        // delete it.
        for (final String existingNode : existingNodes) {
            // If the node is not in the updated topology, delete it. Child names are lowercased
            // host names (see getTopologyNodePath), so they are compared ignoring case.
            if (topologyNodes.keySet().stream().noneMatch(existingNode::equalsIgnoreCase)) {
                final String message = String.format(
                        "Node %s was missing from an update to topology version %s. This node will be removed."
                                , existingNode, version);
                s_logger.warn(message);
                final String nodePath = m_tabadminZNodeLayout.getTopologyNodePath(version, existingNode);
                m_treeCache.deletePath(nodePath);
            }
        }

        // Return the new VersionedTopology
        final VersionedTopology result = new VersionedTopology(version, topologyNodes);

        return result;
    }


    /**
     * Create a VersionedTopology from the TreeNode with the passed in name.
     */
    private VersionedTopology createVersionedTopology(final String name) {
        // If this really is a topology
        if (name != null && name.startsWith(m_topologyPrefix)) {

            final Map<String, ClusterNode> mapIdentifierToClusterNode = new HashMap<String, ClusterNode>();

            // The name is mapped to its version and back to a path to list this topology's nodes.
            final Map<String, ChildData> map =
                    m_treeCache.getCurrentChildren(m_tabadminZNodeLayout.getTopologyPath(m_tabadminZNodeLayout
                            .getTopologyVersion(name)));

            if (map != null) {
                for (final Map.Entry<String, ChildData> entry : map.entrySet()) {
                    final ClusterNode clusterNode = createClusterNode(entry);
                    if (clusterNode != null) {
                        // Keyed by host name; entries that fail to load are skipped, so a topology
                        // may hold fewer nodes than its znode has children.
                        mapIdentifierToClusterNode.put(clusterNode.getHostName(), clusterNode);
                    }
                }
            }

            s_logger.debug("Created VersionedTopology {}", name);

            return new VersionedTopology(name, mapIdentifierToClusterNode);
        } else {
            s_logger.debug("Ignoring {}, since it is not a topology", name);
            return null;
        }
    }

    /**
     * Create a ClusterNode from the {@link Map.Entry} whose key is the znode key and whose value is
     * the data associated with this znode.
     * 
     * @return A ClusterNode if this node should be created. Otherwise null.
     */
    private ClusterNode createClusterNode(final Map.Entry<String, ChildData> entry) {
        final String key = entry.getKey();
        final ChildData childData = entry.getValue();
        final byte[] data = childData.getData();
        return loadClusterNode(key, data);
    }

    /**
     * Create a ClusterNode from the given data of a Zookeeper TreeNode.
     *
     * @return A ClusterNode if one can be created. Otherwise null.
     */
    private ClusterNode loadClusterNode(final String key, final byte[] data) {
        ClusterNode clusterNode = null;
        if (data == null) {
            s_logger.debug("No data for {}", key);
        } else {
            try {
                // Parsing errors are logged and yield null, so one bad node does not fail the
                // whole topology.
                clusterNode = ClusterNode.loadJson(key, data);
                s_logger.debug("Created ClusterNode {}", key);
            } catch (final RuntimeException ex) {
                s_logger.warn("Could not load JSON for ClusterNode with key {} and value {}. Error: {}",
                        new Object[] { key, data, ex });
            }
        }
        return clusterNode;
    }
}
