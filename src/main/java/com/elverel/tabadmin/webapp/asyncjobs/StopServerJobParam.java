/*
 * Carries the set of hosts whose node status the stop-server job is told to ignore, read from the
 * JSON key ignoreNodeStatus by the Jackson creator constructor.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.elverel.service.hosts.HostIdentifier;

import java.util.HashSet;
import java.util.Set;

/**
 * Input parameters for the job which stops the server.
 */
public class StopServerJobParam {
    private final Set<HostIdentifier> m_ignoreNodeStatus;

    @JsonCreator
    public StopServerJobParam(@JsonProperty("ignoreNodeStatus") Set<HostIdentifier> ignoreNodeStatus) {
        // A missing or null key becomes an empty set, so the getter never returns null; a non-null
        // set is stored as given, not copied.
        m_ignoreNodeStatus = ignoreNodeStatus == null ? new HashSet<HostIdentifier>() : ignoreNodeStatus;
    }

    public Set<HostIdentifier> getIgnoreNodeStatus() {
        // Returns a fresh copy on each call, so callers can change the result without touching
        // this object.
        return new HashSet<HostIdentifier>(m_ignoreNodeStatus);
    }

    @Override
    public String toString() {
        return "StopServerJobParam{" +
                "m_ignoreNodeStatus=" + m_ignoreNodeStatus +
                '}';
    }
}
