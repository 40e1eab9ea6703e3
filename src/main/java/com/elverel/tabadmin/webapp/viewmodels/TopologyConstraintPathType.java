/*
 * Identifies a spot in the topology by node id, service name and instance id, any of which may be
 * null. equals, hashCode and compareTo all look at the same three fields in the same order, so
 * sorting and hash-based collections agree on which paths are the same.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.Comparator;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Encapsulates information about topology constraints
 */
@XmlType(name = "topologyConstraintPathType")
public class TopologyConstraintPathType implements Comparable<TopologyConstraintPathType> {

    private String m_nodeId;
    private String  m_serviceName;
    private Integer m_instanceId;

    @XmlAttribute
    public String getNodeId() {
        return m_nodeId;
    }
    /**
     * Setters here return void, unlike the fluent setters of the neighbouring view models.
     */
    public void setNodeId(String nodeId) {
        this.m_nodeId = nodeId;
    }

    @XmlAttribute
    public String getServiceName() {
        return m_serviceName;
    }
    public void setServiceName(String serviceName) {
        this.m_serviceName = serviceName;
    }

    @XmlAttribute
    public Integer getInstanceId() {
        return m_instanceId;
    }
    public void setInstanceId(Integer instanceId) {
        this.m_instanceId = instanceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals a base instance.
        if (o == null || getClass() != o.getClass()) return false;

        TopologyConstraintPathType that = (TopologyConstraintPathType) o;

        return Objects.equals(m_nodeId, that.m_nodeId) &&
                Objects.equals(m_serviceName, that.m_serviceName) &&
                Objects.equals(m_instanceId, that.m_instanceId);
    }

    @Override
    public int hashCode() {
        // Null fields count as 0; the factor 31 folds the three field hashes in the order node,
        // service, instance.
        int result = m_nodeId != null ? m_nodeId.hashCode() : 0;
        result = 31 * result + (m_serviceName != null ? m_serviceName.hashCode() : 0);
        result = 31 * result + (m_instanceId != null ? m_instanceId.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(TopologyConstraintPathType that) {
        // Orders by node id, then service name, then instance id, with null before any value at
        // each step; e.g. (null, "a", 1) sorts before ("n1", null, null), and ("n1", "s", 2) after
        // ("n1", "s", 1). A new comparator is built on every call.
        return Comparator.comparing(TopologyConstraintPathType::getNodeId,
                Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(TopologyConstraintPathType::getServiceName,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(TopologyConstraintPathType::getInstanceId,
                        Comparator.nullsFirst(Comparator.naturalOrder()))
                .compare(this, that);
    }

    /**
     * Show the elements in the form [node id: N, service name: S, instance id: I]
     * Undefined attributes are shown as "N/A"
     */
    @Override
    public String toString() {
        return String.format("[node id: %s, service name: %s, instance id: %s]",
                m_nodeId == null ? "N/A" : m_nodeId,
                m_serviceName == null ? "N/A" : m_serviceName,
                m_instanceId == null ? "N/A" : String.valueOf(m_instanceId));
    }
}
