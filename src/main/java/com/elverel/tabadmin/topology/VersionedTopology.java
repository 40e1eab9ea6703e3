package com.elverel.tabadmin.topology;

import com.google.common.collect.Maps;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.storage.Versioned;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Indicates the mapping of {@link NodeIdentifier} to {@link ClusterNode}s.
 *
 * Does not have a version field, but the nodes are versioned.
 */
public final class VersionedTopology {

    private final String m_name;
    /**
     * Keys are NodeIdentifier ids; every lookup goes through getId().
     */
    private final Map<String, Versioned<ClusterNode>> m_mapIdentifierToClusterNode;

    public VersionedTopology(String name, Map<String, Versioned<ClusterNode>> mapIdentifierToClusterNode) {
        m_name                        = name;
        m_mapIdentifierToClusterNode  = mapIdentifierToClusterNode;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Get all the nodes mapped in IN PLACE
     *
     * @return the backing map of node ids to versioned ClusterNodes
     */
    public Map<String, Versioned<ClusterNode>> getClusterNodes(){
        // Returns the live map, so callers such as deleteRemovedNodes change this topology in
        // place.
        return m_mapIdentifierToClusterNode;
    }

    /**
     * Returns a new Map (i.e. not requiring write access to ZK) of all nodes and the ClusterNodes they map to
     *
     * @return a new map of node ids to ClusterNodes
     */
    public Map<String, ClusterNode> getUnversionedClusterNodes(){
        // Collectors.toMap throws on a null ClusterNode value.
        return getClusterNodes().entrySet()
                                .stream()
                                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getObject()));
    }

    public boolean containsClusterNode(NodeIdentifier nodeIdentifier) {
        return m_mapIdentifierToClusterNode.containsKey(nodeIdentifier.getId());
    }

    public ClusterNode getClusterNode(NodeIdentifier nodeIdentifier) {
        return getClusterNode(nodeIdentifier.getId());
    }

    public ClusterNode getClusterNode(String nodeId) {
        Versioned<ClusterNode> clusterNode = m_mapIdentifierToClusterNode.get(nodeId);
        if (clusterNode == null) {
            return null;
        }
        return clusterNode.getObject();
    }

    /**
     * Determines if the topology should have its removed nodes cleaned out.
     * @return true if any ClusterNode is marked as removed.
     */
    public boolean hasRemovedNodes(){
        // Assumes every entry holds a ClusterNode; a null object would throw here.
        return getClusterNodes().entrySet()
            .stream()
            .anyMatch(node -> node.getValue().getObject().isRemoved());
    }

    /**
     * Removes the ClusterNodes that are marked as removed.
     */
    public void deleteRemovedNodes() {
        getClusterNodes().entrySet().removeIf(node -> node.getValue().getObject().isRemoved());
    }

    /**
     * Adds the ClusterNode under the given NodeIdentifier to a copy of this topology and returns the copy.
     * @throws IllegalArgumentException if the node id is already present
     */
    public VersionedTopology withClusterNode(NodeIdentifier nodeIdentifier, Versioned<ClusterNode> clusterNode) throws IllegalArgumentException {
        // Checked against this topology; on success this instance is left unchanged and only the
        // copy gets the node.
        if (m_mapIdentifierToClusterNode.containsKey(nodeIdentifier.getId())) {
            throw new IllegalArgumentException("VersionedTopology already contains node with nodeId " + nodeIdentifier);
        }
        VersionedTopology copy = copy();
        copy.getClusterNodes().put(nodeIdentifier.getId(), clusterNode);
        return copy;
    }

    public VersionedTopology withoutClusterNode(NodeIdentifier nodeIdentifier) {
        VersionedTopology copy = copy();
        copy.getClusterNodes().remove(nodeIdentifier.getId());
        return copy;
    }

    /**
     *
     * @return a copy of this VersionedTopology with copied ClusterNodes
     */
    public VersionedTopology copy() {
        Map<String, Versioned<ClusterNode>> copyOfMap = Maps.newHashMap();

        getClusterNodes().forEach((nodeId, versionedNode) ->
            copyOfMap.put(nodeId, versionedNode.map(node -> new ClusterNode.Builder()
                                                                .copyOf(node)
                                                                .build())));
        return new VersionedTopology(getName(), copyOfMap);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof VersionedTopology)) {
            return false;
        }

        VersionedTopology versionedTopology = (VersionedTopology)obj;

        // Node versions are ignored: two topologies holding the same nodes at different versions
        // are equal.
        return Objects.equals(getName(), versionedTopology.getName())
                && Objects.equals(getUnversionedClusterNodes(), versionedTopology.getUnversionedClusterNodes());
    }

    @Override
    public int hashCode() {
        // Built from the same unversioned view as equals, so the two stay consistent.
        return Objects.hash(getName(), getUnversionedClusterNodes());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<%s %s with %d nodes> ",
            getClass().getSimpleName(), m_name, m_mapIdentifierToClusterNode.size()));

        m_mapIdentifierToClusterNode.forEach((nodeId, clusterNode) ->
            sb.append(String.format("%s: %s", nodeId, clusterNode.getObject().toString())));
        return sb.toString();
    }

}
