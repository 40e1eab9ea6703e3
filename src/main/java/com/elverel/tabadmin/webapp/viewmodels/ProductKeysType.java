/*
 * Wraps a list of product-key entries and a trial flag for XML output, where each entry is written
 * as a required item element.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "productKeysType")
public class ProductKeysType
{
    private List<ProductKeyInfoType> m_items;
    /**
     * Null until setTrial is called; setTrial takes a primitive, so once set it is never null.
     */
    private Boolean m_isTrial;

    @XmlElement(name = "item", required = true)
    public List<ProductKeyInfoType> getItems()
    {
        // Created on first access, so callers always receive a list they can add to. With no
        // setter, entries are added only through this returned list.
        if (m_items == null)
        {
            m_items = new ArrayList<ProductKeyInfoType>();
        }
        return m_items;
    }

    public ProductKeysType setTrial(boolean isTrial)
    {
        m_isTrial = isTrial;
        return this;
    }

    public Boolean isTrial()
    {
        return m_isTrial;
    }
};
