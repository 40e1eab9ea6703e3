package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "configurationKeysType")
public class ConfigurationKeysType {
    private List<ConfigurationKeyType> m_items;
    private LinksType m_links;
    private String m_href;

    /**
     * Gets the value of the item property.
     * 
     * @return
     *     possible object is
     *     {@link ConfigurationKeyType }
     *     
     */
    @XmlElement(name = "item", required = true)
    @Valid
    public List<ConfigurationKeyType> getItems() {
        // Lazy creation means the getter returns the stored list and never null.
        if (m_items == null) {
            m_items = new ArrayList<ConfigurationKeyType>();
        }
        return this.m_items;
    }

    /**
     * Appends in argument order; duplicate keys are not detected here, and a null array throws.
     */
    public ConfigurationKeysType addItems(ConfigurationKeyType... items) {
        if (m_items == null) {
            m_items = new ArrayList<>();
        }

        for (ConfigurationKeyType i : items) {
            m_items.add(i);
        }

        return this;
    }

    /**
     * Gets the value of the links property.
     * 
     * @return
     *     possible object is
     *     {@link LinksType }
     *     
     */
    @XmlElement
    public LinksType getLinks() {
        return m_links;
    }

    /**
     * Sets the value of the links property.
     * 
     * @param value
     *     allowed object is
     *     {@link LinksType }
     *     
     */
    @JsonProperty
    public ConfigurationKeysType setLinks(LinksType value) {
        m_links = value;
        return this;
    }

    /**
     * Hidden from Jackson so that only the LinksType setter is used when reading JSON.
     */
    @JsonIgnore
    public ConfigurationKeysType setLinks(LinkType... values) {
        // Adds to existing links rather than replacing them.
        if (m_links == null) {
            m_links = new LinksType();
        }
        for (LinkType link : values) {
            m_links.addItems(link);
        }
    
        return this;
    }

    /**
     * Gets the value of the href property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @XmlAttribute
    public String getHref() {
        return m_href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public ConfigurationKeysType setHref(String value) {
        m_href = value;
        return this;
    }
}
