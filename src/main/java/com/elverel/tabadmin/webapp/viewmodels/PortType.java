/*
 * Pairs a port type label with a port number, both as XML attributes, with chained setters and
 * value equality over the two fields.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name= "portType")
public class PortType {

    private String m_portType;

    /**
     * Boxed so an unset port stays null instead of reading as 0.
     */
    private Integer m_port;

    @XmlAttribute
    public String getPortType() {
        return m_portType;
    }

    public PortType setPortType(String portType) {
        this.m_portType = portType;
        return this;
    }

    @XmlAttribute
    public Integer getPort() {
        return m_port;
    }

    public PortType setPort(Integer port) {
        this.m_port = port;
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
        PortType portType = (PortType) o;
        // Objects.equal accepts nulls, so two instances with both fields unset are equal and hash
        // alike.
        return Objects.equal(m_portType, portType.m_portType)
                && Objects.equal(m_port, portType.m_port);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_portType, m_port);
    }
}
