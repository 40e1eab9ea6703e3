/*
 * Carries the connection settings for an external repository: flavor, host, port, master
 * credentials and TLS options, each written as an XML attribute of type
 * externalRepositorySettingsType. The object is a plain mutable bean with void setters and no
 * validation of any value.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "externalRepositorySettingsType")
public class ExternalRepositorySettingsType
{
    private String m_flavor;
    private String m_host;
    /**
     * Primitive long, so an unset port reads as 0; no range is enforced here.
     */
    private long m_port;
    private String m_masterUsername;
    private String m_masterPassword;
    /**
     * Both booleans start true, so a new object, or one read from XML that omits these attributes,
     * keeps SSL required and the prerequisite check on until a setter turns them off.
     */
    private boolean m_requireSsl = true;
    /**
     * Stored as one string exactly as given; nothing here parses or splits the certificates.
     */
    private String m_sslCertificates;
    private boolean m_prerequisiteCheckEnabled = true;

    @XmlAttribute
    public String getFlavor()
    {
        return m_flavor;
    }

    public void setFlavor(String flavor)
    {
        m_flavor = flavor;
    }

    @XmlAttribute
    public String getHost()
    {
        return m_host;
    }

    public void setHost(String host)
    {
        m_host = host;
    }

    @XmlAttribute
    public long getPort()
    {
        return m_port;
    }

    public void setPort(long port)
    {
        m_port = port;
    }

    @XmlAttribute
    public String getMasterUsername()
    {
        return m_masterUsername;
    }

    public void setMasterUsername(String username)
    {
        m_masterUsername = username;
    }

    @XmlAttribute
    public String getMasterPassword()
    {
        return m_masterPassword;
    }

    public void setMasterPassword(String password)
    {
        m_masterPassword = password;
    }

    @XmlAttribute
    public boolean isRequireSsl()
    {
        return m_requireSsl;
    }

    public void setRequireSsl(boolean requireSsl)
    {
        m_requireSsl = requireSsl;
    }

    @XmlAttribute
    public String getSslCertificates()
    {
        return m_sslCertificates;
    }

    public void setSslCertificates(String sslCertificates)
    {
        m_sslCertificates = sslCertificates;
    }

    @XmlAttribute
    public boolean isPrerequisiteCheckEnabled()
    {
        return m_prerequisiteCheckEnabled;
    }

    public void setPrerequisiteCheckEnabled(boolean prerequisiteCheckEnabled)
    {
        m_prerequisiteCheckEnabled = prerequisiteCheckEnabled;
    }
}
