/*
 * Groups the ports that belong to one instance id. The list is created on first access, so
 * getPorts never returns null and callers add to it in place, as addPorts does. Equality compares
 * the raw field in list order, so a null list differs from an empty one, and the same ports in
 * another order also differ.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "instancePortsType")
public class InstancePortsType {

  private Integer m_instanceId;
  private List<PortType> m_ports;

  @XmlAttribute
  public Integer getInstanceId() {
    return m_instanceId;
  }

  public InstancePortsType setInstanceId(final Integer value) {
    m_instanceId = value;
    return this;
  }

  @XmlElement(name = "port")
  public List<PortType> getPorts() {
    if (m_ports == null) {
      m_ports = new ArrayList<PortType>();
    }
    return m_ports;
  }

  public InstancePortsType addPorts(final PortType... items) {
    getPorts().addAll(Arrays.asList(items));
    return this;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    InstancePortsType that = (InstancePortsType) o;

    return Objects.equal(m_instanceId, that.m_instanceId)
        && Objects.equal(m_ports, that.m_ports);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(m_instanceId, m_ports);
  }
}
