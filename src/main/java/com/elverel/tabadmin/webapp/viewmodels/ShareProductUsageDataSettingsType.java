/*
 * Holds two nullable flags, enabled and readOnly, as a configuration entity. Both are written to
 * XML as attributes, and JSON adds "_type" set to "shareProductUsageDataSettingsType". Both stay
 * null until set, and each setter returns this for chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="shareProductUsageDataSettingsType")
@JsonTypeName("shareProductUsageDataSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property="_type", include = JsonTypeInfo.As.PROPERTY)
public class ShareProductUsageDataSettingsType extends ConfigurationEntityDataType {
  public ShareProductUsageDataSettingsType() {}

  private Boolean m_enabled;

  @XmlAttribute
  public Boolean getEnabled() {
    return m_enabled;
  }

  public ShareProductUsageDataSettingsType setEnabled(Boolean value) {
    m_enabled = value;
    return this;
  }

  /**
   * Stored apart from enabled; nothing in this type stops enabled from being changed while this is
   * true.
   */
  private Boolean m_readOnly;

  @XmlAttribute
  public Boolean getReadOnly() {
    return m_readOnly;
  }

  public ShareProductUsageDataSettingsType setReadOnly(Boolean value) {
    m_readOnly = value;
    return this;
  }
}
