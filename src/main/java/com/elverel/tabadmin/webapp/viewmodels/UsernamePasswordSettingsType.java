/*
 * A configuration-entity subtype holding one optional restricted flag, written as an XML
 * attribute; Jackson records the name "usernamePasswordSettingsType" in a "_type" property so
 * readers of the base type can pick this subclass.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "usernamePasswordSettingsType")
@JsonTypeName("usernamePasswordSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class UsernamePasswordSettingsType extends ConfigurationEntityDataType {
    /**
     * Null until set; the setter returns this for chaining.
     */
    private Boolean m_restricted;

    @XmlAttribute
    public Boolean getRestricted() {
        return m_restricted;
    }

    public UsernamePasswordSettingsType setRestricted(final Boolean value) {
        m_restricted = value;
        return this;
    }
}
