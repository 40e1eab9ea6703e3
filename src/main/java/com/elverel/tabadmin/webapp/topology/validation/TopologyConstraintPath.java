/*
 * Locates a topology problem at cluster, node, service or instance level. Each part is an Optional
 * that stays empty when the location is not narrowed to that level. Value equality over all three
 * parts lets paths be compared and used in hash-based collections.
 */
package com.elverel.tabadmin.webapp.topology.validation;

import java.util.Objects;
import java.util.Optional;

/**
 * Indicates the location of a problem in a topology.  This is for relaying the information
 * of where the problem is to the user.
 */
public final class TopologyConstraintPath {
    /**
     * The cluster-wide location has all three parts empty, so it equals any other path built from
     * three empty Optionals.
     */
    public static final TopologyConstraintPath CLUSTER = new TopologyConstraintPath(Optional.empty(), Optional.empty(), Optional.empty());
    private Optional<String> m_nodeId;
    private Optional<String> m_serviceName;
    private Optional<Integer> m_instanceId;

    public TopologyConstraintPath(Optional<String> nodeId, Optional<String> serviceName, Optional<Integer> instanceId) {
        m_nodeId = nodeId;
        m_serviceName = serviceName;
        m_instanceId = instanceId;
    }

    /**
     * All three arguments must be non-null because Optional.of throws NullPointerException on
     * null; use the Optional constructor for partial paths.
     */
    public TopologyConstraintPath(String nodeId, String serviceName, Integer instanceId) {
        this(Optional.of(nodeId), Optional.of(serviceName), Optional.of(instanceId));
    }

    public Optional<String> getNodeId() {
        return m_nodeId;
    }

    public Optional<String> getServiceName() {
        return m_serviceName;
    }

    public Optional<Integer> getInstanceId() {
        return m_instanceId;
    }

    @Override
    public String toString() {
        return "TopologyConstraintPath{" +
                "m_nodeId=" + m_nodeId +
                ", m_serviceName=" + m_serviceName +
                ", m_instanceId=" + m_instanceId +
                '}';
    }

    /**
     * An exact class match rather than instanceof keeps equals symmetric. Optional.equals compares
     * the contained values, so two paths with node "n1" and empty service and instance are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        TopologyConstraintPath that = (TopologyConstraintPath) o;
        return Objects.equals(m_nodeId, that.m_nodeId) &&
                Objects.equals(m_serviceName, that.m_serviceName) &&
                Objects.equals(m_instanceId, that.m_instanceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_nodeId, m_serviceName, m_instanceId);
    }
}
