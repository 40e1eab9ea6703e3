/*
 * Scans every node of a topology and reports a violation for each node whose role is one of the
 * listed background-job roles but whose services include none named exactly like Backgrounder.
 * Each violation carries the node id and the Backgrounder service name, with empty description
 * data. The description key, the simple class name and ERROR severity identify the rule.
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
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * If a node's role is selected, it must have Backgrounder added as a service
 */
@Component
public class RoleRequiresBackgrounderConstraint implements ITopologyConstraint {
  /**
   * This is the message key returned by getDescription; the violations pass no substitution
   * arguments for it.
   */
  private static final String DESCRIPTION_KEY =
    "topology.constraint.node.backgrounder_requirement.error";
  private static final String REQUIRED_BACKGROUNDER = ServiceConfiguration.BACKGROUNDER.getServiceName();
  /**
   * Holds the role strings, as given by getZKNodeRoleStr, that demand a Backgrounder. A node whose
   * role is outside this set is never flagged, including a null role, because
   * ImmutableSet.contains returns false for null.
   */
  private static final Set<String> BACKGROUNDER_ROLES = ImmutableSet.of(BackgroundJobNodeRole.FLOWS.getZKNodeRoleStr(),
          BackgroundJobNodeRole.REFRESHES.getZKNodeRoleStr(),
          BackgroundJobNodeRole.SUBSCRIPTIONS.getZKNodeRoleStr(),
          BackgroundJobNodeRole.REFRESHES_AND_SUBSCRIPTIONS.getZKNodeRoleStr(),
          BackgroundJobNodeRole.ALL_EXCEPT_FLOWS.getZKNodeRoleStr(),
          BackgroundJobNodeRole.ALL_EXCEPT_REFRESHES.getZKNodeRoleStr(),
          BackgroundJobNodeRole.ALL_EXCEPT_REFRESHES_AND_SUBSCRIPTIONS.getZKNodeRoleStr(),
          BackgroundJobNodeRole.ALL_EXCEPT_SUBSCRIPTIONS.getZKNodeRoleStr());


  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType status) {
    // Violations are collected across all nodes; an empty list means the topology passes.
    List<ViolatedTopologyConstraint> backgrounderRequirementViolation = Lists.newArrayList();

    VersionedTopologyIterables.getNodeIterable(topology).forEachNode((nodeId, node) -> {
      String role = node.getRole();
      Set<ControllerRequestedService> services = node.getServices();
      // Service names are compared case-sensitively with equals here, unlike the case-insensitive
      // matching in ServiceMultipleRestrictionConstraint. For example, a node with a listed role
      // whose services hold only Hyper has no Backgrounder match, so one violation is added for
      // that node id. A node with no services at all is flagged the same way.
      if (BACKGROUNDER_ROLES.contains(role)
              && !services.stream().anyMatch(service -> service.getName().equals(REQUIRED_BACKGROUNDER))) {
        // Only one violation is added per offending node, because the check runs once inside the
        // per-node callback.
        backgrounderRequirementViolation.add(new ViolatedTopologyConstraintBuilder(this)
                .withDescriptionData(Collections.<String>emptyList())
                .withNodeId(nodeId)
                .withServiceName(REQUIRED_BACKGROUNDER)
                .build());
      }
    });
    return backgrounderRequirementViolation;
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
