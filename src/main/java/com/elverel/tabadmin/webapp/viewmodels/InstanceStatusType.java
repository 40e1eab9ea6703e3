/*
 * Reports the observed status of one instance: version, id, process status, deployment state, a
 * timestamp, message fields and a status for each named microservice. Unlike InstanceDataType, its
 * setters return void, so calls cannot be chained. It defines no equality of its own, so two
 * reports compare by identity.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "instanceStatusType")
public class InstanceStatusType
{
  private String m_binaryVersion;
  private String m_instanceId;
  private InstanceProcessStatusType m_processStatus;
  private CurrentDeploymentStateType m_currentDeploymentState;
  /**
   * Primitive long, so a report whose timestamp was never set carries 0 rather than null.
   */
  private long m_timestampUtc;
  private String m_errorMessage;
  private String m_message;
  private String m_code;
  private Map<String, InstanceProcessStatusType> m_microservices;

  @XmlAttribute
  public String getBinaryVersion()
  {
    return m_binaryVersion;
  }

  public void setBinaryVersion(final String value)
  {
    m_binaryVersion = value;
  }

  @XmlAttribute
  public String getInstanceId()
  {
    return m_instanceId;
  }


  public void setInstanceId(final String value)
  {
    m_instanceId = value;
  }

  @XmlAttribute
  public InstanceProcessStatusType getProcessStatus()
  {
    return m_processStatus;
  }

  public void setProcessStatus(final InstanceProcessStatusType value)
  {
    m_processStatus = value;
  }

  @XmlAttribute
  public CurrentDeploymentStateType getCurrentDeploymentState()
  {
    return m_currentDeploymentState;
  }

  public void setCurrentDeploymentState(final CurrentDeploymentStateType value)
  {
    m_currentDeploymentState = value;
  }

  @XmlAttribute
  public long getTimestampUtc()
  {
    return m_timestampUtc;
  }

  public void setTimestampUtc(final long value)
  {
    m_timestampUtc = value;
  }

  /**
   * The only accessor pair here without an XML annotation, so its binding is left to the binding
   * defaults.
   */
  public String getErrorMessage()
  {
    return m_errorMessage;
  }

  public void setErrorMessage(final String errorMessage)
  {
    m_errorMessage = errorMessage;
  }

  @XmlAttribute
  public String getMessage() {
    return m_message;
  }

  public void setMessage(String message) {
    this.m_message = message;
  }

  @XmlAttribute
  public String getCode() {
    return m_code;
  }

  public void setCode(String code) {
    this.m_code = code;
  }

  /**
   * Created on first read as an empty HashMap, so callers can put entries directly. After
   * setMicroservices(null), the next read creates a fresh empty map. Iteration order of this map
   * is not defined.
   */
  @XmlElement(name = "microservices")
  public Map<String, InstanceProcessStatusType> getMicroservices()
  {
    if (m_microservices == null)
    {
      m_microservices = new HashMap<String, InstanceProcessStatusType>();
    }
    return m_microservices;
  }

  /**
   * Keeps the caller's map itself, so later changes made through either reference are seen by
   * both.
   */
  public void setMicroservices(final Map<String, InstanceProcessStatusType> microservices)
  {
    this.m_microservices = microservices;
  }
}
