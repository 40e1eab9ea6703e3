package com.elverel.tabadmin.webapp.viewmodels;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "configurationVersionType")
public class ConfigurationVersionType {

    private ConfigurationEntitiesType m_entities;
    private ConfigurationKeysType m_keys;
    private String m_href;
    /**
     * A Boolean wrapper, so null means unset and is left out of JSON output.
     */
    private Boolean m_initialized;

    /**
     * Gets the value of the entities property.
     * 
     * @return
     *     possible object is
     *     {@link ConfigurationEntitiesType }
     *     
     */
    @XmlElement
    @Valid
    public ConfigurationEntitiesType getEntities() {
        return m_entities;
    }

    /**
     * Sets the value of the entities property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConfigurationEntitiesType }
     *     
     */
    public ConfigurationVersionType setEntities(ConfigurationEntitiesType value) {
        m_entities = value;
        return this;
    }

    /**
     * Gets the value of the keys property.
     * 
     * @return
     *     possible object is
     *     {@link ConfigurationKeysType }
     *     
     */
    @XmlElement
    @Valid
    public ConfigurationKeysType getKeys() {
        return m_keys;
    }

    /**
     * Sets the value of the keys property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConfigurationKeysType }
     *     
     */
    public ConfigurationVersionType setKeys(ConfigurationKeysType value) {
        m_keys = value;
        return this;
    }

    /**
     * Gets the value of the href property.
     * 
     * possible object is {@link String }
     */
    @XmlAttribute
    public String getHref() {
        return m_href;
    }

    /**
     * Sets the value of the href property.
     * 
     * allowed object is {@link String }
     */
    public ConfigurationVersionType setHref(String value) {
        m_href = value;
        return this;
    }

    /**
     * Gets the value of the initialized property.
     * 
     * possible object is {@link Boolean }
     */
    @XmlAttribute
    public Boolean isInitialized() {
        return m_initialized;
    }

    /**
     * Sets the value of the initialized property.
     * 
     * allowed object is {@link Boolean }
     */
    public ConfigurationVersionType setInitialized(Boolean value) {
        m_initialized = value;
        return this;
    }
}
