/*
 * Groups two limits for identity migration jobs, a request rate and a maximum run time in minutes,
 * as XML attributes of identityMigrationSettingsType, with a Jackson "_type" tag naming the same
 * type.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "identityMigrationSettingsType")
@JsonTypeName( "identityMigrationSettingsType" )
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class IdentityMigrationSettingsType extends ConfigurationEntityDataType
{
    /**
     * Both are boxed and start null, so an omitted limit stays distinguishable from zero. No
     * bounds are checked, and the setters return this for chaining.
     */
    private Integer m_maxRequestsPerSecond;
    private Integer m_maxJobRunTimeInMinutes;

    public IdentityMigrationSettingsType()
    {
    }

    @XmlAttribute
    public Integer getMaxRequestsPerSecond()
    {
        return m_maxRequestsPerSecond;
    }

    public IdentityMigrationSettingsType setMaxRequestsPerSecond(Integer value)
    {
        this.m_maxRequestsPerSecond = value;
        return this;
    }

    @XmlAttribute
    public Integer getMaxJobRunTimeInMinutes()
    {
        return m_maxJobRunTimeInMinutes;
    }

    public IdentityMigrationSettingsType setMaxJobRunTimeInMinutes(Integer value)
    {
        this.m_maxJobRunTimeInMinutes = value;
        return this;
    }
}
