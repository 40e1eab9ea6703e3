package com.elverel.tabadmin.webapp.topology;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.InstanceDataType;
import com.elverel.tabadmin.webapp.viewmodels.NodeTopologyType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStateType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyConstraintPathType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyConstraintSeverityType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintType;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintsType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class that converts our storage objects to client objects that we hand out to callers of the REST API. Additionally,
 * we have functions here to transform from a client object topology to a controller api topology object.
 */
public class TopologyObjectsFactory {

  public static NodeTopologyType getNodeTopologyType(ClusterNode clusterNode, String parentHref) {
    NodeTopologyType node = new NodeTopologyType();
    node.setRole(clusterNode.getRole());
    node.getServices().putAll(getClusterNodeServices(clusterNode));
    node.setHref(String.format("%s/nodes/%s", parentHref, clusterNode.getHostName()));
    return node;
  }

  /**
   * Function that transforms our VersionedTopology object into a TopologyVersionType object that can be used for output
   *
   * @param apiVersion       the version of the API that the client is using
   * @param topologyVersion  the topology version the client is requesting
   * @param updatedTopology  the topology version that we received
   * @param nodes            a filter list of nodes to be returned to the client, or null if all nodes should be returned
   * @return                 the client friendly topology object.
   */
  public static TopologyVersionType convertVersionedTopologyToClientObject(String apiVersion, String topologyVersion,
                                                                           VersionedTopology updatedTopology, List<String> nodes) {
    // Used only as a set of host names that were actually emitted, so names requested but not in
    // the topology can be reported.
    Map<String, Object> found = new HashMap<>();
    TopologyVersionType result = createTopologyVersion(apiVersion, topologyVersion);
    for (Versioned<ClusterNode> node : updatedTopology.getClusterNodes().values()) {
      // Filtering compares host names exactly, so a requested name with different case is not
      // matched and ends up reported as not found.
      if (nodes != null && !nodes.contains(node.getObject().getHostName())) {
        continue;
      }
      result.getNodes().put(node.getObject().getHostName(), getNodeTopologyType(node.getObject(), result.getHref()));
      found.put(node.getObject().getHostName(), null);
    }
    if (nodes != null) {
      for (String node : nodes) {
        // Any requested name that matched no node fails the whole request instead of returning a
        // partial result.
        if (!found.containsKey(node)) {
          throw new ResourceNotFoundException("errors.resource_not_found.detail.node", node);
        }
      }
    }
    return result;
  }

  public static ViolatedTopologyConstraintsType convertViolatedTopologyConstraintsToClientObject(
    List<ViolatedTopologyConstraint> violatedConstraints) {

    ViolatedTopologyConstraintsType result = new ViolatedTopologyConstraintsType();
    violatedConstraints.forEach(constraint -> {
      ViolatedTopologyConstraintType constraintType = new ViolatedTopologyConstraintType();
      constraintType.setName(constraint.getName());
      constraintType.setDescriptionKey(constraint.getDescriptionKey());
      constraintType.setDescriptionData(constraint.getDescriptionData());
      constraintType.setSeverity(convertTopologyConstraintSeverity(constraint.getSeverity()));
      List<TopologyConstraintPathType> paths = new ArrayList<>();
      constraint.getPaths().forEach(incomingPath -> {
        TopologyConstraintPathType newPath = new TopologyConstraintPathType();
        newPath.setNodeId(incomingPath.getNodeId().orElse(null));
        newPath.setServiceName(incomingPath.getServiceName().orElse(null));
        newPath.setInstanceId(incomingPath.getInstanceId().orElse(null));
        paths.add(newPath);
      });
      constraintType.setPaths(paths);
      result.getItems().add(constraintType);
    });
    return result;
  }

  private static TopologyConstraintSeverityType convertTopologyConstraintSeverity(TopologyConstraintSeverity input) {
    // A null severity throws a NullPointerException from the switch; any other unlisted value
    // falls through to the exception below.
    switch (input) {
      case ERROR:
        return TopologyConstraintSeverityType.Error;
      case WARNING:
        return TopologyConstraintSeverityType.Warning;
    }

    throw new IllegalArgumentException("Invalid topology constraint severity");
  }

  public static TopologyVersionType createTopologyVersion(String apiVersion, String topologyVersion) {
    TopologyVersionType result = new TopologyVersionType();
    result.setHref(String.format("/api/%s/topologies/%s", apiVersion, topologyVersion));
    return result;
  }

  /**
   * Function that transforms a client provided topology request structure into an internal hostname-to-ClusterNode
   * mapping.
   *
   * @param version         the version of the topology that this represents
   * @param clusterTopology the client provided topology object
   * @return the converted topology object
   */
  public static VersionedTopology getTopologyFromRequest(String version, TopologyVersionType clusterTopology) {
    Map<String, Versioned<ClusterNode>> clusterNodes = new HashMap<>();
    for (Map.Entry<String, NodeTopologyType> nodeEntry : clusterTopology.getNodes().entrySet()) {
      // The ClusterNode gets a lowercased host name and the map is keyed by that same lowercased
      // name, so key and host name agree.
      Versioned<ClusterNode> znode = new Versioned<>(getClusterNode(nodeEntry.getKey().toLowerCase(), nodeEntry.getValue()));

      clusterNodes.put(znode.getObject().getHostName(), znode);
    }
    return new VersionedTopology(version, clusterNodes);
  }

  /**
   * Function that converts a client node definition object to our storage object .
   *
   * @param nodeId the node identifier
   * @param node   the client object we received with the request
   * @return the converted object
   */
  public static ClusterNode getClusterNode(String nodeId, NodeTopologyType node) {
    // Each service entry expands to one ControllerRequestedService per instance, giving a flat
    // list across all services of the node.
    List<ControllerRequestedService> serviceList = node.getServices().entrySet().stream().
      map(e -> getServiceControllerRequestedServices(e.getKey(), e.getValue())).
      flatMap(List::stream).collect(Collectors.toList());

    return new ClusterNode.Builder()
      .withRole(node.getRole())
      .withHostName(nodeId)
      .withServices(serviceList)
      .build();
  }

  /**
   * Convert a Map of NodeTopologyDiffs into a Map of NodeTopologyTypes
   *
   * @param diffMap The Map of NodeTopologyDiffs to convert
   * @return A Map of NodeTopologyTypes created from the diffs in diffMap
   */
  public static Map<String, NodeTopologyType> convertDiffObjectToClientObject(final Map<String, NodeTopologyDiff> diffMap) {
    final Map<String, NodeTopologyType> result = Maps.newHashMap();
    diffMap.forEach((nodeId, node) -> result.put(nodeId, getNodeTypeFromNodeDiff(node)));
    return result;
  }

  /**
   * Convert a TopologyVersionType into a Map of NodeTopologyDiffs.
   *
   * @param versionedTopologyType The client object to convert. Must not be null.
   * @return A Map of NodeTopologyDiffs created from versionedTopologyType
   */
  public static Map<String, NodeTopologyDiff> convertClientObjectToDiff(TopologyVersionType versionedTopologyType) {
    // Fails fast with a NullPointerException before any nodes are read.
    versionedTopologyType = Preconditions.checkNotNull(versionedTopologyType);
    final Map<String, NodeTopologyDiff> nodeDiffs = Maps.newHashMap();

    // Iterate over each node of the versioned topology
    versionedTopologyType.getNodes().forEach((nodeId, nodeTopologyType) -> {
      // A null node value marks the node for removal, matching how the diff helper deletes nodes
      // given a null entry.
      if (nodeTopologyType == null) {
        nodeDiffs.put(nodeId, null);
      }
      else {
        final Map<String, Set<ControllerRequestedService>> nodeServicesByName = Maps.newHashMap();

        // Add each service and it's instances to this node
        nodeTopologyType.getServices().forEach((serviceName, serviceSummaryType) -> {
          // If there are no instances, then indicate that the service should be removed
          if (serviceSummaryType == null) {
            // A null service marks every instance of that service for removal on the node; an
            // empty summary produces an empty set, which the diff helper also treats as removal.
            nodeServicesByName.put(serviceName, null);
          }
          else {
            List<ControllerRequestedService> serviceControllerRequestedServices = TopologyObjectsFactory.getServiceControllerRequestedServices(
              serviceName, serviceSummaryType);
            nodeServicesByName.put(serviceName, Sets.newHashSet(serviceControllerRequestedServices));
          }
        });

        // Add this node to the list of node diffs
        final NodeTopologyDiff.Builder nodeTopologyDiffBuilder = new NodeTopologyDiff.Builder();
        // The role may be null here, which the diff helper reads as keep the current role.
        nodeTopologyDiffBuilder
          .withNodeId(nodeId)
          .withRole(nodeTopologyType.getRole())
          .withServices(nodeServicesByName);
        nodeDiffs.put(nodeId, nodeTopologyDiffBuilder.build());
      }
    });


    return nodeDiffs;
  }

  private static NodeTopologyType getNodeTypeFromNodeDiff(NodeTopologyDiff diff) {
    // A null diff stands for a removed node and stays null on the client side.
    if (diff == null) { return null; }
    NodeTopologyType node = new NodeTopologyType();
    node.setRole(diff.getRole());
    if (diff.getServices() != null) {
      for (Map.Entry<String, Set<ControllerRequestedService>> serviceEntry : diff.getServices().entrySet()) {
        // Mirrors the null-means-remove rule for services so a diff round-trips through the client
        // object.
        if (serviceEntry.getValue() == null) {
          node.addService(serviceEntry.getKey(), null);
        }
        else {
          ServiceSummaryType listOfServices = new ServiceSummaryType();
          serviceEntry.getValue()
            .forEach(service -> listOfServices.addInstance(
              new InstanceDataType()
                .setInstanceId(Integer.toString(service.getInstanceId()))
                .setBinaryVersion(service.getVersion())
                .setRequestedDeploymentState(getDeploymentState(service.getRequestedDeploymentState()))));
          node.addService(serviceEntry.getKey(), listOfServices);
        }
      }
    }
    return node;
  }

  private static List<ControllerRequestedService> getServiceControllerRequestedServices(final String serviceName,
                                                                                        ServiceSummaryType serviceSummaryType) {
    // Both the name and the summary must be non-null; callers handle a null summary before
    // calling.
    final String service = Preconditions.checkNotNull(serviceName);

    serviceSummaryType = Preconditions.checkNotNull(serviceSummaryType);
    final List<ControllerRequestedService> controllerRequestedServices = Lists.newArrayList();
    for (InstanceDataType instance : serviceSummaryType.getInstances()) {
      ControllerRequestedService.ControllerRequestedServiceState controllerState = TopologyObjectsFactory
        .getControllerRequestedState(instance.getRequestedDeploymentState());
      ControllerRequestedService controllerService = new ControllerRequestedService.Builder()
        .withInstanceId(Integer.parseInt(instance.getInstanceId()))
        .withName(service)
        .withRequestedDeploymentState(controllerState)
        .withVersion(instance.getBinaryVersion())
        .build();
      controllerRequestedServices.add(controllerService);
    }
    return controllerRequestedServices;
  }

  private static Map<String, ServiceSummaryType> getClusterNodeServices(ClusterNode clusterNode) {

    // Insertion order keeps services in the order the node lists them, with all instances of a
    // name collected under one summary.
    Map<String, ServiceSummaryType> services = new LinkedHashMap<>();

    for (ControllerRequestedService service : clusterNode.getServices()) {
      String identifier = service.getName();
      InstanceDataType instance = new InstanceDataType();
      ServiceStateType state = getDeploymentState(service.getRequestedDeploymentState());
      instance.setBinaryVersion(service.getVersion());
      instance.setInstanceId(Integer.toString(service.getInstanceId()));
      instance.setRequestedDeploymentState(state);
      services.computeIfAbsent(identifier, k -> new ServiceSummaryType()).
        addInstance(instance);
    }
    return services;
  }

  private static ServiceStateType getDeploymentState(ControllerRequestedService.ControllerRequestedServiceState state) {
    switch (state) {
      case NONE:
        return ServiceStateType.None;
      case ENABLED:
        return ServiceStateType.Enabled;
      case DISABLED:
        return ServiceStateType.Disabled;
      case DEPLOYED:
        return ServiceStateType.Deployed;
      default:
        // Reached only for a state not listed above, which is reported as bad stored data rather
        // than a client error.
        throw new RestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR,
          "Invalid data in ZooKeeper", "Unexpected service state read from ZooKeeper " + state.toString());
    }
  }

  public static ControllerRequestedService.ControllerRequestedServiceState getControllerRequestedState(
    ServiceStateType value) {
    // Relies on the client enum's lowercased text matching the controller's string form, e.g.
    // Enabled becomes "enabled"; a null value throws a NullPointerException.
    return ControllerRequestedService.ControllerRequestedServiceState.fromString(
      value.toString().toLowerCase());
  }

}
