/*
 * Groups the per-service port listings of one node under a node id. Each service maps to a
 * repeated service element and the id to an attribute. The services list is created lazily on
 * first read, and equality and hash code use both the list and the id.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "nodePortsType")
public class NodePortsType {

    private List<ServicePortsType> m_services;

    private String m_nodeId;

    @XmlElement(name = "service")
    public List<ServicePortsType> getServices() {
        // Creating the list on first access gives addServices and JAXB unmarshalling a list to
        // append to.
        if (m_services == null) {
            m_services = new ArrayList<>();
        }
        return this.m_services;
    }

    public NodePortsType addServices(ServicePortsType... items) {
        getServices().addAll(Arrays.asList(items));
        return this;
    }

    @XmlAttribute
    public String getNodeId() {
        return m_nodeId;
    }

    public NodePortsType setNodeId(String value) {
        this.m_nodeId = value;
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
        NodePortsType that = (NodePortsType) o;
        // Compares the raw field, not getServices(), so an instance whose list was never read
        // (null) is not equal to one holding an empty list.
        return Objects.equal(m_services, that.m_services)
                && Objects.equal(m_nodeId, that.m_nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_services, m_nodeId);
    }
}
