/*
 * Carries the one argument of a job that enables a standalone gateway, which is the gateway group.
 * Jackson builds it through the annotated constructor, and JAXB uses the no-arg constructor plus
 * the setter. The getter names the element for both, so JSON and XML share the key
 * "standaloneGatewayGroup".
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayGroupType;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlType(name = "enableStandaloneGatewayJobParam")
public class EnableStandaloneGatewayJobParam {
  private StandaloneGatewayGroupType m_group;

  /**
   * Leaves the group null until setStandaloneGatewayGroup is called.
   */
  public EnableStandaloneGatewayJobParam() {
  }

  @JsonCreator
  public EnableStandaloneGatewayJobParam(@JsonProperty(value = "standaloneGatewayGroup", required = true) StandaloneGatewayGroupType group) {
    m_group = group;
  }

  @XmlElement(name = "standaloneGatewayGroup")
  public StandaloneGatewayGroupType getStandaloneGatewayGroup() {
    return m_group;
  }

  /**
   * Returns this, so calls can be chained after construction.
   */
  public EnableStandaloneGatewayJobParam setStandaloneGatewayGroup(StandaloneGatewayGroupType group) {
    m_group = group;

    return this;
  }

  /**
   * Two instances are equal when their groups are equal or both null. hashCode hashes the same
   * value, so equality and hashing stay consistent.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (!(obj instanceof EnableStandaloneGatewayJobParam)) {
      return false;
    }
    EnableStandaloneGatewayJobParam inst = (EnableStandaloneGatewayJobParam) obj;
    return Objects.equals(getStandaloneGatewayGroup(), inst.getStandaloneGatewayGroup());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getStandaloneGatewayGroup());
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
        .append("gateway group", m_group)
        .toString();
  }
}
