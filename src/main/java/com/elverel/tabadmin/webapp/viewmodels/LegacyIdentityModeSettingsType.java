package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "legacyIdentityModeSettingsType")
@JsonTypeName("legacyIdentityModeSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class LegacyIdentityModeSettingsType extends ConfigurationEntityDataType {
  /**
   * Null means the setting was not supplied, which is distinct from false; the nullable attribute
   * is left out of the XML when unset.
   */
  private Boolean m_enabled;


  /**
   * Gets whether legacy identity mode is enabled.
   *
   * @return
   *     possible object is
   *     {@link Boolean }
   */
  @XmlAttribute
  public Boolean getEnabled() {
    return m_enabled;
  }

  /**
   * Sets whether legacy identity mode is enabled
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LegacyIdentityModeSettingsType setEnabled(Boolean value) {
    // Returns this so settings can be chained; a null value clears the attribute rather than
    // disabling it.
    m_enabled = value;
    return this;
  }
}
