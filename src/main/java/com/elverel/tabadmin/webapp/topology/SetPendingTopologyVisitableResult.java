/*
 * Pairs a topology visitable with the constraints it violates, as returned by
 * ITopologyService.setPendingTopology. There are no setters, but both getters return the stored
 * references, so callers share the list that was passed to the constructor.
 */
package com.elverel.tabadmin.webapp.topology;

import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.List;

public final class SetPendingTopologyVisitableResult {
  private ITopologyVisitable m_topology;
  private List<ViolatedTopologyConstraint> m_violatedConstraints;

  public SetPendingTopologyVisitableResult(ITopologyVisitable topology, List<ViolatedTopologyConstraint> violatedConstraints) {
    m_topology = topology;
    m_violatedConstraints = violatedConstraints;
  }

  public ITopologyVisitable getTopologyVisitable() {
    return m_topology;
  }

  public List<ViolatedTopologyConstraint> getViolatedConstraints() {
    return m_violatedConstraints;
  }
}
