/*
 * Pairs a version string with a gateway manifest to describe a gateway's state. Jackson builds it
 * through the two-argument constructor, where both JSON properties are required, and writes them
 * with the version first, then the manifest. Other callers can use the no-argument constructor and
 * fluent setters instead. Equality, hash and the JSON-style toString all use these same two
 * values.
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

@XmlType(name = "gatewayState")
@JsonPropertyOrder({"tableauVersion","manifest"})
public class StandaloneGatewayStateType {

    public StandaloneGatewayStateType(){}

    @JsonCreator
    public StandaloneGatewayStateType(@JsonProperty(value = "tableauVersion", required = true) String tableauVersion,
                                      @JsonProperty(value = "manifest", required = true) SGManifestType manifest) {
        // Stores both values as given; required=true tells Jackson to reject input that lacks
        // either property.
        m_tableauVersion = tableauVersion;
        m_manifest = manifest;
    }

    private String m_tableauVersion;

    @XmlElement
    public String getTableauVersion() {
        return this.m_tableauVersion;
    }

    public StandaloneGatewayStateType setTableauVersion(String version){
        this.m_tableauVersion = version;
        return this;
    }

    private SGManifestType m_manifest;

    @XmlElement
    public SGManifestType getManifest() {
        return m_manifest;
    }

    public StandaloneGatewayStateType setManifest(SGManifestType manifest) {
        m_manifest = manifest;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Uses instanceof, so subclass instances can compare equal; Objects.equals lets either
        // field be null on both sides.
        if(!(obj instanceof StandaloneGatewayStateType)) return false;
        StandaloneGatewayStateType inst = (StandaloneGatewayStateType) obj;
        return Objects.equals(this.getTableauVersion(), inst.getTableauVersion())
                && Objects.equals(this.getManifest(), inst.getManifest());
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal states share a hash.
        return Objects.hash(getTableauVersion(), getManifest());
    }

    @Override
    public String toString() {

        // Builds JSON-style text holding both fields, with null shown for any value not yet set.
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("tableauVersion",m_tableauVersion).append("manifest",m_manifest).toString();
    }
}
