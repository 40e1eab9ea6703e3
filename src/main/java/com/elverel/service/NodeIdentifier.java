package com.elverel.service;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

/**
 * The id of a node in the cluster topology, e.g. "node1". The pseudo node {@link #EXTERNAL} holds
 * the services that run outside the cluster.
 */
public final class NodeIdentifier
{
    /**
     * Reserved id of the pseudo node for services outside the cluster.
     */
    private static final String EXTERNAL_NODE_ID = "external";

    /**
     * The node of the services that run outside the cluster.
     */
    public static final NodeIdentifier EXTERNAL = new NodeIdentifier(EXTERNAL_NODE_ID);

    private final String m_id;

    /**
     * @param id the node id
     */
    @JsonCreator
    public NodeIdentifier(String id)
    {
        // Guava throws NullPointerException on null. Together with @JsonCreator and @JsonValue,
        // the id round-trips as a bare JSON string.
        m_id = Preconditions.checkNotNull(id, "id cannot be null");
    }

    /**
     * @param nodeId a node id
     * @return true if the id names the external node
     */
    public static boolean isExternalNode(String nodeId)
    {
        // Null-safe: a null id gives false.
        return EXTERNAL_NODE_ID.equals(nodeId);
    }

    /**
     * @return the node id
     */
    @JsonValue
    public String getId()
    {
        return m_id;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by id only and is case-sensitive; hashCode follows the same id.
        return obj instanceof NodeIdentifier && m_id.equals(((NodeIdentifier) obj).m_id);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }

    @Override
    public String toString()
    {
        return m_id;
    }
}
