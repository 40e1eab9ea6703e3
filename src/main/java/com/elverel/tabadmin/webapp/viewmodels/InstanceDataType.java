/*
 * Describes the wanted state of one instance: its numeric id as text, a binary version and a
 * requested deployment state. Validation requires all three. Equality, hashing and ordering all
 * use the same three fields, and copyOf makes a field-by-field duplicate.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "instanceDataType")
public class InstanceDataType
    implements Comparable<InstanceDataType>
{

  private String m_instanceId;
  private String m_binaryVersion;
  private ServiceStateType m_desiredState;

  @XmlAttribute
  @NotNull(message = "required_field")
  public String getBinaryVersion()
  {
    return m_binaryVersion;
  }

  public InstanceDataType setBinaryVersion(final String value)
  {
    m_binaryVersion = value;
    return this;
  }

  @XmlAttribute
  @NotNull(message = "required_field")
  @Pattern(regexp = "\\d{1,3}", message = "key_invalid_characters")
  public String getInstanceId()
  {
    return m_instanceId;
  }

  /**
   * Set the instance ID.  The expected format is a number between 0 and 999
   *
   * @param value the instance ID as a String between "0" and "999"
   * @return this instance
   */
  public InstanceDataType setInstanceId(final String value)
  {
    m_instanceId = value;
    return this;
  }

  @XmlAttribute
  @NotNull(message = "required_field")
  public ServiceStateType getRequestedDeploymentState()
  {
    return m_desiredState;
  }

  public InstanceDataType setRequestedDeploymentState(final ServiceStateType value)
  {
    m_desiredState = value;
    return this;
  }

  /**
   * Uses getClass rather than instanceof, so a subclass instance never equals a plain
   * InstanceDataType, even with identical fields.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if (o == null || getClass() != o.getClass())
    {
      return false;
    }

    final InstanceDataType that = (InstanceDataType) o;
    return Objects.equals(m_instanceId, that.m_instanceId)
        && Objects.equals(m_binaryVersion, that.m_binaryVersion)
        && Objects.equals(m_desiredState, that.m_desiredState);
  }

  @Override
  public int hashCode()
  {
    // Folds the three fields in the order equals checks them, with 31 as the multiplier and 0 for
    // null, so equal objects get equal hashes.
    int result = (m_instanceId != null ? m_instanceId.hashCode() : 0);
    result = (31 * result) + (m_binaryVersion != null ? m_binaryVersion.hashCode() : 0);
    result = (31 * result) + (m_desiredState != null ? m_desiredState.hashCode() : 0);
    return result;
  }

  @Override
  public int compareTo(final InstanceDataType that)
  {
    // Compares ids as strings, so "10" sorts before "9". Ties fall to binary version, then to
    // requested state, and a null in any field sorts before a non-null one.
    return Comparator.comparing(InstanceDataType::getInstanceId, Comparator.nullsFirst(Comparator.naturalOrder()))
                     .thenComparing(InstanceDataType::getBinaryVersion, Comparator.nullsFirst(Comparator.naturalOrder()))
                     .thenComparing(InstanceDataType::getRequestedDeploymentState, Comparator.nullsFirst(Comparator.naturalOrder()))
                     .compare(this, that);
  }

  public static InstanceDataType copyOf(InstanceDataType other)
  {
    // Throws NullPointerException for a null source. The new instance is given the same state
    // reference as the source.
    Preconditions.checkNotNull(other);
    InstanceDataType newInstance = new InstanceDataType();
    newInstance.m_instanceId = other.m_instanceId;
    newInstance.m_binaryVersion = other.m_binaryVersion;
    newInstance.m_desiredState = other.m_desiredState;
    return newInstance;
  }
}
