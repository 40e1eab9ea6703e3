/*
 * Describes the account a service runs under as a configuration entity. It holds a required name,
 * a password, user names for privileged and unprivileged Linux accounts and for several Windows
 * service accounts, and a display flag. Setters return this for chaining, and a copy constructor
 * duplicates an existing instance field by field. It is written to XML as attributes and to JSON
 * with a _type property of runAsUserType, which lets Jackson choose this subclass when reading.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "runAsUserType")
@JsonTypeName("runAsUserType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class RunAsUserType extends ConfigurationEntityDataType
{
    public static final String ENTITY_NAME = "runAsUser";
    private String m_name;
    private String m_password;
    private String m_linuxPrivilegedUser;
    private String m_linuxUnprivilegedUser;
    private String m_windowsLocalServiceUser;
    private String m_windowsNetworkServiceUser;
    private String m_windowsPrivilegedUser;
    private Boolean m_isDisplayed;

    /**
     * Lets JAXB and Jackson create the object empty before filling it through the setters.
     */
    public RunAsUserType()
    {

    }

    /**
     * Copies only the eight fields declared here, sharing the same String and Boolean references.
     * The superclass part comes from its no-argument constructor, not from other. A null argument
     * throws NullPointerException.
     */
    public RunAsUserType(RunAsUserType other)
    {
        m_name = other.m_name;
        m_password = other.m_password;
        m_linuxPrivilegedUser = other.m_linuxPrivilegedUser;
        m_linuxUnprivilegedUser = other.m_linuxUnprivilegedUser;
        m_windowsLocalServiceUser = other.m_windowsLocalServiceUser;
        m_windowsNetworkServiceUser = other.m_windowsNetworkServiceUser;
        m_windowsPrivilegedUser = other.m_windowsPrivilegedUser;
        m_isDisplayed = other.m_isDisplayed;
    }

    /**
     * NotNull makes a missing name fail Bean Validation; the other account fields may be left
     * null.
     */
    @XmlAttribute
    @NotNull
    public String getName()
    {
        return m_name;
    }

    public RunAsUserType setName(String value)
    {
        m_name = value;
        return this;
    }

    @XmlAttribute
    public String getPassword()
    {
        return m_password;
    }

    public RunAsUserType setPassword(String value)
    {
        m_password = value;
        return this;
    }

    @XmlAttribute
    public String getLinuxPrivilegedUser()
    {
        return m_linuxPrivilegedUser;
    }

    public RunAsUserType setLinuxPrivilegedUser(String value)
    {
        m_linuxPrivilegedUser = value;
        return this;
    }

    @XmlAttribute
    public String getLinuxUnprivilegedUser()
    {
        return m_linuxUnprivilegedUser;
    }

    public RunAsUserType setLinuxUnprivilegedUser(String value)
    {
        m_linuxUnprivilegedUser = value;
        return this;
    }

    @XmlAttribute
    public String getWindowsLocalServiceUser()
    {
        return m_windowsLocalServiceUser;
    }

    public RunAsUserType setWindowsLocalServiceUser(String value)
    {
        m_windowsLocalServiceUser = value;
        return this;
    }

    @XmlAttribute
    public String getWindowsNetworkServiceUser()
    {
        return m_windowsNetworkServiceUser;
    }

    public RunAsUserType setWindowsNetworkServiceUser(String value)
    {
        m_windowsNetworkServiceUser = value;
        return this;
    }

    @XmlAttribute
    public String getWindowsPrivilegedUser()
    {
        return m_windowsPrivilegedUser;
    }

    public RunAsUserType setWindowsPrivilegedUser(String value)
    {
        m_windowsPrivilegedUser = value;
        return this;
    }

    /**
     * Wrapper type, so it reads null until setDisplayed is called, which is distinct from false.
     */
    @XmlAttribute
    public Boolean isDisplayed()
    {
        return m_isDisplayed;
    }

    public RunAsUserType setDisplayed(Boolean value)
    {
        m_isDisplayed = value;
        return this;
    }
}
