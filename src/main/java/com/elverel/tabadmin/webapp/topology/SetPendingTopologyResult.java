/*
 * Pairs a versioned topology with the constraints it violated; the constructor stores both as
 * given, and the two getters return them unchanged.
 */
package com.elverel.tabadmin.webapp.topology;

import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.List;

public final class SetPendingTopologyResult {
    private VersionedTopology m_topology;
    private List<ViolatedTopologyConstraint> m_violatedConstraints;

    /**
     * Neither argument is checked for null or copied, so the getters return exactly the references
     * passed in.
     */
    public SetPendingTopologyResult(VersionedTopology topology, List<ViolatedTopologyConstraint> violatedConstraints) {
        m_topology = topology;
        m_violatedConstraints = violatedConstraints;
    }

    public VersionedTopology getVersionedTopology() {
        return m_topology;
    }

    public List<ViolatedTopologyConstraint> getViolatedConstraints() {
        return m_violatedConstraints;
    }
}
