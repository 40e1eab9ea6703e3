/*
 * A cluster configuration whose settings are a map of string keys to inner entry groups, tagged
 * multiLevelClusterConfigType in the _type JSON property.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "multiLevelClusterConfigType")
@JsonTypeName("multiLevelClusterConfigType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class MultiLevelClusterConfigType extends ClusterConfigType {

  private Map<String, InnerConfigEntriesType> m_config;

  // Getters/setters for polymorphism
  @XmlElement
  @NotNull
  public Map<String, InnerConfigEntriesType> getConfig() {
    return m_config;
  }

  public void setConfig(Map<String, InnerConfigEntriesType> config)  {
    m_config = config;
  }

}
