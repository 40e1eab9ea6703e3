/*
 * Holds the requested topology and configuration versions for a deployment job plus a set of
 * HostIdentifier values, and converts itself to and from JSON with a Jackson ObjectMapper. JSON is
 * read through Builder, which @JsonDeserialize names. JSON is written through the getters, which
 * also carry JAXB @XmlAttribute marks. Setters and with-methods return their object, so calls can
 * be chained.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Preconditions;
import com.elverel.service.hosts.HostIdentifier;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The XML type name is fixed here, so renaming the class does not change it.
 */
@XmlType(name = "deploymentsJobParam")
@JsonDeserialize(builder = DeploymentsJobParam.Builder.class)
public class DeploymentsJobParam
{
  /**
   * Both version strings stay null until they are set; neither the setters nor the builder check
   * them.
   */
  private String m_requestedTopologyVersion;
  private String m_requestedConfigurationVersion;
  /**
   * Starts as an empty set, and both setters reject null, so this field is never null.
   */
  private Set<HostIdentifier> m_ignoreNodeStatus = new HashSet<>();

  @XmlAttribute
  public String getRequestedTopologyVersion()
  {
    return m_requestedTopologyVersion;
  }

  public DeploymentsJobParam setRequestedTopologyVersion(String requestedTopologyVersion)
  {
    m_requestedTopologyVersion = requestedTopologyVersion;
    return this;
  }

  @XmlAttribute
  public String getRequestedConfigurationVersion()
  {
    return m_requestedConfigurationVersion;
  }

  public DeploymentsJobParam setRequestedConfigurationVersion(String requestedConfigurationVersion)
  {
    m_requestedConfigurationVersion = requestedConfigurationVersion;
    return this;
  }

  @XmlAttribute
  public Set<HostIdentifier> getIgnoreNodeStatus()
  {
    // Hands out a copy. setIgnoreNodeStatus and withIgnoreNodeStatus, however, keep the caller's
    // set itself rather than a copy.
    return new HashSet<>(m_ignoreNodeStatus);
  }

  public DeploymentsJobParam setIgnoreNodeStatus(Set<HostIdentifier> ignoreNodeStatus)
  {
    Preconditions.checkArgument(ignoreNodeStatus != null);
    m_ignoreNodeStatus = ignoreNodeStatus;
    return this;
  }

  /**
   * Rejects null or empty input with IllegalArgumentException. Any mapper failure is rethrown
   * wrapped in a RuntimeException.
   */
  public static DeploymentsJobParam deserializeInput(
    final ObjectMapper objectMapper,
    final String serialized)
  {
    Preconditions.checkArgument(serialized != null);
    Preconditions.checkArgument(!serialized.isEmpty());
    try
    {
      return objectMapper.readValue(serialized, DeploymentsJobParam.class);
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Jackson writes through the getters, so the set is written from a copy of its current contents.
   * Mapper errors reach the caller as declared.
   */
  public String serialize(final ObjectMapper objectMapper) throws Exception
  {
    return objectMapper.writeValueAsString(this);
  }

  /**
   * Jackson's default builder prefix is "with", so the JSON property requestedTopologyVersion is
   * fed to withRequestedTopologyVersion. Renaming a with-method changes the JSON key it accepts.
   */
  public static class Builder
  {
    private DeploymentsJobParam m_target;

    public Builder()
    {
      // The new target starts with an empty ignore set, so JSON without ignoreNodeStatus still
      // produces a non-null set.
      m_target = new DeploymentsJobParam();
    }

    /**
     * Copies the ignore set into a new HashSet, so the new object and the source do not share it.
     */
    public Builder copyOf(DeploymentsJobParam other)
    {
      this.m_target.m_requestedTopologyVersion = other.m_requestedTopologyVersion;
      this.m_target.m_requestedConfigurationVersion = other.m_requestedConfigurationVersion;
      this.m_target.m_ignoreNodeStatus = new HashSet<>(other.m_ignoreNodeStatus);
      return this;
    }

    public Builder withRequestedTopologyVersion(String requestedTopologyVersion)
    {
      this.m_target.m_requestedTopologyVersion = requestedTopologyVersion;
      return this;
    }

    public Builder withRequestedConfigurationVersion(String requestedConfigurationVersion)
    {
      this.m_target.m_requestedConfigurationVersion = requestedConfigurationVersion;
      return this;
    }

    /**
     * An explicit JSON null for ignoreNodeStatus reaches this check and makes the read fail, and
     * deserializeInput then wraps that failure.
     */
    public Builder withIgnoreNodeStatus(Set<HostIdentifier> ignoreNodeStatus)
    {
      Preconditions.checkArgument(ignoreNodeStatus != null);
      this.m_target.m_ignoreNodeStatus = ignoreNodeStatus;
      return this;
    }

    /**
     * Returns the target itself rather than a copy, so later with-calls on this builder still
     * change the object already returned.
     */
    public DeploymentsJobParam build()
    {
      return m_target;
    }
  }
}
