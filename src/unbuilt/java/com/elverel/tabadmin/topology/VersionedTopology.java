package com.elverel.tabadmin.topology;

import java.util.Collections;
import java.util.Map;

/**
 * A specific version of the topology. It contains the version name and an
 * identifier to cluster node map that stores the cluster node objects for the
 * given version.
 */
public final class VersionedTopology
{
    /**
     * Neither argument is checked for null, and the map is stored without copying.
     */
    private final String m_name;
    private final Map<String, ClusterNode> m_mapIdentifierToClusterNode;

    public VersionedTopology(
            String name,
            Map<String, ClusterNode> mapIdentifierToClusterNode)
    {
        m_name = name;
        m_mapIdentifierToClusterNode = mapIdentifierToClusterNode;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Returns a read-only view, but changes the constructor's caller makes to the map still show
     * through it.
     */
    public Map<String, ClusterNode> getClusterNodes()
    {
        return Collections.unmodifiableMap(m_mapIdentifierToClusterNode);
    }
}
