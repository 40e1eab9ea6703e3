/*
 * Bean that pairs a name with a set of strings, both written as XML attributes by JAXB through the
 * getter and setter pairs.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "secondaryWhitelist")
public class WDCWhitelistType
{
    Set<String> m_secondaryWhitelist;
    String m_name;

    public WDCWhitelistType()
    {
        // Starts with an empty, mutable set so callers can add entries at once; the name stays
        // null until set.
        m_secondaryWhitelist = new HashSet<String>();
        m_name = null;
    }

    public WDCWhitelistType(String name, Set<String> secondaryWhitelist)
    {
        m_name = name;
        // Keeps the caller's set itself, so later changes to it show here.
        m_secondaryWhitelist = secondaryWhitelist;
    }

    @XmlAttribute()
    public Set<String> getSecondaryWhitelist()
    {
        return m_secondaryWhitelist;
    }

    public void setSecondaryWhitelist(Set<String> secondaryWhitelist)
    {
        m_secondaryWhitelist = secondaryWhitelist;
    }

    @XmlAttribute()
    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }
}
