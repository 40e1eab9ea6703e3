/*
 * Gathers facts about the server for one response: initialization state, server version, operating
 * system, product version and the days left before maintenance expires. Each value is a nullable
 * XML attribute that stays null until its fluent setter is called. Every setter returns this, so
 * the whole object can be filled in one chain.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="serverInfoType")
public class ServerInfoType {
  public ServerInfoType() {}

  /**
   * The field name differs from the property; XML and JSON take the name initializationState from
   * the getter.
   */
  private InitializationStateType m_initializeStateType;
  @XmlAttribute
  public InitializationStateType getInitializationState() {
    return m_initializeStateType;
  }
  public ServerInfoType setInitializationState(InitializationStateType initializationState) {
    m_initializeStateType = initializationState;
    return this;
  }

  private String m_version;
  @XmlAttribute
  public String getServerVersion() {
    return m_version;
  }
  public ServerInfoType setServerVersion(String value) {
    m_version = value;
    return this;
  }

  private OperatingSystemType m_operatingSystemType;
  @XmlAttribute
  public OperatingSystemType getOperatingSystem() {
    return m_operatingSystemType;
  }
  public ServerInfoType setOperatingSystem(OperatingSystemType operatingSystem) {
    m_operatingSystemType = operatingSystem;
    return this;
  }
  
  private String m_productVersion;
  @XmlAttribute
  public String getProductVersion() {
    return m_productVersion;
  }
  public ServerInfoType setProductVersion(String value) {
    m_productVersion = value;
    return this;
  }

  private Integer m_daysLeftForMaintenanceExpiring;
  @XmlAttribute
  public Integer getDaysLeftForMaintenanceExpiring() {
    return m_daysLeftForMaintenanceExpiring;
  }
  /**
   * Takes a primitive int, so once set the value cannot go back to null; e.g. passing 30 makes the
   * getter return 30.
   */
  public ServerInfoType setDaysLeftForMaintenanceExpiring(int daysLeftForMaintenanceExpiring) {
      m_daysLeftForMaintenanceExpiring = daysLeftForMaintenanceExpiring;
      return this;
  }
}
