/*
 * Holds the set of hosts whose node status a ZooKeeper cleanup job should ignore, as read from
 * JSON.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.service.hosts.HostIdentifier;

import java.util.HashSet;
import java.util.Set;

public class CleanupZooKeeperJobParam
{
  private final Set<HostIdentifier> m_ignoreNodeStatus;

  @JsonCreator
  public CleanupZooKeeperJobParam(
    @JsonProperty("ignoreNodeStatus")
      Set<HostIdentifier> ignoreNodeStatus
  )
  {
    // A missing or null property becomes an empty set, so the getter never returns null. A
    // non-null set is stored as given.
    m_ignoreNodeStatus = ignoreNodeStatus == null ? new HashSet<>() : ignoreNodeStatus;
  }

  public Set<HostIdentifier> getIgnoreNodeStatus()
  {
    // Returns a fresh copy, so callers cannot change the stored set through it.
    return new HashSet<>(m_ignoreNodeStatus);
  }

  @Override
  public String toString()
  {
    return "CleanupZooKeeperJobParam{" + "m_ignoreNodeStatus=" + m_ignoreNodeStatus + '}';
  }
}
