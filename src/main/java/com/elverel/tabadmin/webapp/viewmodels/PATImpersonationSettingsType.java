/*
 * Holds a single PAT impersonation switch as a ConfigurationEntityDataType subtype, written as an
 * XML attribute and tagged in JSON with its type name in _type.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "patImpersonationSettingsType")
@JsonTypeName("patImpersonationSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class PATImpersonationSettingsType extends ConfigurationEntityDataType {

    /**
     * Boxed, so null means unset rather than false.
     */
    private Boolean m_enabled;

    @XmlAttribute
    public Boolean getEnabled() {
        return m_enabled;
    }

    public PATImpersonationSettingsType setEnabled(Boolean value) {
        this.m_enabled = value;
        return this;
    }
}
