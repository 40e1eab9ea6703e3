/*
 * Returns the outcome of validating an external repository, holding only a version string that is
 * written as an XML attribute and stays null until set.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "externalRepositoryValidationResultType")
public class ExternalRepositoryValidationResultType
{
    private String m_version;

    @XmlAttribute
    public String getVersion()
    {
        return m_version;
    }

    public void setVersion(String version)
    {
        m_version = version;
    }
}
