/*
 * Describes one group read from an external directory as the JAXB type externalGroupType, with
 * every property marked @XmlAttribute, and names it externalGroupType for Jackson. Each setter
 * returns this, so a group can be filled in one chained expression such as new
 * ExternalGroupType().setName(n).setMemberCount(c).
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "externalGroupType")
@JsonTypeName("externalGroupType")
public class ExternalGroupType
{
    private String m_distinguishedName;
    private String m_guid;
    private String m_name;
    private String m_mail;
    private String m_description;
    /**
     * A primitive long, so an unset member count reads as 0 rather than null and cannot be told
     * apart from an empty group.
     */
    private long m_memberCount;

    @XmlAttribute
    public String getDistinguishedName()
    {
        return m_distinguishedName;
    }

    public ExternalGroupType setDistinguishedName(String value)
    {
        m_distinguishedName = value;
        return this;
    }

    @XmlAttribute
    public String getGUID()
    {
        return m_guid;
    }

    public ExternalGroupType setGUID(String value)
    {
        m_guid = value;
        return this;
    }

    @XmlAttribute
    public String getName()
    {
        return m_name;
    }

    public ExternalGroupType setName(String value)
    {
        m_name = value;
        return this;
    }

    /**
     * The email property is backed by the field m_mail; the getter and setter names, not the field
     * name, decide the property name.
     */
    @XmlAttribute
    public String getEmail()
    {
        return m_mail;
    }

    public ExternalGroupType setEmail(String value)
    {
        m_mail = value;
        return this;
    }

    @XmlAttribute
    public String getDescription()
    {
        return m_description;
    }

    public ExternalGroupType setDescription(String value)
    {
        m_description = value;
        return this;
    }

    @XmlAttribute
    public long getMemberCount()
    {
        return m_memberCount;
    }

    public ExternalGroupType setMemberCount(long value)
    {
        m_memberCount = value;
        return this;
    }
}
