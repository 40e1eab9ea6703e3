package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A single link carrying an href and a name, both optional and neither validated.
 */
@XmlType(name = "linkType")
public class LinkType {

    private String m_href;
    private String m_name;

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
    public LinkType setHref(String value) {
        m_href = value;
        return this;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    @XmlAttribute
    public String getName() {
        return m_name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public LinkType setName(String value) {
        m_name = value;
        return this;
    }

}
