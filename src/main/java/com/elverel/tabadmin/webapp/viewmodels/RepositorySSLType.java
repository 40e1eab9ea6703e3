/*
 * Holds the repository SSL mode as a configuration entity. It is written to XML as an attribute,
 * and to JSON with a _type property of repositorySSLType, which lets Jackson select this subclass
 * when reading.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "repositorySSLType")
@JsonTypeName("repositorySSLType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class RepositorySSLType extends ConfigurationEntityDataType
{
    public static final String ENTITY_NAME = "repositorySSL";

    /**
     * Null until set. The enum is serialized by constant name, such as InternalOnly, not by its
     * friendly name.
     */
    private RepositorySSLStateType m_repositorySSLState;


    @XmlAttribute
    public RepositorySSLStateType getRepositorySSLState()
    {
        return m_repositorySSLState;
    }

    public RepositorySSLType setRepositorySSLState(RepositorySSLStateType repositorySSLState)
    {
        m_repositorySSLState = repositorySSLState;
        return this;
    }
}
