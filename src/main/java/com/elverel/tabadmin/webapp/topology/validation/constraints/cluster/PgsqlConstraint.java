/*
 * Base for PostgreSQL checks. It collects each pgsql service on every topology node whose
 * requested deployment state is not NONE, records it as a node, service and instance path, and
 * passes that list with the configuration to the subclass's validate. The subclass reports at most
 * one violation as an Optional, which is wrapped in a new mutable list. Severity is fixed at
 * ERROR, while name and description are left to subclasses.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.Optional;

public abstract class PgsqlConstraint implements ITopologyConstraint {

  /**
   * Receives the paths in the node map's iteration order and returns empty when the rule holds.
   */
  abstract protected Optional<ViolatedTopologyConstraint> validate(List<TopologyConstraintPath> repositories, IConfigurationSettings config);

  @Override
  public List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, final IConfigurationSettings config, ClusterStatusType clusterStatus) {
    final List<TopologyConstraintPath> repositories = repositoryPaths(topology);

    // The cluster status is not passed on, so subclasses decide from the paths and configuration
    // only.
    final Optional<ViolatedTopologyConstraint> violation = validate(repositories, config);

    if(violation.isPresent()) {
      return Lists.newArrayList(violation.get());
    }

    return Lists.newArrayList();
  }

  private List<TopologyConstraintPath> repositoryPaths(final VersionedTopology topology) {
    final List<TopologyConstraintPath> paths = Lists.newArrayList();

    // A node with two pgsql instances contributes two paths, and a pgsql entry whose requested
    // state is NONE is dropped as if absent. Example: node1 with pgsql instance 0 in a non-NONE
    // state and node2 with pgsql in state NONE give the single path (node1, pgsql, 0).
    topology.getClusterNodes().forEach((nodeId, versionedNode) -> versionedNode.getObject().getServices().stream()
        .filter(instance -> instance.getName().equals(ServiceConfiguration.PGSQL.getServiceName()))
        .filter(service -> !ControllerRequestedService.ControllerRequestedServiceState.NONE.equals(service.getRequestedDeploymentState()))
        .map(pgsql -> new TopologyConstraintPath(nodeId, pgsql.getName(), pgsql.getInstanceId()))
        .forEach(paths::add));

    return paths;
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }
}
