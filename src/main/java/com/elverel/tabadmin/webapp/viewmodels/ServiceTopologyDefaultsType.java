/*
 * Pairs a name with an instance count for a suggested topology; both are written as XML attributes
 * and filled through fluent setters.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * This type represents the default, suggested topology.
 */
public class ServiceTopologyDefaultsType
{
    public ServiceTopologyDefaultsType() {}

    private String m_name;
    @XmlAttribute
    public String getName()
    {
        return m_name;
    }
    public ServiceTopologyDefaultsType setName(String value)
    {
        m_name = value;
        return this;
    }

    /**
     * A primitive int, so the count defaults to 0, and the boxed getter never returns null.
     */
    private int m_instanceCount;
    @XmlAttribute
    public Integer getInstanceCount()
    {
        return m_instanceCount;
    }
    public ServiceTopologyDefaultsType setInstanceCount(int value)
    {
        m_instanceCount = value;
        return this;
    }
}
