package com.elverel.tabadmin.agent.zookeeper.paths;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.agent.util.AgentHostInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.List;

import org.apache.curator.utils.ZKPaths;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** 
 * Container class for all TABADMIN ZooKeeper paths in a now namespaced hierarchy:
 * root 
 *  + CLUSTER-ID
 *      + CONFIGURATION (contains any number of persistent subnodes with data)
 *          + configuration_{version_blah} (series of configuration version nodes)
 *      + HOSTS (contains an permanent ephemeral subnode, status, per zookeeper host)
 *          + {local-hostname}
 *      + STATUS
 *          + {local-hostname}
 */

@Component
public class TabadminZNodeLayout {

    /**
     * Version names are plain digit strings, so the node names made from them are configuration_0
     * and configuration_1, or topology_0 and topology_1.
     */
    public static final String STAGED = "0";
    public static final String LIVE = "1";
    /**
     * Immutable list in staged-then-live order; adding a version here is enough for callers that
     * loop over it.
     */
    public static final List<String> VERSION_LIST = ImmutableList.of(STAGED, LIVE);

    /* Configuration Paths */

    private static final String CONFIGURATION_ROOT_NODE_ZK = "tableau";
    private static final String CONFIGURATION_DIVIDER_NODE_ZK = "configuration";
    private static final String TOPOLOGY_DIVIDER_NODE_ZK = "topology";
    private static final String HOSTS_DIVIDER_NODE_ZK = "hosts";
    private static final String STATUS_DIVIDER_NODE_ZK = "status";
    private static final String ASYNC_JOBS = "asyncjobs";

    private final String m_clusterStateNodeName;
    private final String m_clusterRootPath;
    private final String m_configurationPath;
    private final String m_topologyPath;
    private final String m_hostsPath;
    private final String m_statusPath;
    private final String m_asyncJobsPath;

    private IConfiguration m_config;
    private AgentHostInfoProvider m_agentHostInfoProvider;

    @Autowired
    public TabadminZNodeLayout(
            final IConfiguration config,
            final AgentHostInfoProvider agentHostInfoProvider) {

        m_config = config;
        m_agentHostInfoProvider = agentHostInfoProvider;
        // A null cluster.id is passed on to ZKPaths, and every path below depends on this value,
        // so changing it moves the whole tree.
        m_clusterStateNodeName = m_config.getProperty("cluster.id");
        // makePath adds the leading slash, giving /tableau/{cluster.id}; all other paths are built
        // under this one.
        m_clusterRootPath = ZKPaths.makePath(CONFIGURATION_ROOT_NODE_ZK,
                                             m_clusterStateNodeName);

        m_configurationPath = ZKPaths.makePath(m_clusterRootPath,
                                               CONFIGURATION_DIVIDER_NODE_ZK);
        m_topologyPath =  ZKPaths.makePath(m_clusterRootPath,
                                           TOPOLOGY_DIVIDER_NODE_ZK);
        m_hostsPath = ZKPaths.makePath(m_clusterRootPath,
                                       HOSTS_DIVIDER_NODE_ZK);
        m_statusPath = ZKPaths.makePath(m_clusterRootPath,
                                        STATUS_DIVIDER_NODE_ZK);
        // The async job queue node; AsyncJobStore caches it and AsyncJobController elects its
        // leader on it.
        m_asyncJobsPath = ZKPaths.makePath(m_clusterRootPath,
                                           ASYNC_JOBS);
    }

    /**
     * Gets a configuration node path for a version of the configuration (e.g. STAGED/LIVE)
     */
    public String getConfigurationPath(final String version) {
        // The version is lowercased, so "1" gives .../configuration/configuration_1; a null
        // version throws NullPointerException.
        final String configurationVersion = String.format("%s_%s", CONFIGURATION_DIVIDER_NODE_ZK, version.toLowerCase());
        return ZKPaths.makePath(m_configurationPath, configurationVersion);
    }

    /** Retrieves the root path to the configuration information.  */
    public String getConfigurationRootPath() {
        return m_configurationPath;
    }

    /**
     * Gets the version form an input node.
     * @param path the path to get version info from.
     */
    public String getConfigurationVersion(String path) {
        // If split rejects the input, the whole string is taken as the node name.
        String name = path;
        try {
            final List<String> pathParts = ZKPaths.split(path);
            name = pathParts.get(pathParts.size() - 1);
        }
        catch (IllegalArgumentException e) {
            // Probably not a real path, so just use it as-is for name.
        }

        final String expectedPrefix = CONFIGURATION_DIVIDER_NODE_ZK + "_";
        // Returns null rather than throwing when the name lacks the configuration_ prefix.
        if (!name.startsWith(expectedPrefix)) {
            return null;
        }

        // The reverse of getConfigurationPath: configuration_1 gives "1". Versions are lowercased
        // when paths are built, so mixed-case input does not round-trip.
        return name.substring(expectedPrefix.length());
    }

    /** Retrieves the root path for all topology data */
    public String getTopologyRootPath() {
        return m_topologyPath;
    }

    /** Gets the topology path for a given version */
    public String getTopologyPath(String version) {
        // Same naming rule as configuration paths: "0" gives topology_0 under the topology root.
        final String topologyVersion = String.format("%s_%s", TOPOLOGY_DIVIDER_NODE_ZK, version.toLowerCase());
        return ZKPaths.makePath(m_topologyPath, topologyVersion);
    }

    /** Gets the node path for the local agent for a given topology version. */
    public String getTopologyNodePath(final String version, final String localAgentWorkerId) {
        // The worker id is lowercased, so ids that differ only in case share one node.
        return ZKPaths.makePath(getTopologyPath(version), localAgentWorkerId.toLowerCase());
    }

    public String getTopologyPrefix() {
        return TOPOLOGY_DIVIDER_NODE_ZK;
    }

    /**
     * Gets the version from the topology node
     */
    public String getTopologyVersion(final String path) {
        String name = path;
        try {
            final List<String> pathParts = ZKPaths.split(path);
            name = pathParts.get(pathParts.size() - 1);
        }
        catch (IllegalArgumentException e) {
            // Probably not a real path, so just use it as-is for name.
        }

        final String expectedPrefix = TOPOLOGY_DIVIDER_NODE_ZK + "_";
        if (!name.startsWith(expectedPrefix)) {
            return null;
        }

        // The reverse of getTopologyPath: topology_0 gives "0", and names without the prefix give
        // null.
        return name.substring(expectedPrefix.length());
    }

    /**
     * returns the cluster root path for which all znode data is rooted
     *
     * ex. /tableau/<clusterName>
     */
    public String getClusterRootPath() {
        return m_clusterRootPath;
    }

    public String getZooKeeperHostsPath() {
        return m_hostsPath;
    }

    public String getZooKeeperHostPath(final String hostname) {
        // Host names are lowercased so each host maps to one node however the caller spells it.
        return ZKPaths.makePath(m_hostsPath, hostname.toLowerCase());
    }

    public String getZooKeeperHostPath() {
        return getZooKeeperHostPath(getZooKeeperHostIdentifier());
    }

    public String getStatusPath(final String hostname) {
        return ZKPaths.makePath(m_statusPath, hostname.toLowerCase());
    }

    public String getAsyncJobsPath() {
        return m_asyncJobsPath;
    }

    public String getAsyncJobsNodeTemplate() {
        // Prefix for sequential job nodes. ZooKeeper appends a 10-digit counter, as in
        // .../asyncjobs/aj0000000013, and AsyncJobStore parses ids from it.
        return ZKPaths.makePath(m_asyncJobsPath, "aj");
    }

    public String getZooKeeperHostIdentifier() {
        // Lowercased to match the lowercasing in getZooKeeperHostPath.
        return m_agentHostInfoProvider.getUniqueHostIdentifier().toLowerCase();
    }
}
