/*
 * Result of an SMTP connection check together with the mail settings it used: server, port,
 * account, TLS ciphers and versions, and TLS flags, all written as attributes. Unlike the fluent
 * view models, its setters return nothing, so each value is set in its own statement.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML type name is smtpStatusType, not the class name, so schemas and clients see that name.
 */
@XmlType(name = "smtpStatusType")
public class EmailStatusType
{

    private String m_connectionErrorMessage;
    private String m_smtpServer;
    /**
     * The port is kept as text, so it is written as given, with no range check or number parsing
     * here.
     */
    private String m_smtpPort;
    private String m_tlsCiphers;
    private String m_tlsVersions;
    private String m_smtpAccount;
    /**
     * Primitive flags default to false. An instance whose setters were never called reports
     * connectionSucceeded false and all TLS flags off, instead of leaving these attributes out.
     */
    private boolean m_tlsEnabled;
    private boolean m_tlsRequired;
    private boolean m_tlsTrustAllHosts;
    private boolean m_tlsCheckServerIdentity;
    /**
     * Written through a get-prefixed boolean getter, which pairs with setConnectionSucceeded under
     * the property name connectionSucceeded.
     */
    private boolean m_connectionSucceeded;

    @XmlAttribute
    public boolean getConnectionSucceeded()
    {
        return m_connectionSucceeded;
    }

    public void setConnectionSucceeded(boolean connectionSucceeded)
    {
        m_connectionSucceeded = connectionSucceeded;
    }

    @XmlAttribute
    public String getConnectionErrorMessage()
    {
        return m_connectionErrorMessage;
    }

    public void setConnectionErrorMessage(String connectionErrorMessage)
    {
        m_connectionErrorMessage = connectionErrorMessage;
    }

    @XmlAttribute
    public String getSmtpServer()
    {
        return m_smtpServer;
    }

    public void setSmtpServer(String smtpServer)
    {
        m_smtpServer = smtpServer;
    }

    @XmlAttribute
    public String getSmtpPort()
    {
        return m_smtpPort;
    }

    public void setSmtpPort(String smtpPort)
    {
        m_smtpPort = smtpPort;
    }

    @XmlAttribute
    public String getTlsCiphers()
    {
        return m_tlsCiphers;
    }

    public void setTlsCiphers(String tlsCiphers)
    {
        m_tlsCiphers = tlsCiphers;
    }

    @XmlAttribute
    public String getTlsVersions()
    {
        return m_tlsVersions;
    }

    public void setTlsVersions(String tlsVersions)
    {
        m_tlsVersions = tlsVersions;
    }

    @XmlAttribute
    public String getSmtpAccount()
    {
        return m_smtpAccount;
    }

    public void setSmtpAccount(String smtpAccount)
    {
        m_smtpAccount = smtpAccount;
    }

    @XmlAttribute
    public boolean getTlsEnabled()
    {
        return m_tlsEnabled;
    }

    public void setTlsEnabled(boolean tlsEnabled)
    {
        m_tlsEnabled = tlsEnabled;
    }

    @XmlAttribute
    public boolean getTlsRequired()
    {
        return m_tlsRequired;
    }

    public void setTlsRequired(boolean tlsRequired)
    {
        m_tlsRequired = tlsRequired;
    }

    @XmlAttribute
    public boolean getTlsTrustAllHosts()
    {
        return m_tlsTrustAllHosts;
    }

    public void setTlsTrustAllHosts(boolean tlsTrustAllHosts)
    {
        m_tlsTrustAllHosts = tlsTrustAllHosts;
    }

    @XmlAttribute
    public boolean getTlsCheckServerIdentity()
    {
        return m_tlsCheckServerIdentity;
    }

    public void setTlsCheckServerIdentity(boolean tlsCheckServerIdentity)
    {
        m_tlsCheckServerIdentity = tlsCheckServerIdentity;
    }

}
