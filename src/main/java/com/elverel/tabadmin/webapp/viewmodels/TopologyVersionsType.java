package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "topologyVersionsType")
public class TopologyVersionsType {

    private List<TopologyVersionType> m_items;

    private String m_href;

    @XmlElement(name = "item", required = true)
    public List<TopologyVersionType> getItems() {
        // Creates the list on first access, so the getter never returns null. With no setter,
        // items are added through the returned list.
        if (m_items == null) {
            m_items = new ArrayList<>();
        }
        return m_items;
    }

    /** Returns the href value.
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

    /** Sets the value of the href property.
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
