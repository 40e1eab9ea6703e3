/*
 * Builds a comma-separated list of address:port entries at which a given service can be reached
 * across the cluster, using node, cluster-status, cluster-port and configuration data fetched
 * through ServerApi. getAddressesToService first maps node ids to addresses, then finds which
 * instances of the service each node runs, then turns those instances into ports, and finally
 * pairs each port with its node's address. When a manifest path is given, instances on non-local
 * nodes are kept only if enabled, and the manifest identifies the local node. PGSQL ports come
 * from configuration, and other services use a fixed port type per service.
 */
package com.elverel.tabadmin.preflightchecks;

import com.google.common.collect.ImmutableMap;
import com.elverel.service.EnvironmentManifest;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.Services;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.webapp.viewmodels.ClusterPortsType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.CurrentDeploymentStateType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceProcessStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.NodePortsType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreflightCheckPortBuilder {
    private final ServerApi m_serverApi;
    private static final Logger S_LOGGER = LoggerFactory.getLogger(PreflightCheckPortBuilder.class);

    private final Optional<Path> m_manifestPath;

    public PreflightCheckPortBuilder(ServerApi serverApi, Optional<Path> manifestPath) {
        this.m_serverApi = serverApi;
        this.m_manifestPath = manifestPath;
    }

    /**
     * Each call fetches fresh data from ServerApi, with one node-info request per node. Example:
     * node n1 at hostA with ports {8850, 8851} and node n2 at hostB with {8850} gives
     * hostA:8850,hostA:8851,hostB:8850 in some order, since HashMap and HashSet order is
     * unspecified. Returns an empty string when no node has a port.
     */
    public String getAddressesToService(ServiceConfiguration service) {
        String serviceName = service.getServiceName();
        Map<String, String> nodeIdToCanonicalAddressMap =
                getMapOfNodeIdToCanonicalAddress(m_serverApi);

        ClusterStatusType status = m_serverApi.getClusterStatus();
        Map<String, Set<Integer>> nodeIdToInstancesOfService = getInstancesOfServiceByNode(serviceName, status);

        Map<String, Set<Integer>> nodeIdToPortsOfService =
                getPortsForServiceByNode(service, m_serverApi, serviceName, nodeIdToInstancesOfService);

        StringJoiner joiner = new StringJoiner(",");
        for (Map.Entry<String, Set<Integer>> entry : nodeIdToPortsOfService.entrySet()) {
            String nodeId = entry.getKey();
            Set<Integer> portValues = entry.getValue();

            String canonicalAddress = nodeIdToCanonicalAddressMap.get(nodeId);
            for (Integer port : portValues) {
                joiner.add(canonicalAddress + ":" + port);
            }
        }

        return joiner.toString();
    }

    /**
     * Requests each node's info separately and keeps its address keyed by node id.
     */
    private Map<String, String> getMapOfNodeIdToCanonicalAddress(ServerApi serverApi) {
        Map<String, String> nodeIdToCanonicalAddress = new HashMap<>();
        for (String nodeId : serverApi.getNodes().getNodes()) {
            NodeInfoType nodeInfo = serverApi.getNodeInfo(nodeId);
            nodeIdToCanonicalAddress.put(nodeId, nodeInfo.getAddress());
        }
        return nodeIdToCanonicalAddress;
    }

    /**
     * Only nodes that list the service, matched by name without regard to case, get an entry, and
     * that entry is an empty set if every instance is filtered out. Instance ids are parsed as
     * integers, so a non-numeric id throws NumberFormatException.
     */
    private Map<String, Set<Integer>> getInstancesOfServiceByNode(String serviceName, ClusterStatusType status) {
        Map<String, Set<Integer>> nodeIdToInstancesOfService = new HashMap<>();
        for (NodeStatusType nodeStatus : status.getNodes()) {
            String nodeId = nodeStatus.getNodeId();

            // If this node isn't running the service, don't bother checking
            if (nodeStatus.getServices().stream()
                    .anyMatch(serviceStatus -> serviceStatus.getServiceName().equalsIgnoreCase(serviceName)) == false) {
                continue;
            }

            nodeIdToInstancesOfService.put(nodeId, nodeStatus.getServices().stream()
                    .filter(serviceStatus -> serviceStatus.getServiceName().equalsIgnoreCase(serviceName))
                    .flatMap(serviceStatus -> serviceStatus.getInstances().stream())
                    .filter(instanceStatus -> {
                        // Without a manifest, or on the local node, every instance is kept
                        if (m_manifestPath.isPresent() == false || isNodeIdLocal(nodeId)) {
                            return true;
                        }

                        // A null deployment state counts as enabled.
                        boolean isEnabled =
                                instanceStatus.getCurrentDeploymentState() == CurrentDeploymentStateType.Enabled ||
                                instanceStatus.getCurrentDeploymentState() == null;

                        // Instance isn't enabled or instance is running - not suspicious - we have a pass
                        if (isEnabled == false || InstanceProcessStatusType.getRunningStatuses().contains(instanceStatus.getProcessStatus())) {
                            // Returning isEnabled here excludes disabled instances whatever their
                            // process status.
                            return isEnabled;
                        }

                        // If instance is enabled and is not running - that smells wrong.
                        S_LOGGER.warn("Service {} on node {} should be started but is not running properly.",
                                serviceName + ":" + instanceStatus.getInstanceId(),
                                nodeId);

                        // An enabled instance that is not running is still kept, so its port stays
                        // in the result.
                        return isEnabled;
                    })
                    .map(InstanceStatusType::getInstanceId)
                    .map(Integer::parseInt)
                    .collect(Collectors.toSet()));
        }
        return nodeIdToInstancesOfService;
    }

    private Map<String, Set<Integer>> getPortsForServiceByNode(ServiceConfiguration service, ServerApi serverApi,
            String serviceName, Map<String, Set<Integer>> nodeIdToInstancesOfService) {
        Map<String, Set<Integer>> nodeIdToPortsOfService;

        // The PGSQL port is taken from the requested configuration instead of the cluster ports.
        if (ServiceConfiguration.PGSQL == service) {
            Map<String, Object> config = serverApi.getRequestedConfiguration().getConfigKeys();
            nodeIdToPortsOfService = getPgsqlPorts(nodeIdToInstancesOfService, config);
        } else {
            ClusterPortsType clusterPorts = serverApi.getClusterPorts();
            // Keeps only nodes found in the instance map, and each node's set holds the ports of
            // its kept instances whose port type matches the one given for the service in
            // PORT_TYPE_FOR_SERVICE. A service absent from that map looks up null, which matches
            // no port type, so its nodes get empty sets. Collectors.toMap throws
            // IllegalStateException if a node id appears twice.
            nodeIdToPortsOfService = clusterPorts.getNodes().stream()
                    .filter(nodePortsType -> nodeIdToInstancesOfService.containsKey(nodePortsType.getNodeId()))
                    .collect(Collectors.toMap(NodePortsType::getNodeId,
                            nodePortsType -> nodePortsType.getServices().stream()
                                    .filter(servicePorts -> servicePorts.getServiceName().equalsIgnoreCase(serviceName))
                                    .flatMap(servicePorts -> servicePorts.getInstances().stream())
                                    .filter(instancePort -> nodeIdToInstancesOfService.get(nodePortsType.getNodeId()).contains(instancePort.getInstanceId()))
                                    .flatMap(instancePort -> instancePort.getPorts().stream())
                                    .filter(portTypes -> portTypes.getPortType().equalsIgnoreCase(PORT_TYPE_FOR_SERVICE.get(service)))
                                    .map(PortType::getPort)
                                    .collect(Collectors.toSet())));
        }

        return nodeIdToPortsOfService;
    }

    private Map<String, Set<Integer>> getPgsqlPorts(Map<String, Set<Integer>> serviceInstances,
            Map<String, Object> config) {
        // The value under pgsql.port must be an Integer or null; any other type throws
        // ClassCastException.
        Integer pgsqlPort = (Integer) config.get("pgsql.port");
        Map<String, Set<Integer>> nodeIdToPortsOfService = new HashMap<>();
        // Every node with at least one kept instance gets the same single port, and nodes with an
        // empty set are left out. Example: {n1=[0], n2=[]} with pgsql.port 8060 gives {n1=[8060]}.
        serviceInstances.forEach((nodeId, instance) -> {
            if (instance.isEmpty() == false) {
                nodeIdToPortsOfService.computeIfAbsent(nodeId, k -> new HashSet<>())
                        .add(pgsqlPort);
            }
        });

        return nodeIdToPortsOfService;
    }

    private boolean isNodeIdLocal(String nodeId) {
        // Loads the manifest from disk on each call and compares its node id without regard to
        // case; it is only reached when a manifest path is present.
        Path manifestFilePath = Services.getEnvironmentManifestPath(m_manifestPath.get());
        EnvironmentManifest manifest = EnvironmentManifest.loadJson(manifestFilePath);
        return manifest.getNodeId().equalsIgnoreCase(nodeId);
    }

    /**
     * Port type used for each service in the cluster-ports lookup; the map is immutable.
     */
    private static final Map<ServiceConfiguration, String> PORT_TYPE_FOR_SERVICE =
            ImmutableMap.of(ServiceConfiguration.TABADMINCONTROLLER, "primary",
                    ServiceConfiguration.TABADMINAGENT, "filetransfer",
                    ServiceConfiguration.GATEWAY, "primary");

}
