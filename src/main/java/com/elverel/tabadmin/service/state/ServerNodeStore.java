package com.elverel.tabadmin.service.state;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.agent.zookeeper.WriteThroughTreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.topology.Host;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores ServerNode objects in ZooKeeper and allows for create/delete/update.
 *
 */
@SuppressFBWarnings(value = "SLF4J_PLACE_HOLDER_MISMATCH", justification = "TFS 1187624")
public class ServerNodeStore implements AutoCloseable {

    private static Logger s_logger = LoggerFactory.getLogger(ServerNodeStore.class);

    private final TabadminZNodeLayout m_tabadminZNodeLayout;
    private final WriteThroughTreeCacheWorker m_treeCache;
    private final ObjectMapper m_mapper;
    private DistributedAtomicLong m_nodeIdGenerator;
    private final CuratorFramework m_curatorFramework;
    private final int m_zookeeperConnectionTimeoutInSecs;

    public ServerNodeStore(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        final String hostsPath = tabadminZNodeLayout.getZooKeeperHostsPath();
        m_treeCache = new WriteThroughTreeCacheWorker(zkConnection, hostsPath);
        m_tabadminZNodeLayout = tabadminZNodeLayout;
        m_mapper = mapper;
        m_curatorFramework = zkConnection.getClient();
        m_zookeeperConnectionTimeoutInSecs = zkConnection.getConnectionInfo().getZookeeperConnectionTimeoutInSecs();
    }

    @PostConstruct
    public ServerNodeStore start() {
        m_treeCache.start();
        // The Curator client must be started before the DistributedAtomicLong is built on it and
        // used.
        m_curatorFramework.start();
        // The counter lives on the hosts path itself, so the id sequence is stored alongside the
        // host children the tree cache watches. Within each increment, Curator retries up to 5
        // times with a 1000 ms base sleep.
        m_nodeIdGenerator = new DistributedAtomicLong(
                m_curatorFramework,
                m_tabadminZNodeLayout.getZooKeeperHostsPath(),
                new ExponentialBackoffRetry(1000, 5));
        return this;
    }

    public void startAndWaitForConnection() {
        start();
        try {
            m_treeCache.waitForInitialPopulation(m_zookeeperConnectionTimeoutInSecs, TimeUnit.SECONDS);
        }
        catch (Exception ex) {
            // The tree cache and client are already started at this point and are not closed on
            // failure.
            throw new RuntimeException("Unable to connect to ZooKeeper: ", ex);
        }
    }

    @PreDestroy
    @Override
    public void close() {
        m_treeCache.stop();
        m_curatorFramework.close();
    }

    public Map<String, Host> getServerNodesIncludingExternal() throws Exception {
        return getServerNodes(true);
    }

    public Map<String, Host> getServerNodes() throws Exception {
        return getServerNodes(false);
    }

    public Map<String, Host> getServerNodes(boolean includeExternal) throws Exception {
        // Blocks until the cache's first load or the connection timeout, so an early read does not
        // return an empty map for a cluster that has nodes.
        m_treeCache.waitForInitialPopulation(m_zookeeperConnectionTimeoutInSecs, TimeUnit.SECONDS);
        Map<String, ChildData> mapIdentifierToChildData = m_treeCache.getCurrentChildren();
        // A TreeMap keeps node ids in sorted string order, so "node10" sorts before "node2".
        Map<String, Host> mapIdentifierToHost = new TreeMap<>();
        if (mapIdentifierToChildData != null) {
            for (Entry<String, ChildData> entry : mapIdentifierToChildData.entrySet()) {
                Host serverNode = createServerNode(entry);
                // Entries whose JSON could not be read come back as null and are dropped rather
                // than failing the whole listing.
                if (serverNode != null && (includeExternal || !NodeIdentifier.isExternalNode(entry.getKey()))) {
                    mapIdentifierToHost.put(entry.getKey(), serverNode);
                }
            }
        }
        return mapIdentifierToHost;
    }

    public Optional<String> getNodeIdForCanonicalAddress(String canonicalAddress) throws Exception {
        if (!Strings.isNullOrEmpty(canonicalAddress)) {
            for (Entry<String, Host> entry : getServerNodes().entrySet()) {
                // Comparison ignores case, and the first match in sorted node-id order wins.
                if ((entry.getValue() != null) && entry.getValue().getCanonicalAddress().equalsIgnoreCase(canonicalAddress)) {
                    return Optional.of(entry.getKey());
                }
            }
        }
        return Optional.empty();
    }

    public Optional<Host> getHostForNodeId(String nodeId) {
        if (!Strings.isNullOrEmpty(nodeId)) {
            Optional<ZNode<Host>> node = getServerNode(nodeId);
            if (node.isPresent()) {
                Host host = node.get().getData();
                if (host != null) {
                    return Optional.of(host);
                }
            }
        }
        return Optional.empty();
    }

    public Optional<String> getCanonicalAddressForNodeId(String nodeId) throws Exception {
        Optional<Host> host = getHostForNodeId(nodeId);
        if (host.isPresent()) {
            return Optional.of(host.get().getCanonicalAddress());
        }
        return Optional.empty();
    }

    public Optional<String> getLocalCanonicalAddress() throws Exception {
        return getCanonicalAddressForNodeId(m_tabadminZNodeLayout.getZooKeeperHostIdentifier());
    }

    public Optional<ZNode<Host>> getLocalServerNode() {
        try {
            m_treeCache.waitForInitialPopulation(m_zookeeperConnectionTimeoutInSecs, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        return getServerNode(m_tabadminZNodeLayout.getZooKeeperHostIdentifier());
    }

    /**
     * Will return the ZNode for a specific nodeId if one exists.
     *
     * @param nodeId The node Id to be searched for.
     * @return An ZNode<Host> for the nodeId only if it exists. An empty value if it does not exist.
     */
    public Optional<ZNode<Host>> getServerNode(String nodeId) {
        Map<String, ChildData> children = m_treeCache.getCurrentChildren(m_tabadminZNodeLayout.getZooKeeperHostsPath()).entrySet()
                .stream()
                .filter(e -> e.getKey().equalsIgnoreCase(nodeId))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Matching ignores case, so two children whose names differ only by case would both match;
        // this check turns that state into an IllegalStateException instead of picking one at
        // random.
        Preconditions.checkState(children.size() <= 1, "We should only find a single or no child (found %d) ZNode for a specific nodeId [%s]", children.size(), nodeId);
        Optional<Entry<String, ChildData>> child = children.entrySet().stream().findFirst();
        ZNode<Host> hostZnode = null;
        if (child.isPresent()) {
            // The data may fail to parse, so the ZNode can hold a null Host even though the
            // Optional is present.
            hostZnode = new ZNode<>(child.get().getKey(), child.get().getValue().getStat(), createServerNode(child.get()));
        }
        return Optional.ofNullable(hostZnode);
    }

    /**
     * Creates a new Host or updates an existing Host.
     *
     * @param nodeId the node identifier for the node that we will set data on.
     * @param host the host object to store.
     * @param version the version that the host object should have.
     */
    public void createOrSetServerNode(String nodeId, Host host, int version) {
        try {
            // The host is serialized once for the log message and again for the write, and the two
            // forms differ: the stored copy is pretty-printed.
            s_logger.debug("Create or update host znode at path {} with version {}. New contents: {}",
                    m_tabadminZNodeLayout.getZooKeeperHostPath(nodeId), version, m_mapper.writeValueAsString(host));
            final String nodePath = m_tabadminZNodeLayout.getZooKeeperHostPath(nodeId);
            m_treeCache.createOrSetDataForPath(nodePath,
                    m_mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(host),
                    version);
        }
        catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Deletes a Host object.
     *
     * @param nodeId the node identifier for the node to delete.
     * @param version the expected version of the host object; it is not checked.
     */
    public void deleteServerNode(String nodeId, int version) {
        try {
            // The version argument is ignored, so the delete happens whatever the current znode
            // version is.
            m_treeCache.deletePath(m_tabadminZNodeLayout.getZooKeeperHostPath(nodeId));
        }
        catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the topology node Identifier with the given address or
     * raises an UnknownHostException. "localhost" resolves to the first node.
     */
    public NodeIdentifier resolveHostByName(String host) throws Exception {
        if (Strings.isNullOrEmpty(host)) {
            throw new IllegalArgumentException("Host name cannot be empty.");
        }

        Map<String, Host> serverNodes = getServerNodes();
        if (host.equalsIgnoreCase("localhost")) {
            // "localhost" maps only to "node1". If that node is not registered, the lookup falls
            // through to UnknownHostException and does not search addresses.
            if (serverNodes.containsKey("node1")) {
                return new NodeIdentifier("node1");
            }
        }
        else {
            for (Entry<String, Host> entry : serverNodes.entrySet()) {
                // Each address a host might be known by is checked, not just its canonical
                // address.
                Collection<String> addressesForHost = entry.getValue().getPotentialAddresses();
                for (String address : addressesForHost) {
                    if (host.equalsIgnoreCase(address)) {
                        return new NodeIdentifier(entry.getKey());
                    }
                }
            }
        }

        throw new UnknownHostException(host);
    }

    /**
     * Creates the Host Object from a given entry. The entry is obtained from the
     * tree cache call that fetches the children of ZooKeeper hosts.
     *
     * @param entry the tree cache entry for a host node in ZooKeeper.
     * @return The Host object if the JSON value could be loaded, otherwise null.
     */
    private Host createServerNode(Entry<String, ChildData> entry) {
        String key = entry.getKey();
        ChildData childData = entry.getValue();
        byte[] data = childData.getData();
        Host serverNode = null;
        if (data == null) {
            s_logger.debug("No data for {}", key);
        }
        else {
            try {
                serverNode = m_mapper.readValue(data, Host.class);
                // The Jackson result is rebuilt through the Builder, so every returned Host goes
                // through the same construction path.
                serverNode = new Host.Builder().copyOf(serverNode).build();
                s_logger.trace("Created Host {}", key);
            }
            catch (Exception ex) {
                // Parse failures are logged and swallowed; callers see null and must handle it.
                s_logger.warn("Could not load JSON for ServerNode with key {} and value {}", key, data, ex);
            }
        }
        return serverNode;
    }

    /**
     * Returns true if number of nodes in cluster is just one node. Ignores ZooKeeper enumeration
     * node that tsm creates for external worker nodes.
     *
     */
    public boolean isSingleNode() {
        // The "external" child is a grouping entry and not a server node, so one node plus
        // "external" still counts as a single-node cluster.
        boolean externalNodePresent = m_treeCache.getCurrentChildren().containsKey("external");
        return m_treeCache.getCurrentChildren().size() == (externalNodePresent ? 2 : 1);
    }

    /**
     * Generate the next unique node id by incrementing a current counter stored in ZooKeeper. If the
     * increment does not succeed we will retry it up to 5 more times. If after the 5 tries
     * we are still unable to increment the counter we will raise an exception.
     *
     * @throws Exception if the counter cannot be incremented to a valid node id after the 5 tries.
     */
    public long getNextUniqueNodeId() throws Exception {
        try {
            // Five retries after the first attempt means at most six increments; a result whose
            // succeeded() is false counts as a failure and is retried.
            RetryPolicy retryPolicy = new RetryPolicy()
                    .withMaxRetries(5)
                    .retryIf((AtomicValue<Long> result) -> !result.succeeded());

            AtomicValue<Long> next = Failsafe.with(retryPolicy)
                    .withFallback(() -> {
                        throw new RuntimeException("Unable to successfully generate the next unique node Id.");
                    }).get(() -> m_nodeIdGenerator.increment());

            // postValue is the counter after this increment, so each successful call yields a
            // distinct id even across processes sharing the same ZooKeeper path.
            return next.postValue();
        }
        catch (FailsafeException ex) {
            // Unwraps Failsafe's wrapper so callers see the original exception, such as the
            // fallback's RuntimeException or a ZooKeeper error from increment().
            throw (Exception) ex.getCause();
        }
    }
}
