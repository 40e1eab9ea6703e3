/*
 * Wraps a single password string, which JAXB writes as a child element named password inside the
 * type externalRepositoryPasswordType. The value starts null, and the setter returns this for
 * chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "externalRepositoryPasswordType")
public class ExternalRepositoryPasswordType
{
    private String m_password;

    public ExternalRepositoryPasswordType()
    {

    }

    @XmlElement(name = "password")
    public String getPassword()
    {
        return m_password;
    }

    public ExternalRepositoryPasswordType setPassword(String password)
    {
        m_password = password;
        return this;
    }
}
