/*
 * Wraps one StandaloneGatewayGroupType for the job that updates independent gateways. Jackson
 * reads it through the creator constructor under the key standaloneGatewayGroup, which is marked
 * required. JAXB uses the no-arg constructor and the getter and setter for the same element name.
 * Equality and hashing depend on the group alone, so two instances with equal groups, or with both
 * groups null, compare equal.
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

@XmlType(name = "updateIndependentGatewaysJobParam")
public class UpdateIndependentGatewaysJobParam {

    /**
     * JAXB needs a no-arg constructor; the group stays null until the setter runs.
     */
    public UpdateIndependentGatewaysJobParam() {
    }

    @JsonCreator
    public UpdateIndependentGatewaysJobParam(@JsonProperty(value = "standaloneGatewayGroup", required = true) StandaloneGatewayGroupType group) {
        m_group = group;
    }

    private StandaloneGatewayGroupType m_group;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof UpdateIndependentGatewaysJobParam )) {
            return false;
        }

        UpdateIndependentGatewaysJobParam inst = (UpdateIndependentGatewaysJobParam)obj;

        // Objects.equals is null-safe, so two instances whose groups are both null compare equal
        // instead of throwing.
        return Objects.equals(getStandaloneGatewayGroup(), inst.getStandaloneGatewayGroup());
    }

    @Override
    public int hashCode() {
        // Hashes the same single value that equals compares, keeping equal instances at equal hash
        // codes.
        return Objects.hash(getStandaloneGatewayGroup());
    }

    @XmlElement(name = "standaloneGatewayGroup")
    public StandaloneGatewayGroupType getStandaloneGatewayGroup() {
        return m_group;
    }

    /**
     * Returns this so that calls can be chained.
     */
    public UpdateIndependentGatewaysJobParam setStandaloneGatewayGroup(final StandaloneGatewayGroupType group) {
        m_group = group;
        return this;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.JSON_STYLE);
        // Prints only the group, under the label "gateway group", in JSON style.
        builder.append("gateway group", m_group);

        return builder.toString();
    }
}
