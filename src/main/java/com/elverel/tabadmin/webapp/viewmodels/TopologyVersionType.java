package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.webapp.validation.KeyPattern;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "topologyVersionType")
public class TopologyVersionType {

    private Map<String, NodeTopologyType> m_nodes;

    private String m_href;

    /**
     * Each node id key must be 2 to 255 characters long, and a failure reports the message key
     * "nodeId_pattern_mismatch". The map is left out of the JSON only when it is null, while
     * entries with null values are still written.
     */
    @XmlElement(name = "node", required = true)
    @Valid
    @KeyPattern(
        regexp="^.{2,255}$",
        message="nodeId_pattern_mismatch"
    )
    @JsonInclude(
            value=JsonInclude.Include.NON_NULL,
            content=JsonInclude.Include.ALWAYS
    )
    public Map<String, NodeTopologyType> getNodes() {
        // A LinkedHashMap keeps nodes in the order they were added.
        if (m_nodes == null) {
            m_nodes = new LinkedHashMap<>();
        }
        return m_nodes;
    }

    /**
     * Adding a node id that already exists replaces the earlier node.
     */
    public TopologyVersionType addNode(String nodeId, NodeTopologyType node) {
        getNodes().put(nodeId, node);
        return this;
    }

    /** Returns the href value.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @XmlAttribute
    public String getHref() {
        return m_href;
    }

    /** Sets the value of the href property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public TopologyVersionType setHref(String value) {
        m_href = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TopologyVersionType that = (TopologyVersionType) o;

        // Only the nodes are compared, so two versions with different hrefs but the same nodes are
        // equal.
        return m_nodes == null ? that.m_nodes == null : m_nodes.equals(that.m_nodes);

    }

    @Override
    public int hashCode() {
        int result = m_nodes != null ? m_nodes.hashCode() : 0;
        return result;
    }

    /** Deep copy this topology version type object */
    public static TopologyVersionType copyOf(TopologyVersionType other) {
        // Throws NullPointerException when other is null.
        Preconditions.checkNotNull(other);
        TopologyVersionType newInstance = new TopologyVersionType();
            newInstance.m_href = other.m_href;
            // A null node map stays null in the copy instead of becoming empty. Each node value
            // goes through NodeTopologyType.copyOf; a LinkedHashMap keeps the source's order, and
            // null node values stay null.
            if (other.m_nodes != null) {
                newInstance.m_nodes = new LinkedHashMap<>();
                other.m_nodes.forEach((key, value) -> newInstance.m_nodes.put(
                        key, value == null ? null : NodeTopologyType.copyOf(value)));
            }
        return newInstance;
    }

}
