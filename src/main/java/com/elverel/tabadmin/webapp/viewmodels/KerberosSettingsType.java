/*
 * Holds Kerberos settings as a configuration entry: an enabled flag, a DBClasses string, and a
 * keytab file with its id. Like IdentityStoreType, it writes each value as an XML attribute, adds
 * a "_type" property of "kerberosSettingsType" for Jackson, and has setters that return this for
 * chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "kerberosSettingsType")
@JsonTypeName(value = "kerberosSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "_type")
public class KerberosSettingsType extends ConfigurationEntityDataType
{
  /**
   * Boolean wrapper, so null means not given rather than false; unboxing it directly throws
   * NullPointerException when it is unset.
   */
  private Boolean m_enabled;
  private String m_dbClasses;
  private String m_keytabFile;
  private String m_keytabFileId;

  @XmlAttribute
  public Boolean getEnabled()
  {
    return m_enabled;
  }

  public KerberosSettingsType setEnabled(Boolean value)
  {
    m_enabled = value;
    return this;
  }

  @XmlAttribute
  public String getDBClasses()
  {
    return m_dbClasses;
  }

  public KerberosSettingsType setDBClasses(String value)
  {
    m_dbClasses = value;
    return this;
  }

  @XmlAttribute
  public String getKeytabFile()
  {
    return m_keytabFile;
  }

  public KerberosSettingsType setKeytabFile(String value)
  {
    m_keytabFile = value;
    return this;
  }

  @XmlAttribute
  public String getKeytabFileId()
  {
    return m_keytabFileId;
  }

  public KerberosSettingsType setKeytabFileId(String value)
  {
    m_keytabFileId = value;
    return this;
  }
}
