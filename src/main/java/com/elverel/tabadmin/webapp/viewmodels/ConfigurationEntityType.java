package com.elverel.tabadmin.webapp.viewmodels;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for configurationEntityType complex type.
 */
@XmlType(name = "configurationEntityType")
public class ConfigurationEntityType {

    /**
     * Polymorphic payload whose concrete class is fixed by the "_type" discriminator.
     */
    private ConfigurationEntityDataType m_data;
    private String m_href;

    /**
     * Gets the value of the data property.
     * 
     * possible object is {@link ClusterTopologyType } {@link RunAsUserType } {@link GatewaySettingsType } {@link IdentityStoreType }
     */
    @XmlElement(required = true)
    @Valid
    @NotNull(message="entity_null")
    public ConfigurationEntityDataType getData() {
        return m_data;
    }

    /**
     * Sets the value of the data property.
     * 
     * allowed object is {@link ClusterTopologyType } {@link RunAsUserType } {@link GatewaySettingsType } {@link IdentityStoreType }
     */
    public ConfigurationEntityType setData(ConfigurationEntityDataType value) {
        m_data = value;
        return this;
    }

    /**
     * Gets the value of the href property.
     * 
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getHref() {
        return m_href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value allowed object is {@link String }
     */
    public ConfigurationEntityType setHref(String value) {
        m_href = value;
        return this;
    }
}
