/*
 * Holds, for a ZooKeeper reconfiguration job, the hosts and the hosts whose status to ignore. Null
 * sets from the JSON become empty sets, so neither getter returns null.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.service.hosts.HostIdentifier;

import java.util.HashSet;
import java.util.Set;

public class ReconfigureZooKeeperJobParam {
    private final Set<HostIdentifier> m_hosts;
    private final Set<HostIdentifier> m_ignoreNodeStatus;

    @JsonCreator
    public ReconfigureZooKeeperJobParam(@JsonProperty("hosts") Set<HostIdentifier> hosts,
                             @JsonProperty("ignoreNodeStatus") Set<HostIdentifier> ignoreNodeStatus) {
        m_hosts = hosts == null? new HashSet<>() : hosts;
        m_ignoreNodeStatus = ignoreNodeStatus == null ? new HashSet<>() : ignoreNodeStatus;
    }

    /**
     * Returns a new HashSet on each call, so changing it leaves the stored set untouched;
     * getIgnoreNodeStatus below does the same.
     */
    public Set<HostIdentifier> getHosts() {
        return new HashSet<>(m_hosts);
    }

    public Set<HostIdentifier> getIgnoreNodeStatus() {
        return new HashSet<>(m_ignoreNodeStatus);
    }

    @Override
    public String toString() {
        return "ReconfigureZooKeeperJobParam{" +
                "m_hosts=" + m_hosts +
                ", m_ignoreNodeStatus=" + m_ignoreNodeStatus +
                '}';
    }
}
