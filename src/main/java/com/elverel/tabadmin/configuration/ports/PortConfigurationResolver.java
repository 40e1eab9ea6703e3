/*
 * Builds a configuration object holding port entries for every cluster node by reading all
 * registered service instance ports once and grouping them per node. getPortConfiguration walks
 * the nodes in sorted node-ID order and gives each one a worker index. processHost then writes one
 * long per registered port under a key built from that index, the service, the instance and the
 * port type. Along the way, cacheserver primary ports collect in a shared list that is written
 * once at the end. A gateway primary port found on any node is copied to nodes that run vizportal
 * or vizqlserver but have no gateway primary port of their own.
 */
package com.elverel.tabadmin.configuration.ports;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.PortConfigurationKeyBuilder;
import com.elverel.tabadmin.service.registry.IServicePortsRegistry;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ServiceInstancePorts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the ports section of the configuration from port data stored in the service ports
 * registry.
 */
public class PortConfigurationResolver {
  private static final Logger LOGGER = LoggerFactory.getLogger(PortConfigurationResolver.class);

  private final NodeInfoProvider m_nodeInfoProvider;
  private final IServicePortsRegistry m_registry;
  /**
   * The map is sorted by node ID, so its iteration order fixes the worker index each node gets.
   */
  private final Map<String, String> m_nodeIdsToAddresses;


  /**
   * @param registry          The instance of the service ports registry to read port data from.
   * @param nodeIdsToAddresses All the nodes in the cluster, mapping from node ID to address.
   * @param nodeInfoProvider  Info about the current node in the cluster.
   */
  public PortConfigurationResolver(IServicePortsRegistry registry,
      Map<String, String> nodeIdsToAddresses,
      NodeInfoProvider nodeInfoProvider) {
    m_nodeInfoProvider = Preconditions.checkNotNull(nodeInfoProvider,
        "nodeInfoProvider cannot be null");

    m_registry = Preconditions.checkNotNull(registry, "registry cannot be null");

    Preconditions.checkNotNull(nodeIdsToAddresses, "nodeIdsToAddresses cannot be null");
    // An empty map falls back to a single entry for this node at the local machine address, so a
    // standalone node still gets worker index 0. Otherwise the caller's map is copied, and later
    // changes to it have no effect here.
    m_nodeIdsToAddresses = nodeIdsToAddresses.isEmpty() ?
        ImmutableSortedMap.of(
            m_nodeInfoProvider.getUniqueNodeIdentifier(),
            new NetworkAddressProvider().getLocalMachineAddress()) :
        ImmutableSortedMap.copyOf(nodeIdsToAddresses);
  }

  /**
   * Generate the ports section of the configuration from the service ports registry.
   *
   * @return ConfigurationSettings holding the generated ports configuration.
   */
  public IConfigurationSettings getPortConfiguration() throws Exception {
    IConfigurationSettings outputSettings = ConfigurationSettingsImpl.newConfigurationSettings();
    LOGGER.debug("Generating ports configuration from service ports registry for {} nodes.",
        m_nodeIdsToAddresses.size());

    List<ServiceInstancePorts> allInstancePorts = m_registry.getServiceInstancePortsList(
        IServicePortsRegistry.ANY_NODE,
        IServicePortsRegistry.ANY_SERVICE,
        IServicePortsRegistry.ANY_INSTANCE);

    List<String> cacheServerHosts = new ArrayList<>();
    // This is looked up across all nodes before the loop. If several gateway primary ports exist,
    // findAny leaves unspecified which one is used.
    Optional<Integer> anyGatewayPort = getAnyGatewayPrimaryPort(allInstancePorts);
    // The index is the node's position in sorted order: nodes "a" and "b" get 0 and 1. A node with
    // no registered ports still uses up an index.
    long workerIndex = 0;
    for (Map.Entry<String, String> nodeEntry : m_nodeIdsToAddresses.entrySet()) {
      // The match ignores case, so registry node IDs that differ from the map keys only in case
      // still count as this node.
      List<ServiceInstancePorts> portsForHost = allInstancePorts.stream()
          .filter(
              instancePorts -> instancePorts.getNodeId().equalsIgnoreCase(nodeEntry.getKey()))
          .collect(Collectors.toList());
      processHost(portsForHost, nodeEntry.getKey(), nodeEntry.getValue(), workerIndex,
          outputSettings, cacheServerHosts, anyGatewayPort);
      workerIndex++;
    }
    addCacheServerHosts(outputSettings, cacheServerHosts);

    return outputSettings;
  }

  private void processHost(
      List<ServiceInstancePorts> portsForHost,
      String nodeId,
      String hostname,
      long workerIndex,
      IConfigurationSettings outputSettings,
      List<String> cacheServerHosts,
      Optional<Integer> gatewayPort) throws Exception {
    LOGGER.debug("Processing node {} at index {} with {} instance ports.",
        nodeId, workerIndex, portsForHost.size());

    boolean hasVizportalOrVizqlserverPort = false;
    boolean nodeHasGatewayPort = false;
    for (ServiceInstancePorts instancePorts : portsForHost) {
      for (PortDescriptor portDescriptor : instancePorts.getPorts()) {
        outputSettings.putLong(PortConfigurationKeyBuilder
            .getPortConfigKey(workerIndex, instancePorts.getServiceName(),
                instancePorts.getInstanceId(), portDescriptor.getType()), portDescriptor.getPort());

        // The flags are set inside the per-port loop, so an instance whose port list is empty
        // never marks the node as having vizportal, vizqlserver or gateway ports.
        if (isVizportalOrVizqlserverPort(instancePorts)) {
          hasVizportalOrVizqlserverPort = true;
        }
        if (isGatewayPrimaryPort(instancePorts, portDescriptor)) {
          nodeHasGatewayPort = true;
        }
      }
    }

    // Entries use the node's address (the map value), not its ID, giving address:port strings.
    addToCacheServerHosts(hostname, cacheServerHosts, portsForHost);
    addGatewayPortIfNeeded(outputSettings, workerIndex, gatewayPort, nodeHasGatewayPort,
        hasVizportalOrVizqlserverPort, nodeId);
  }

  private void addGatewayPortIfNeeded(
      IConfigurationSettings outputSettings,
      long workerIndex,
      Optional<Integer> gatewayPort,
      boolean nodeHasGatewayPort,
      boolean hasVizportalOrVizqlserverPort,
      String hostIdentifier) {
    // The copy happens only when all three conditions hold. For example, a node running
    // vizqlserver with no gateway, in a cluster where another node's gateway primary port is
    // registered, receives that port under gateway instance 0, type "primary".
    if (hasVizportalOrVizqlserverPort && !nodeHasGatewayPort && gatewayPort.isPresent()) {
      String key = PortConfigurationKeyBuilder.getPortConfigKey(
          workerIndex, ServiceConfiguration.GATEWAY.getServiceName(),
          0, "primary");

      LOGGER.debug("There is a vizportal and/or vizqlserver port but no gateway primary port on " +
          "node {}. Adding {} to ports config with value {}", hostIdentifier, key,
          gatewayPort.get());
      outputSettings.putLong(key, gatewayPort.get());
    }
  }

  private boolean isVizportalOrVizqlserverPort(ServiceInstancePorts serviceInstancePorts) {
    String serviceName = serviceInstancePorts.getServiceName();
    return serviceName.equals(ServiceConfiguration.VIZPORTAL.getServiceName())
        || serviceName.equals(ServiceConfiguration.VIZQLSERVER.getServiceName());
  }

  private boolean isGatewayPrimaryPort(
      ServiceInstancePorts serviceInstancePorts,
      PortDescriptor portDescriptor) {
    // Both the port type and the service name must match. A gateway port of another type, or a
    // "primary" port of another service, returns false.
    return portDescriptor.getType().equals("primary") &&
        serviceInstancePorts.getServiceName()
            .equals(ServiceConfiguration.GATEWAY.getServiceName());
  }

  /**
   * Returns empty when no gateway instance has a "primary" port anywhere in the cluster, which
   * turns off the gateway copy step for every node.
   */
  private Optional<Integer> getAnyGatewayPrimaryPort(List<ServiceInstancePorts> allInstancePorts) {
    return allInstancePorts.stream()
        .filter(instancePorts -> instancePorts.getServiceName()
            .equals(ServiceConfiguration.GATEWAY.getServiceName()))
        .flatMap(instancePorts -> instancePorts.getPorts().stream())
        .filter(portDescriptor -> portDescriptor.getType().equals("primary"))
        .map(PortDescriptor::getPort)
        .findAny();
  }

  private void addToCacheServerHosts(String hostIdentifier,
                                     List<String> cacheServerHosts,
                                     List<ServiceInstancePorts> portsForHost) {
    // Each cacheserver primary port adds its own entry, so a node with two cacheserver instances
    // contributes two address:port values.
    portsForHost.stream()
        .filter(ports -> ports.getServiceName().equals(ServiceConfiguration.CACHESERVER.getServiceName()))
        .flatMap(ports -> ports.getPorts().stream())
        .filter(port -> port.getType().equals("primary"))
        .forEach(port -> cacheServerHosts.add(String.format("%s:%d",
            hostIdentifier, port.getPort())));
  }

  private void addCacheServerHosts(IConfigurationSettings outputSettings,
                                   List<String> cacheServerHosts) {
    // With no cacheserver primary ports, the hosts key is left absent rather than set to an empty
    // string.
    if (!cacheServerHosts.isEmpty()) {
      // Cache server wants a comma separated list of host:port values for the hosts key.
      outputSettings.putString("cacheserver.hosts", String.join(",",
          cacheServerHosts));
    }
  }
}
