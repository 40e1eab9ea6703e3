/*
 * Describes the services on one node, keyed by service name, together with a link and the node's
 * role. The services map keeps insertion order and is created on first read. addService replaces
 * any entry already stored under the same name. Equality and hash code cover the services and the
 * role but not the href. copyOf builds a copy whose map and each summary are new objects.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.webapp.validation.KeyPattern;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "nodeTopologyType")
public class NodeTopologyType {

    public static final int MAX_NODEID_LENGTH = 255;

    public static final int MIN_NODEID_LENGTH = 2;

    private Map<String, ServiceSummaryType> m_services;

    private String m_href;

    private String m_role;

    @XmlElement(name = "service")
    @Valid
    @KeyPattern(regexp = "[a-zA-Z]+")
    @JsonInclude(value = JsonInclude.Include.NON_NULL, content = JsonInclude.Include.ALWAYS)
    public Map<String, ServiceSummaryType> getServices() {
        if (m_services == null) {
            m_services = new LinkedHashMap<>();
        }
        return this.m_services;
    }

    public NodeTopologyType addService(String serviceName, ServiceSummaryType service) {
        getServices().put(serviceName, service);
        return this;
    }

    @XmlAttribute
    public String getHref() {
        return m_href;
    }

    @XmlAttribute
    public String getRole() {
        return m_role;
    }

    public NodeTopologyType setHref(String value) {
        this.m_href = value;
        return this;
    }

    public NodeTopologyType setRole(String value) {
        this.m_role = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NodeTopologyType that = (NodeTopologyType) o;
        // Leaves href out, so two nodes with the same services and role but different links count
        // as equal.
        return Objects.equal(m_services, that.m_services)
                && Objects.equal(m_role, that.m_role);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_services, m_role);
    }

    /**
     * Returns a new instance of {@code NodeTopologyType} based on the provided other instance,
     * with each service summary copied as well.
     */
    public static NodeTopologyType copyOf(NodeTopologyType other) {
        // Fails at once with NullPointerException when the source is null.
        Preconditions.checkNotNull(other);
        NodeTopologyType newInstance = new NodeTopologyType();
        newInstance.m_href = other.m_href;
        newInstance.m_role = other.m_role;
        // A LinkedHashMap keeps the source's insertion order, and null summary values stay null.
        if (other.m_services != null) {
            newInstance.m_services = new LinkedHashMap<>();
            other.m_services.forEach((key, value) -> newInstance.m_services.put(
                    key, value == null ? null : ServiceSummaryType.copyOf(value)));
        }
        return newInstance;
    }
}
