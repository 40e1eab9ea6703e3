package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "configurationEntitiesType")
public class ConfigurationEntitiesType {
    private List<ConfigurationEntityType> m_items;
    private LinksType m_links;
    private String m_href;

    /**
     * Gets the value of the item property.
     * 
     * @return
     *     possible object is
     *     {@link ConfigurationEntityType }
     *     
     */
    @XmlElement(name = "item", required = true)
    @Valid
    public List<ConfigurationEntityType> getItems() {
        // Lazy creation keeps the getter from returning null, so validation and serialization
        // always see a list.
        if (m_items == null) {
            m_items = new ArrayList<ConfigurationEntityType>();
        }
        return m_items;
    }

    /**
     * Appends in argument order and keeps duplicates; a null array throws, while null elements are
     * added as they are.
     */
    public ConfigurationEntitiesType addItems(ConfigurationEntityType... items) {
        if (m_items == null) {
            m_items = new ArrayList<>();
        }

        for (ConfigurationEntityType i : items) {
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
    public ConfigurationEntitiesType setLinks(LinksType value) {
        m_links = value;
        return this;
    }

    /**
     * Hidden from Jackson so that deserialization binds only the single-LinksType setter and the
     * overloads stay unambiguous.
     */
    @JsonIgnore
    public ConfigurationEntitiesType setLinks(LinkType... values) {
        // Adds to any existing links and does not replace them, so calling this twice accumulates
        // both sets.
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
    public ConfigurationEntitiesType setHref(String value) {
        m_href = value;
        return this;
    }
}
