/*
 * Gives a cluster its configuration as one InnerConfigEntriesType element, extending
 * ClusterConfigType, with Jackson writing "_type": "flatClusterConfigType".
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A configuration parameter for a cluster, where all configuration parameters are specified in a single element.
 */
@XmlType(name = "flatClusterConfigType")
@JsonTypeName( "flatClusterConfigType" )
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class FlatClusterConfigType extends ClusterConfigType
{
    private InnerConfigEntriesType m_config;

    public FlatClusterConfigType()
    {
    }

    @XmlElement
    @NotNull
    public InnerConfigEntriesType getConfig()
    {
        return m_config;
    }

    public void setConfig(InnerConfigEntriesType config)
    {
        m_config = config;
    }

}
