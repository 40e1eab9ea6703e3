/*
 * Carries one cache setting, dataRefresh, as a String written as an XML attribute; the setter
 * returns this for chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "cacheSettingsType")
@JsonTypeName("cacheSettingsType")
public class CacheSettingsType extends ConfigurationEntityDataType {

  /**
   * With no name given, the attribute takes the property name, dataRefresh.
   */
  @XmlAttribute
  public String getDataRefresh() {
    return m_dataRefresh;
  }

  public CacheSettingsType setDataRefresh(String dataRefresh) {
    m_dataRefresh = dataRefresh;
    return this;
  }

  private String m_dataRefresh;
}
