/*
 * Reports one error-severity violation when a proposed topology has exactly two cluster nodes and
 * exactly two pgsql instances whose requested deployment state is not NONE. If the configuration
 * enables an external pgsql, the check is skipped entirely. Otherwise validate collects a path for
 * each counted pgsql instance across all nodes and then compares both counts to two.
 * getDescription supplies a message key and getSeverity marks the result as an error.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TwoNodePgsqlConstraint implements ITopologyConstraint {

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology,
                                                   IConfigurationSettings config,
                                                   ClusterStatusType clusterStatus) {
    // With external pgsql enabled, pgsql instances in the topology are not checked at all, so no
    // violation is reported whatever the node count.
    if (ExternalPostgresConfiguration
      .configurationEnablesExternalPgsql(new IConfigurationSettingsAdapter(config))) {
      return Collections.emptyList();
    }

    // The size of this list, gathered across every node, is the instance count tested against two
    // below.
    final List<TopologyConstraintPath> pgsqlPaths = Lists.newArrayList();

    VersionedTopologyIterables.getNodeIterable(topology)
      .forEach((nodeId, services) ->
        services.stream()
          .filter(service -> ServiceConfiguration.PGSQL.getServiceName().equals(service.getName()))
          .filter(service -> !ControllerRequestedService.ControllerRequestedServiceState.NONE.equals(service.getRequestedDeploymentState()))
          .map(service -> new TopologyConstraintPath(nodeId, service.getName(), service.getInstanceId()))
          .forEach(pgsqlPaths::add));

    // Both counts must equal two. Three nodes with two instances pass, and so do two nodes with
    // one instance. On failure, a single violation carries every collected path.
    if (topology.getClusterNodes().size() == 2 && pgsqlPaths.size() == 2) {
      return ImmutableList.of(new ViolatedTopologyConstraintBuilder(this)
        .withPaths(pgsqlPaths)
        .build());
    } else {
      return Collections.emptyList();
    }
  }

  @Override
  public String getDescription() {
    // This is a message key, not displayed text.
    return "pgsql.errors.detail.two_instances_in_two_node_cluster";
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }
}
