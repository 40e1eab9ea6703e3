package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for linksType complex type.
 */
@XmlType(name = "linksType")
public class LinksType {
    private List<LinkType> m_items;

    public LinksType() {
        // no action needed
    }

    /**
     * A convenience constructor; passing no arguments still creates an empty list.
     */
    public LinksType(LinkType... items) {
        addItems(items);
    }

    
    /**
     * Gets the value of the item property.
     * 
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the item property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getItems().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LinkType }
     * 
     * 
     */
    @XmlElement(name = "item", required = true)
    public List<LinkType> getItems() {
        // Lazy creation keeps the getter from returning null.
        if (m_items == null) {
            m_items = new ArrayList<LinkType>();
        }
        return this.m_items;
    }

    /**
     * Appends in order, keeps duplicates, and returns this so calls can be chained.
     */
    public LinksType addItems(LinkType... items) {
        if (m_items == null) {
            m_items = new ArrayList<>();
        }

        for (LinkType link : items) {
            m_items.add(link);
        }

        return this;
    }
}
