package com.elverel.tabadmin.webapp.topology;

import com.google.common.base.Objects;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.VersionedTopology;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Helper functionality to generate / work with topology diffs
 */
@Component
public class TopologyDiffHelper {

  /**
   * Generate a diff between two topologies
   *
   * @param fromVersion The version of the topology as it currently exists
   * @param toVersion   The version of the topology we will try and move to
   * @return            Map of node id to its diff, with a null entry for each removed node
   */
  public Map<String, NodeTopologyDiff> getTopologyDiff(final VersionedTopology fromVersion, final VersionedTopology toVersion) {
    // A removed node maps to null while an unchanged node gets no entry at all, so callers must
    // use containsKey rather than get() to tell removal from no change.
    Map<String, NodeTopologyDiff> nodeMap = new HashMap<>();

    // Iterate over nodes in from version, see if it still exists
    for (Map.Entry<String, Versioned<ClusterNode>> nodeEntry : fromVersion.getClusterNodes().entrySet()) {
      final String nodeId = nodeEntry.getKey();
      // If node no longer exists, add a NULL entry for it
      if (toVersion.getClusterNode(nodeId) == null) {
        nodeMap.put(nodeId, null);
      }
      else {
        // Nodes present on both sides appear in the result only when the role or the services
        // differ.
        final Optional<NodeTopologyDiff> nodeDiff = getNodeDiff(nodeEntry.getValue().getObject(), toVersion.getClusterNode(nodeId));
        if (nodeDiff.isPresent()) {
          nodeMap.put(nodeId, nodeDiff.get());
        }
      }
    }

    // Pull out any nodes that dont exist in the fromVersion
    toVersion.getClusterNodes().keySet().stream()
      .filter(nodeId -> fromVersion.getClusterNode(nodeId) == null)
      .forEach(nodeId -> nodeMap.put(nodeId, convertClusterNodeToNodeTopologyDiff(toVersion.getClusterNode(nodeId))));
    return nodeMap;
  }


  /**
   * Apply a diff to a topology that will then be submitted as a full topology to the controller
   *
   * @param nodeDiffs          Diff from a topology to apply
   * @param versionedTopology  Topology to apply diff to
   * @return                   The updated topology with the diff applied
   */
  protected VersionedTopology applyDiffToVersion(Map<String, NodeTopologyDiff> nodeDiffs,
                                                 VersionedTopology versionedTopology) {

    final VersionedTopology copy = versionedTopology.copy();

    // Iterate over the node diffs that are included
    nodeDiffs.forEach((nodeId, nodeDiff) -> {

      // Keys are lowercased before lookup, so the target topology must already key its nodes in
      // lower case or an existing node is added again as a new one.
      nodeId = nodeId.toLowerCase();

      // If node diff is null, we should delete the node from the topology
      if (nodeDiff == null) {
        // Removing an id absent from the copy does nothing, so deleting an unknown node is not an
        // error.
        copy.getClusterNodes().remove(nodeId);
      }
      // Otherwise, if the node doesn't exist yet in the versionedTopology, add it
      else if (!copy.getClusterNodes().containsKey(nodeId)) {
        // A new node is built from the diff alone: its services are the flattened diff sets, and a
        // service whose set is null contributes nothing.
        ClusterNode.Builder clusterNodeBuilder = new ClusterNode.Builder();
        clusterNodeBuilder
          .withHostName(nodeId)
          .withRole(nodeDiff.getRole())
          .withServices(nodeDiff.getFlatServicesList());
        Versioned<ClusterNode> versioned = new Versioned<>(clusterNodeBuilder.build());
        copy.getClusterNodes().put(nodeId, versioned);
      }
      // Update the currently existing node
      else {
        ClusterNode currentNode = copy.getClusterNode(nodeId);
        // Iterate over each service in the diff, then apply them
        nodeDiff.getServices()
          .forEach((serviceName, newServices) -> {
            // Services are replaced per name, ignoring case, so every existing instance of the
            // service is dropped before the diff's instances are added; an empty or null set
            // removes the service outright.
            currentNode.getServices().removeIf(service -> service.getName().equalsIgnoreCase(serviceName));
            if (newServices != null && newServices.size() > 0) {
              currentNode.getServices().addAll(newServices);              
            }
          });
          // A null role in the diff means keep the current role; the node is rebuilt only when the
          // role changes, since service edits above already mutated the node in place.
          if (nodeDiff.getRole() != null && !Objects.equal(nodeDiff.getRole(), currentNode.getRole())) {
            ClusterNode.Builder clusterNodeBuilder = new ClusterNode.Builder();
            Versioned<ClusterNode> versioned = new Versioned<>(clusterNodeBuilder.copyOf(currentNode).withRole(nodeDiff.getRole()).build());
            copy.getClusterNodes().put(nodeId, versioned);
          }
      }
    });
    return copy;
  }

  /**
   * Get the difference between two nodes
   */
  Optional<NodeTopologyDiff> getNodeDiff(ClusterNode leftNode, ClusterNode rightNode) {
    // Only the right node's values are recorded, so the diff states the target state rather than
    // what was removed.
    NodeTopologyDiff.Builder topologyDiffBuilder = new NodeTopologyDiff.Builder();
    boolean anyDiff = false;
    if (!Objects.equal(leftNode.getRole(), rightNode.getRole())) {
      topologyDiffBuilder.withRole(rightNode.getRole());
      anyDiff = true;
    }
    final Map<String, Set<ControllerRequestedService>> servicesDiff = getServicesDiff(leftNode.getServices(), rightNode.getServices());
    if (!servicesDiff.isEmpty()) {
      topologyDiffBuilder.withServices(servicesDiff);
      anyDiff = true;
    }
    if (anyDiff) {
      // The node id is set only when something differs, as no diff object is built otherwise.
      topologyDiffBuilder.withNodeId(rightNode.getHostName());
      NodeTopologyDiff topologyDiff = topologyDiffBuilder.build();
      return Optional.of(topologyDiff);
    }
    return Optional.empty();
  }

  /**
   * Get the difference between two sets of services between two nodes
   *
   * @param leftServices  Set of services of the left node
   * @param rightServices Set of services of the right node
   * @return Map of service name to the right node's instances for each service that differed between the two nodes
   */
  private Map<String, Set<ControllerRequestedService>> getServicesDiff(final Set<ControllerRequestedService> leftServices,
                                                                       final Set<ControllerRequestedService> rightServices) {
    Map<String, Set<ControllerRequestedService>> servicesDiff = new HashMap<>();

    // Put the services of the nodes into maps by service name as a key
    final Map<String, Set<ControllerRequestedService>> usefulLeftMap = convertClusterNodeServicesToTopologyDiffServices(leftServices);
    final Map<String, Set<ControllerRequestedService>> usefulRightMap = convertClusterNodeServicesToTopologyDiffServices(rightServices);

    // Iterate over left map for all changes
    for (Map.Entry<String, Set<ControllerRequestedService>> leftServiceEntry : usefulLeftMap.entrySet()) {
      final String serviceName = leftServiceEntry.getKey();
      final Set<ControllerRequestedService> left = leftServiceEntry.getValue();
      // Null when the right node has no instance of this service at all; it stays null in the
      // diff, which downstream means remove the service.
      final Set<ControllerRequestedService> right = usefulRightMap.get(leftServiceEntry.getKey());

      // Map each side's services to their identities
      final Set<ServiceIdentity> leftIdentities = left.stream().map(ControllerRequestedService::getServiceIdentity).collect(Collectors.toSet());
      final Set<ServiceIdentity> rightIdentities = Optional.ofNullable(right)
        .map(s -> s.stream().map(ControllerRequestedService::getServiceIdentity).collect(Collectors.toSet()))
        .orElse(Collections.emptySet());

      // Add the right side services for any diffs
      if (!leftIdentities.equals(rightIdentities)) {
        servicesDiff.put(serviceName, right);
      }
    }

    // Pull out any services that dont exist in the leftServices
    servicesDiff.putAll(usefulRightMap.keySet().stream()
      .filter(serviceName -> !usefulLeftMap.containsKey(serviceName))
      .collect(Collectors.toMap(Function.identity(), service -> usefulRightMap.get(service))));

    return servicesDiff;
  }

  /**
   * A node absent from the source is described in full: role, host name and every service grouped
   * by name.
   */
  private NodeTopologyDiff convertClusterNodeToNodeTopologyDiff(final ClusterNode node) {
    return new NodeTopologyDiff.Builder()
      .withNodeId(node.getHostName())
      .withRole(node.getRole())
      .withServices(convertClusterNodeServicesToTopologyDiffServices(node.getServices()))
      .build();
  }

  /**
   * Convert a Set of ControllerRequestedServices into a Map keyed by Service Name.
   */
  private Map<String, Set<ControllerRequestedService>> convertClusterNodeServicesToTopologyDiffServices(Set<ControllerRequestedService> clusterServices) {
    // Groups instances by exact name, case preserved; an empty input gives an empty map, not null.
    Map<String, Set<ControllerRequestedService>> topologyDiffServices = new HashMap<>();
    for (ControllerRequestedService service : clusterServices) {
      Set<ControllerRequestedService> services = topologyDiffServices.get(service.getName());
      if (services == null) {
        services = new HashSet<>();
        topologyDiffServices.put(service.getName(), services);
      }
      services.add(service);
    }
    return topologyDiffServices;
  }

}
