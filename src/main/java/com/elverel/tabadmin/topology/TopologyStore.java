/*
 * Spring component that keeps topology data in a versioned tree store. The root path holds a JSON
 * VersionInfo, and each child of the root is one topology version. Each ClusterNode of a topology
 * is stored as its own child, keyed by node id. Every topology operation builds a fresh inner
 * Topology bound to one version path, which converts nodes to and from JSON with the shared
 * ObjectMapper. VersionInfo changes go through VersionInfoUpdater, which retries on
 * BadVersionException with backoff from 100 ms up to 5000 ms. close closes the shared storage,
 * which this object and every Topology it creates use.
 */
package com.elverel.tabadmin.topology;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.storage.IVersionedNode;
import com.elverel.tabadmin.storage.IVersionedStorage;
import com.elverel.tabadmin.storage.Path;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.storage.exceptions.BadVersionException;
import com.elverel.tabadmin.storage.strategies.AtomicUpdater;
import com.elverel.tabadmin.storage.strategies.MultinodeObjectStorage;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jodah.failsafe.RetryPolicy;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * A TopologyStore stores and retrieves multiple versions of Topologies from a backing versioned storage
 *
 */
@Component
public final class TopologyStore implements AutoCloseable {

    private static Logger s_logger = LoggerFactory.getLogger(TopologyStore.class);

    // Retries on BadVersionException with bounded exponential backoff
    private static final RetryPolicy BAD_VERSION_RETRY_POLICY = new RetryPolicy()
            .retryOn(ImmutableList.of(BadVersionException.class))
            .withBackoff(100, 5000, TimeUnit.MILLISECONDS);

    /**
     * Seconds; used when no configuration was supplied, and otherwise passed as the default for
     * the topologystore.config.maxWaitForLock property.
     */
    public static final int DEFAULT_MAX_WAIT_FOR_LOCK_SECS = 5;

    private final Path m_rootPath;
    /**
     * Turns a child path of the root back into a version id, using the layout's parsing of the
     * node name.
     */
    private final Function<Path, String> m_topologyVersionParser;
    /**
     * The inverse direction: it builds the storage path for a version id, and Topology and
     * getTopologyMtime rely on it.
     */
    private final Function<String, Path> m_topologyPathFn;
    private final IVersionedStorage m_storage;
    /**
     * Empty when the three-argument constructor passes null.
     */
    private final Optional<IConfiguration> m_configuration;
    private final ObjectMapper m_mapper;

    @Autowired
    public TopologyStore(IVersionedStorage storage, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper, IConfiguration configuration) {
        // The same root node carries the VersionInfo bytes and, as children, the topology
        // versions.
        m_rootPath       = Path.parse(tabadminZNodeLayout.getTopologyRootPath());
        m_topologyPathFn = topologyId -> Path.parse(tabadminZNodeLayout.getTopologyPath(topologyId));
        m_topologyVersionParser = path -> (tabadminZNodeLayout.getTopologyVersion(path.getNodeName()));
        m_storage        = storage;
        m_configuration  = Optional.ofNullable(configuration);
        m_mapper         = mapper;
    }

    /**
     * Without configuration, getMaxWaitForZkLock always returns DEFAULT_MAX_WAIT_FOR_LOCK_SECS.
     */
    public TopologyStore(IVersionedStorage storage, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        this(storage, tabadminZNodeLayout, mapper, null);
    }

    /**
     * Read the version info from storage
     *
     * @return the VersionInfo stored in the backing store
     * @throws Exception
     */
    public VersionInfo getVersionInfo() throws Exception {
        Versioned<byte[]> versionInfoData = m_storage.getNode(m_rootPath).read();
        // Missing data is reported as a NoNodeException for the root path, so callers see an
        // absent VersionInfo the same way as a missing node.
        if (versionInfoData == null || versionInfoData.getObject() == null) {
            throw new KeeperException.NoNodeException(m_rootPath.toString());
        }
        return m_mapper.readValue(versionInfoData.getObject(), VersionInfo.class);
    }

    /**
     * Atomically updates a VersionInfo in storage by applying a supplied funciton to a VersionInfo taken from storage.
     *
     * @param updaterFunction a function that will be applied to a VersionInfo taken from storage. The return value will be the new VersionInfo.
     */
    public void updateVersionInfoAtomically(Function<VersionInfo, VersionInfo> updaterFunction) {
        // A new updater is built for each call against the root node, which pairs the
        // read-apply-write cycle with the BadVersionException retry policy.
        AtomicUpdater<VersionInfo> storage = new VersionInfoUpdater(m_storage.getNode(m_rootPath));
        storage.update(updaterFunction);
    }

    /**
     * Get all known topology versions from storage.
     *
     * @return a set of String ids for all topology versions found in storage.
     */
    public Set<String> getTopologyVersions() throws Exception {
        // Every child of the root is treated as a version, so any other child node would also show
        // up in this set after going through the layout parser.
        return m_storage.getNode(m_rootPath).getChildren()
                        .stream()
                        .map(IVersionedNode::getPath)
                        .map(m_topologyVersionParser)
                        .collect(Collectors.toSet());
    }

    /**
     * Get the versiond topology with the given version if present, otherwise
     * empty so null is never returned and callers must be careful.
     *
     * @param version the topology version to retrieve
     * @return the topology for the given version, or empty
     * @throws Exception
     */
    public Optional<VersionedTopology> getTopology(String version) throws Exception {
        // Hosts whose topology version is still null (not yet initialized, as ServiceState checks)
        // get an empty result here instead of a storage lookup.
        if (version == null) {
            return Optional.empty();
        }
        return new Topology(version).read();
    }

    /**
     * Update the versioned topology, using the Versioned.version as the cas check.
     */
    public VersionedTopology updateTopology(VersionedTopology patch) throws Exception {
        // The target path comes from the patch's name.
        return new Topology(patch.getName()).update(patch);
    }

    public VersionedTopology setTopology(VersionedTopology topology) {
        return new Topology(topology.getName()).write(topology);
    }

    /**
     * Copies the topology specified by fromVersion to toVersion
     * @throws KeeperException.NoNodeException if fromVersion is not found in the store
     */
    public VersionedTopology copy(String fromVersion, String toVersion) throws Exception {
        Optional<VersionedTopology> from = new Topology(fromVersion).read();
        VersionedTopology toWrite = from.map(topo -> {
                                            // Each node is rewrapped with only its object, so the
                                            // source's per-node storage versions are not carried
                                            // to the target path.
                                            Map<String, Versioned<ClusterNode>> noVersion = Maps.newHashMap();
                                            topo.getClusterNodes().forEach(
                                                (nodeId, versionedNode) -> noVersion.put(nodeId, new Versioned<>(versionedNode.getObject())));
                                            // The result keeps the source topology's name; the
                                            // destination is chosen only by the
                                            // Topology(toVersion) path used below.
                                            return new VersionedTopology(topo.getName(), noVersion);})
                                        .orElseThrow(KeeperException.NoNodeException::new);

        return new Topology(toVersion).write(toWrite);
    }

    public void deleteTopology(String topologyVersion) {
        new Topology(topologyVersion).delete();
    }

    public long getMaxWaitForZkLock() {
        if (m_configuration.isPresent()) {
            // The property is read as int seconds and widened to long on return.
            return m_configuration.get().getProperty("topologystore.config.maxWaitForLock", int.class, DEFAULT_MAX_WAIT_FOR_LOCK_SECS);
        }
        return DEFAULT_MAX_WAIT_FOR_LOCK_SECS;
    }

    /**
     * Return the modified time of the designated topology.
     *
     * @param version
     * @return modified time of topology node
     */
    public long getTopologyMtime(String version) {
        final Path nodePath = m_topologyPathFn.apply(version);
        // The path is derived directly from the version id, whether or not that version exists.
        return m_storage.getNode(nodePath).getModifiedTime();
    }

    @Override
    public void close() {
        m_storage.close();
    }

    private class VersionInfoUpdater extends AtomicUpdater<VersionInfo> {

        public VersionInfoUpdater(IVersionedNode node) {
            super(node, BAD_VERSION_RETRY_POLICY);
        }

        @Override
        protected VersionInfo deserialize(byte[] b) {
            try {
                return m_mapper.readValue(b, VersionInfo.class);
            } catch (IOException e) {
                // The checked IOException is rethrown unchecked because the overridden method
                // declares no exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override
        protected byte[] serialize(VersionInfo versionInfo) {
            try {
                return m_mapper.writeValueAsBytes(versionInfo);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Each node of a topology maps to one child entry keyed by node id, and the bytes are the
     * node's JSON.
     */
    private class Topology extends MultinodeObjectStorage<VersionedTopology> {

        private final String m_version;

        public Topology(String version) {
            // The lock wait is read from configuration on each construction, so a changed property
            // applies to the next operation.
            super(m_storage, m_topologyPathFn.apply(version), getMaxWaitForZkLock());
            m_version = version;
        }

        @Override
        protected Map<String,Versioned<byte[]>> serialize(VersionedTopology topology) {
            Map<String, Versioned<byte[]>> serialized = new HashMap<>();

            topology.getClusterNodes().forEach((nodeId, clusterNode) -> {
                // Versioned.map converts only the object, which keeps each node's wrapper, so the
                // storage version stays attached to the bytes.
                Versioned<byte[]> mapped = clusterNode.map(value -> {
                    try {
                        return m_mapper.writeValueAsBytes(value);
                    } catch (JsonProcessingException e) {
                        throw new RuntimeException(e);
                    }
                });
                serialized.put(nodeId, mapped);
            });

            return serialized;
        }

        @Override
        protected VersionedTopology deserialize(Map<String,Versioned<byte[]>> children) {
            Map<String, Versioned<ClusterNode>> clusterNodes = Maps.newHashMap();

            children.forEach((nodeId, versionedData) -> {
                Versioned<ClusterNode> clusterNode = versionedData.map(data -> {
                    try {
                        return m_mapper.readValue(data, ClusterNode.class);
                    } catch (IOException e) {
                        // toString() the byte[] if we have it to give JSON context
                        String valueStr = (data == null) ? "null" : new String(data);
                        throw new RuntimeException("Could not load JSON for ClusterNode with key " +
                                                    nodeId + " and value " + valueStr, e);
                    }
                });
                // Rebuilds the node with its host name set to the storage key, so any host name in
                // the JSON is replaced. Only the services and role are carried over from the JSON.
                clusterNode = clusterNode.map(node -> {
                    Collection<ControllerRequestedService> services = node.getServices();
                    String hostRole = node.getRole();

                    return new ClusterNode.Builder()
                        .withHostName(nodeId)
                        .withServices(services)
                        .withRole(hostRole)
                        .build();
                });
                clusterNodes.put(nodeId, clusterNode);
                s_logger.trace("Created ClusterNode {}", nodeId);
            });

            s_logger.trace("Created VersionedTopology {} with {} nodes", m_version, clusterNodes.size());
            // The name comes from the version this Topology was created for, not from stored data.
            return new VersionedTopology(m_version, clusterNodes);
        }

    }
}
