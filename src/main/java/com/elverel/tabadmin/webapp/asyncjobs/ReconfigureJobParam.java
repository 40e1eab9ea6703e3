/*
 * Holds the arguments of a reconfigure job and supplies defaults for any that the JSON leaves out,
 * so the getters never return null.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.service.hosts.HostIdentifier;

import java.util.HashSet;
import java.util.Set;

public class ReconfigureJobParam {
  private final Set<HostIdentifier> m_ignoreNodeStatus;
  private final Boolean m_updateConfiguration;
  private final Boolean m_stopServices;

  @JsonCreator
  public ReconfigureJobParam(@JsonProperty("ignoreNodeStatus") Set<HostIdentifier> ignoreNodeStatus,
                             @JsonProperty("updateConfiguration") Boolean updateConfiguration,
                             @JsonProperty("stopServices") Boolean stopServices) {
    // When a value is null the defaults are an empty set, updateConfiguration false and
    // stopServices true. A given set is kept as is, but its getter returns a new HashSet, so
    // callers cannot change the stored set through the getter.
    m_ignoreNodeStatus = ignoreNodeStatus == null ? new HashSet<>() : ignoreNodeStatus;
    m_updateConfiguration = updateConfiguration == null ? false : updateConfiguration;
    m_stopServices = stopServices == null ? true : stopServices;
  }

  public Set<HostIdentifier> getIgnoreNodeStatus() {
    return new HashSet<>(m_ignoreNodeStatus);
  }

  public Boolean getUpdateConfiguration() {
    return m_updateConfiguration;
  }

  public Boolean getStopServices() {
    return m_stopServices;
  }

  @Override
  public String toString() {
    return String.format("ReconfigureJobParam{m_ignoreNodeStatus=%s, m_updateConfiguration=%s, m_stopServices=%s)",
      m_ignoreNodeStatus, m_updateConfiguration, m_stopServices);
  }
}
