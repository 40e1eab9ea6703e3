/*
 * Abstract base for cluster configuration payloads. FlatClusterConfigType is the one subtype
 * listed to both JAXB and Jackson, and Jackson tells subtypes apart by a "_type" property holding
 * the type name.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "clusterConfigType" )
@XmlSeeAlso( {
            FlatClusterConfigType.class,
        } )
@JsonSubTypes({
        @JsonSubTypes.Type(FlatClusterConfigType.class)
})
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "_type",
        include = JsonTypeInfo.As.PROPERTY
)
public abstract class ClusterConfigType
{
}
