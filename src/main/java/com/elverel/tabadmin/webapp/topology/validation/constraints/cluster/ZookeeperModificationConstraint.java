/*
 * Reports an error for each node whose zookeeper placement in the proposed topology differs from
 * the current cluster status. validate builds two maps from node id to zookeeper instance id: one
 * from the status via getZkLocationsFromStatus, and one from the topology's unversioned nodes via
 * getZkLocationsFromTopology. It then compares the two maps with Guava's Maps.difference. Each
 * node that appears only in the status, only in the proposal, or with a different instance id
 * yields its own violation, whose paths point at that zookeeper entry. Equal maps yield an empty
 * list.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ZookeeperModificationConstraint implements ITopologyConstraint {
  /**
   * Both predicates below compare service names to this value ignoring case.
   */
  private static final String ZOOKEEPER = ServiceConfiguration.ZOOKEEPER.getServiceName();

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology,
                                                   IConfigurationSettings config,
                                                   ClusterStatusType clusterStatus) {
    final List<ViolatedTopologyConstraint> violations = Lists.newArrayList();

    final Map<String, Integer> currentZkLocations = getZkLocationsFromStatus(clusterStatus);
    final Map<String, ClusterNode> proposedTopology = topology.getUnversionedClusterNodes();
    final Map<String, Integer> proposedZkLocations = getZkLocationsFromTopology(proposedTopology);

    // The status map is the left side and the proposal is the right side. This order decides which
    // nodes count as removed and which as added below.
    final MapDifference<String, Integer> differences = Maps.difference(currentZkLocations, proposedZkLocations);

    if (differences.areEqual()) {
      return Collections.emptyList();
    }

    // This node has zookeeper in the status but none in the proposal. The path therefore names the
    // node and service with an empty instance id, since no proposed instance exists to point at.
    differences.entriesOnlyOnLeft().keySet()
      .forEach(removedNode -> {
        final List<TopologyConstraintPath> violatedPaths =
          Collections.singletonList(new TopologyConstraintPath(Optional.of(removedNode),
            Optional.of(ZOOKEEPER), Optional.empty()));
        violations.add(new ViolatedTopologyConstraintBuilder(this)
          .withPaths(violatedPaths)
          .build());
      });

    // This node gains zookeeper. Its paths cover every zookeeper entry the proposal lists on that
    // node, which may be more than the single one recorded in the map.
    differences.entriesOnlyOnRight().keySet()
      .forEach(addedNode ->
        violations.add(new ViolatedTopologyConstraintBuilder(this)
          .withPaths(getPathsToZkInstancesOnNode(addedNode, proposedTopology))
          .build()));

    // Here the node is in both maps but with different ids. For example, status instance 1 and
    // proposed instance 2 give a path carrying 2, the proposed id.
    differences.entriesDiffering().forEach((modifiedNodeId, modifiedZk) -> {
      Integer proposedZkInstanceId = modifiedZk.rightValue();
      violations.add(new ViolatedTopologyConstraintBuilder(this)
        .withPaths(Collections.singletonList(new TopologyConstraintPath(modifiedNodeId, ZOOKEEPER, proposedZkInstanceId)))
        .build());
    });

    return violations;
  }

  @Override
  public String getDescription() {
    return "topology.constraint.cluster.zookeeper_modification.error";
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }

  /**
   * Keeps only nodes whose status lists a zookeeper service, and maps each to the id of the first
   * instance of the first matching service. A matching service with no instances makes get() throw
   * NoSuchElementException. A repeated node id makes toMap throw IllegalStateException.
   */
  private Map<String, Integer> getZkLocationsFromStatus(final ClusterStatusType clusterStatus) {

    return clusterStatus.getNodes().stream()
      .filter(node -> node.getServices().stream()
        .anyMatch(isZookeeperInStatus()))
      .collect(Collectors.toMap(NodeStatusType::getNodeId, node -> {

        final InstanceStatusType serviceInstance = node.getServices().stream()
          .filter(isZookeeperInStatus())
          .findFirst()
          .get()
          .getInstances().stream()
          .findFirst()
          .get();

        // The id is parsed to Integer so it compares equal to the topology's Integer ids in
        // Maps.difference. A non-numeric id throws NumberFormatException.
        return Integer.parseInt(serviceInstance.getInstanceId());
      }));
  }

  /**
   * Mirrors the status mapping: only nodes listing zookeeper are kept, each mapped to the instance
   * id of its first zookeeper entry. Any further entries on the same node are ignored here.
   */
  private Map<String, Integer> getZkLocationsFromTopology(final Map<String, ClusterNode> topology) {
    return topology.entrySet().stream()
      .filter(nodeEntry -> nodeEntry.getValue().getServices().stream().anyMatch(isZookeeper()))
      .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getServices().stream()
        .filter(isZookeeper())
        .findFirst()
        .get()
        .getInstanceId()));
  }

  private Predicate<? super ServiceStatusType> isZookeeperInStatus() {
    return service -> service.getServiceName().equalsIgnoreCase(ZOOKEEPER);
  }

  private Predicate<? super ControllerRequestedService> isZookeeper() {
    return service -> service.getName().equalsIgnoreCase(ZOOKEEPER);
  }

  /**
   * Produces one path per zookeeper entry on the node, using the proposed instance ids.
   */
  private List<TopologyConstraintPath> getPathsToZkInstancesOnNode(final String nodeId,
                                                                   final Map<String, ClusterNode> topology) {
    final List<TopologyConstraintPath> violatedPaths = Lists.newArrayList();
    final Set<ControllerRequestedService> instances = getInstancesOfZkOnNode(nodeId, topology);
    instances.forEach(instance -> violatedPaths.add(new TopologyConstraintPath(nodeId, instance.getName(), instance.getInstanceId())));
    return violatedPaths;
  }

  /**
   * Collecting into a Set means path order follows set iteration, not the node's service order.
   * Entries equal under ControllerRequestedService's equals collapse into one.
   */
  private Set<ControllerRequestedService> getInstancesOfZkOnNode(final String nodeId,
                                                                 final Map<String, ClusterNode> topology) {
    // nodeId comes from the right-hand keys of the difference, which are keys of this same map, so
    // get finds a node.
    return topology.get(nodeId).getServices().stream()
      .filter(isZookeeper())
      .collect(Collectors.toSet());
  }
}
