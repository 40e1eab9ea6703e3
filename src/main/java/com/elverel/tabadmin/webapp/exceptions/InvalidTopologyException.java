/*
 * Reports a topology that failed validation. It reuses the BAD_PARAMS code and the bad-parameter
 * summary key, and also keeps the topology, the rejected version string and the violated
 * constraints so callers can read them back through the getters.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.Collections;
import java.util.List;

public class InvalidTopologyException extends RestException {

    private final VersionedTopology m_topology;
    private final String m_invalidVersion;
    private final List<ViolatedTopologyConstraint> m_constraints;

    public InvalidTopologyException(final VersionedTopology topology,
            final String invalidVersion,
            final List<ViolatedTopologyConstraint> constraints) {
        super(RestApiErrorResponseCode.BAD_PARAMS,
                "errors.bad_params.summary",
                "errors.topology.validation.summary"); //NOCHECK
        m_topology = topology;
        m_invalidVersion = invalidVersion;
        m_constraints = constraints;
    }

    public VersionedTopology getTopology() {
        return m_topology;
    }

    public String getInvalidVersion() {
        return m_invalidVersion;
    }

    /**
     * Wraps the stored list in a read-only view, not a copy, so later changes to that list by the
     * constructor's caller still show through. A null list makes this throw NullPointerException.
     */
    public List<ViolatedTopologyConstraint> getViolatedConstraints() {
        return Collections.unmodifiableList(m_constraints);
    }
}
