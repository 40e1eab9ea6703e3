/*
 * Holds one nullable enabled flag as a configuration entity. The flag is written to XML as an
 * attribute. In JSON, Jackson adds a "_type" property set to "sspiSettingsType" beside the
 * "enabled" value.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="sspiSettingsType")
@JsonTypeName("sspiSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="_type", include = JsonTypeInfo.As.PROPERTY)
public class SSPISettingsType extends ConfigurationEntityDataType {
  public SSPISettingsType() {}

  private Boolean m_enabled;

  @XmlAttribute
  public Boolean getEnabled() {
	return m_enabled;
  }

  public SSPISettingsType setEnabled(Boolean value) {
	  m_enabled = value;
	  return this;
  }
}
