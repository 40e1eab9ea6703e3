/*
 * Carries a registration message's form type, need-to-register flag and fields; the fields become
 * repeated field elements, and the other two become XML attributes.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * TSM's model for the registration information in a TabAdmin 
 * registration request or response
 * 
 */
@XmlType(name = "registrationType")
public class RegistrationType
{
    private List<RegistrationFieldType> m_fields;
    private RegistrationFormType m_type;
    private Boolean m_needToRegister;

    @XmlElement(name = "field")
    public List<RegistrationFieldType> getFields()
    {
        // Created on first access, so callers and JAXB, which has no setter to use, add fields to
        // one live list.
        if (m_fields == null)
        {
            m_fields = new ArrayList<>();
        }
        return m_fields;
    }

    @XmlAttribute
    public RegistrationFormType getType()
    {
        return m_type;
    }

    public void setType(RegistrationFormType value)
    {
        this.m_type = value;
    }

    /**
     * Boxed Boolean, so a missing attribute stays null rather than false.
     */
    @XmlAttribute
    public Boolean isNeedToRegister()
    {
        return m_needToRegister;
    }

    public void setNeedToRegister(Boolean value)
    {
        this.m_needToRegister = value;
    }

}
