/*
 * Holds one registration field as a name/value pair that JAXB writes as two XML attributes, with
 * the name limited to the field-name enum.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * TSM's model for a registration field in a TabAdmin registration 
 * request or response.
 * 
 */
@XmlType(name = "registrationFieldType")
public class RegistrationFieldType
{
    private RegistrationFieldNameType m_key;
    private String m_value;

    /**
     * The annotated getter and its matching setter let JAXB both write and read this attribute.
     */
    @XmlAttribute
    public RegistrationFieldNameType getKey()
    {
        return m_key;
    }

    public void setKey(RegistrationFieldNameType value)
    {
        this.m_key = value;
    }

    @XmlAttribute
    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        this.m_value = value;
    }

}
