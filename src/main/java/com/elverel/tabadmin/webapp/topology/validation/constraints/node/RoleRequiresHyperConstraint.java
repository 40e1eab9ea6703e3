/*
 * Reports a violation for each node whose role is one of the two extract-query roles when none of
 * its services is named exactly like Hyper. The rule applies only in the ON_PREMISE environment.
 * Violations hold the node id and Hyper's name with empty description data, and are reported at
 * ERROR severity under the extract-query message key.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * If a node's role is selected, it must have Hyper added as a service
 */
@Component
public class RoleRequiresHyperConstraint implements ITopologyConstraint {
  /**
   * This is the message key returned by getDescription; the violations supply no arguments for it.
   */
  private static final String DESCRIPTION_KEY =
    "topology.constraint.node.extract_query_requirement.error";
  private static final String REQUIRED_HYPER = ServiceConfiguration.HYPER.getServiceName();

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType status) {
    List<ViolatedTopologyConstraint> hyperRequirementViolation = Lists.newArrayList();

    VersionedTopologyIterables.getNodeIterable(topology).forEachNode((nodeId, node) -> {
      String role = node.getRole();
      Set<ControllerRequestedService> services = node.getServices();
      // A node is flagged only when both conditions hold: its role passes isHyperRole, and no
      // service name equals REQUIRED_HYPER case-sensitively. A node with an extract-query role and
      // no services at all is flagged. A node with any other role is never flagged, whatever
      // services it has.
      if (isHyperRole(role)
        && !services.stream().anyMatch(service -> service.getName().equals(REQUIRED_HYPER))) {
        hyperRequirementViolation.add(new ViolatedTopologyConstraintBuilder(this)
          .withDescriptionData(Collections.<String>emptyList())
          .withNodeId(nodeId)
          .withServiceName(REQUIRED_HYPER)
          .build());
      }
    });
    return hyperRequirementViolation;
  }

  /**
   * The role test is null-safe: a node with no role yields false before any equals call, so nodes
   * with an unassigned role are never checked.
   */
  private boolean isHyperRole(String role) {
    return role != null && (role.equals(BackgroundJobNodeRole.EXTRACT_QUERIES.getZKNodeRoleStr())
            || role.equals(BackgroundJobNodeRole.EXTRACT_QUERIES_INTERACTIVE.getZKNodeRoleStr()));
  }

  @Override
  public Collection<TopologyConstraintEnvironment> getApplicableEnvironments() {
    // Declares ON_PREMISE as the only environment this rule applies to.
    return ImmutableSet.of(TopologyConstraintEnvironment.ON_PREMISE);
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String getDescription() {
    return DESCRIPTION_KEY;
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }
}
