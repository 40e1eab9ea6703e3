package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * List of versions. Unlike the other holders it has no addItems method, and its setter returns
 * void.
 */
@XmlType(name = "configurationVersionsType")
public class ConfigurationVersionsType {

    private List<ConfigurationVersionType> m_items;
    private String m_href;

    /**
     * Gets the value of the item property.
     * 
     * @return
     *     possible object is
     *     {@link ConfigurationVersionType }
     *     
     */
    @XmlElement(name = "item", required = true)
    public List<ConfigurationVersionType> getItems() {
        // Lazy creation keeps the getter from returning null, and callers add items through the
        // returned list.
        if (m_items == null) {
            m_items = new ArrayList<ConfigurationVersionType>();
        }
        return this.m_items;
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
    public void setHref(String value) {
        m_href = value;
    }
}
