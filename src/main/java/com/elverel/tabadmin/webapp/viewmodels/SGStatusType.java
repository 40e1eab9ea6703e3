/*
 * Reports one status result: which gateway it concerns, an outcome code from `SGStatusCodeType`, a
 * message, and an optional gateway state. Jackson builds it through the annotated constructor and
 * JAXB through the no-argument constructor and fluent setters. `equals` and `hashCode` use all
 * four properties, which lets `SGStatusSetType` drop exact duplicates from its set.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@XmlType(name = "status")
@JsonPropertyOrder({ "standaloneGateway", "code", "message", "state" })
public class SGStatusType {
    private StandaloneGatewayType m_standaloneGateway;
    private SGStatusCodeType m_code;
    private String m_message;
    private StandaloneGatewayStateType m_state;

    // Needed by JAXB, which instantiates first and fills properties afterwards; all four fields
    // start as null.
    @SuppressWarnings("unused")
    public SGStatusType() {
    }

    // Jackson rejects input missing the standaloneGateway, code or message key. The state key may
    // be absent, in which case m_state stays null.
    @JsonCreator
    public SGStatusType(@JsonProperty(value = "standaloneGateway", required = true) StandaloneGatewayType standaloneGateway,
                        @JsonProperty(value = "code", required = true) SGStatusCodeType code,
                        @JsonProperty(value = "message", required = true) String message,
                        @JsonProperty(value = "state", required = false) StandaloneGatewayStateType state
    ) {
        this.m_standaloneGateway = standaloneGateway;
        this.m_code = code;
        this.m_message = message;
        this.m_state = state;
    }

    @XmlElement
    public StandaloneGatewayType getStandaloneGateway() {
        return m_standaloneGateway;
    }

    // All setters store the value as given and return this. Changing a property of an instance
    // already in a hash-based set (such as `SGStatusSetType`'s) leaves it under its old hash code.
    public SGStatusType setStandaloneGateway(final StandaloneGatewayType standaloneGatewayType) {
        this.m_standaloneGateway = standaloneGatewayType;
        return this;
    }

    @XmlElement
    public SGStatusCodeType getCode() {
        return m_code;
    }

    public SGStatusType setCode(SGStatusCodeType code) {
        this.m_code = code;
        return this;
    }

    @XmlElement
    public String getMessage() {
        return m_message;
    }

    public SGStatusType setMessage(String message) {
        this.m_message = message;
        return this;
    }

    @XmlElement
    public StandaloneGatewayStateType getState() {
        return m_state;
    }

    public SGStatusType setState(StandaloneGatewayStateType gatewayStateType) {
        this.m_state = gatewayStateType;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        if(!(obj instanceof SGStatusType))
            return false;

        final SGStatusType inst = (SGStatusType)obj;

        // Null-tolerant comparison of all four properties. Two statuses that differ only in state,
        // for example one null and one set, are not equal.
        return Objects.equals(getStandaloneGateway(), inst.getStandaloneGateway()) &&
               Objects.equals(getCode(), inst.getCode()) &&
               Objects.equals(getMessage(), inst.getMessage()) &&
               Objects.equals(getState(), inst.getState());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the four properties that `equals` compares, keeping equal instances at equal hash
        // codes.
        return Objects.hash(getStandaloneGateway(), getCode(), getMessage(), getState());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Reads the fields directly and appends them in the same order as the JSON property order.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
            .append("standaloneGateway", m_standaloneGateway)
            .append("code", m_code)
            .append("message", m_message)
            .append("state", m_state)
            .toString();
    }
}
