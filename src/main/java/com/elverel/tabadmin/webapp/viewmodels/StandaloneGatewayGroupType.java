/*
 * Holds a group of standalone gateway entries in an insertion-ordered set without duplicates.
 * getGateways creates the set lazily, and the JSON constructor and both add methods go through
 * that getter, so entries only ever accumulate. Equality and hash rest on the set's contents
 * alone.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlType(name = "standaloneGatewayGroup")
public class StandaloneGatewayGroupType {

    public StandaloneGatewayGroupType() {
    }

    @JsonCreator
    public StandaloneGatewayGroupType(@JsonProperty(value = "standaloneGateways", required = true) Set<StandaloneGatewayType> group) {
        // Copies the entries into the owned set in the argument's iteration order, so later
        // changes to the argument do not reach this object.
        getGateways().addAll(group);
    }

    private LinkedHashSet<StandaloneGatewayType> m_gateways;

    @XmlElement(name = "standaloneGateways")
    @JsonProperty(value = "standaloneGateways")
    public Set<StandaloneGatewayType> getGateways() {
        if(m_gateways == null) {
            m_gateways = new LinkedHashSet<>();
        }
        return m_gateways;
    }

    public StandaloneGatewayGroupType addGateways(StandaloneGatewayType... standaloneGatewayType) {
        getGateways().addAll(Arrays.asList(standaloneGatewayType));
        return this;
    }

    /**
     * Adds to the current entries rather than replacing them; e.g. passing {a} to a group holding
     * {b} leaves {b, a}.
     */
    public StandaloneGatewayGroupType setGateways(Set<StandaloneGatewayType> standaloneGatewayTypes) {
        getGateways().addAll(standaloneGatewayTypes);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses instanceof, so a subclass instance can compare equal; calling getGateways on both
        // sides creates empty sets where none existed.
        if(!(obj instanceof StandaloneGatewayGroupType)) return false;
        StandaloneGatewayGroupType inst = (StandaloneGatewayGroupType)obj;
        return Objects.equals(this.getGateways(), inst.getGateways());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getGateways());
    }

    @Override
    public String toString() {

        // Reads the field directly, so until the set is first created the output shows gateways as
        // null.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("gateways",m_gateways).toString();
    }

}
