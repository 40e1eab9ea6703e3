package com.elverel.tabadmin.configuration.ports;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.sun.jna.Platform;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.registry.IServicePortsRegistry;
import com.elverel.tabadmin.service.registry.PortAlreadyUsedException;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ServiceInstancePorts;
import com.elverel.utils.Pair;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for selecting ports used by services.
 */
public class PortSelectionHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(PortSelectionHelper.class);

  private final NodeInfoProvider m_nodeInfoProvider;
  private final IServicePortsRegistry m_servicePortsRegistry;
  private final ServiceEnvironment m_serviceEnvironment;
  private final IConfigurationSettings m_configSettings;
  private final IConfigurationSettings m_userSettings;
  private final boolean m_portRemappingEnabled;
  private final int m_minPortRange;
  private final int m_maxPortRange;
  private final Set<Integer> m_unavailablePorts;

  private static final Map<String, String> CONSISTENT_SERVICE_TO_PORT_TYPE = ImmutableMap.of(
      ServiceConfiguration.ELASTICSERVER.getServiceName(), "transport",
      ServiceConfiguration.GATEWAY.getServiceName(), "primary",
      ServiceConfiguration.TABADMINCONTROLLER.getServiceName(), "primary");

  private final Random m_random = new Random();

  /**
   * Create a PortSelection to select ports for services.
   * @param environment service environment containing the identity of the current service
   * @param configSettings the service's configSettings
   * @param userSettings the user specified settings
   * @param servicePortsRegistry reference to the service port registry
   * @param nodeInfoProvider information about this node
   */
  public PortSelectionHelper(ServiceEnvironment environment, IConfigurationSettings configSettings,
                             IConfigurationSettings userSettings,
                             IServicePortsRegistry servicePortsRegistry,
                             NodeInfoProvider nodeInfoProvider) {

    m_serviceEnvironment = Preconditions.checkNotNull(environment,
            "service environment must not be null");

    m_configSettings = Preconditions.checkNotNull(configSettings,
            "configuration settings must not be null");

    m_userSettings = Preconditions.checkNotNull(userSettings,
        "user settings must not be null");

    m_servicePortsRegistry = Preconditions.checkNotNull(servicePortsRegistry,
        "registry must not be null");

    m_nodeInfoProvider = Preconditions.checkNotNull(nodeInfoProvider, "Node info must not be null");
    m_unavailablePorts = new HashSet<>();

    m_portRemappingEnabled = m_configSettings.getBoolean("service.port_remapping.enabled");
    m_minPortRange = m_configSettings.getInteger("ports.range.min");
    m_maxPortRange = m_configSettings.getInteger("ports.range.max");
    // An equal or inverted range is rejected here. Later, getStartingPort and the wrap-around in
    // selectAvailablePortInRange both rely on min being below max.
    if (m_minPortRange >= m_maxPortRange) {
      throw new IllegalArgumentException(String.format(
          "The configuration value %s must be less than the configuration value %s.",
          "ports.range.min", "ports.range.max"));
    }
  }

  /**
   * Return the port we have already assigned to the service.
   * @return the port we have already assigned to the service
   */
  public Optional<Integer> getRegisteredPort(String portType) {
    // The node ID is lowercased before matching, so registry node IDs are expected to be lowercase
    // for an exact equality match.
    return getRegisteredPort(portType,
        Predicate.isEqual(m_nodeInfoProvider
            .getUniqueNodeIdentifier().toLowerCase()),
        Predicate.isEqual(m_serviceEnvironment.getInstanceId()));
  }

  /**
   * Return the registered port on any node.
   *
   * @return Optional of the port. If we've already registered a port, the
   * optional will be
   * present, otherwise the optional will be empty
   */
  public Optional<Integer> getRegisteredPortOnAnyNode(String portType) {
    return getRegisteredPort(portType, node -> true,
            instance -> true);
  }


  private Optional<Integer> getRegisteredPort(
      String portType,
      Predicate<String> hostFilter,
      Predicate<Integer> instanceIdFilter) {

    Optional<Pair<Integer, String>> portAndNode = getPortAndNode(portType, hostFilter,
            instanceIdFilter);
    Optional<Integer> registeredPort = portAndNode.isPresent()
        ? Optional.of(portAndNode.get().first)
        : Optional.empty();

    if (registeredPort.isPresent()) {
      LOGGER.info("Service {}:{} is already registered to use port {} on node: {}.",
          m_serviceEnvironment.getInstanceName(), portType, registeredPort.get(),
          portAndNode.get().second);
    } else {
      LOGGER.info("No registered port found for service {}:{}",
          m_serviceEnvironment.getInstanceName(), portType);
    }

    return registeredPort;
  }

  /**
   * Only the first port of the requested type is returned, in registry list order. Any later
   * matches are ignored.
   */
  private Optional<Pair<Integer, String>> getPortAndNode(String portType,
                                                         Predicate<String> hostFilter,
                                                         Predicate<Integer> instanceIdFilter) {
    List<ServiceInstancePorts> serviceInstancePortsList =
        m_servicePortsRegistry.getServiceInstancePortsList(
            hostFilter,
            Predicate.isEqual(m_serviceEnvironment.getBaseName()),
            instanceIdFilter);

    for (ServiceInstancePorts serviceInstancePort : serviceInstancePortsList) {
      for (PortDescriptor port : serviceInstancePort.getPorts()) {
        if (portType.equals(port.getType())) {
          return Optional.of(new Pair<>(port.getPort(), serviceInstancePort.getNodeId()));
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Retrieves the user specified port override using the given config key.
   * @param configKey the key that should be used to find the user specified port
   * @return the user specified port for the given key. If no port is specified returns Optional.empty().
   */
  public Optional<Integer> getUserSpecifiedPort(String configKey) {
    try {
      Optional<Integer> result = Optional.ofNullable(m_userSettings.getInteger(configKey));
      // A missing value is turned into the same path as a value that can't be parsed, so both log
      // the same message and return empty.
      if (!result.isPresent()) { throw new NumberFormatException("user specified port is null"); }
      LOGGER.info("User specified default port {} found using key {}", result.get(), configKey);
      return result;
    } catch (NumberFormatException e) {
      LOGGER.info("No user specified default port found using key {}", configKey);
      return Optional.empty();
    }
  }

  /**
   * Prefixes the key with the current worker and then calls getUserSpecifiedPort
   */
  public Optional<Integer> getUserSpecifiedPortWithLocalWorkerPrefix(String configKey) {
    // The user key becomes "worker<id>.<key>". For example, worker_id 2 and key "gateway.port"
    // gives "worker2.gateway.port".
    Long workerId = m_configSettings.getLong("worker_id");
    String localWorkerN = String.format("worker%d", workerId);
    String extendedConfigKey = String.format("%s.%s", localWorkerN, configKey);
    return getUserSpecifiedPort(extendedConfigKey);
  }

  /**
   * Given the default ports, this method returns a list of default ports to be used for the setting.
   * @param specified The default ports.
   * @param overrideKey The configuration key that may override the default ports with a list of ports.
   * @return list of default ports to be used.
   */
  public List<Integer> getDefaultPorts(List<Integer> specified, Optional<String> overrideKey) {
    // Both a null Optional and an empty key skip the config lookup. A non-empty override takes
    // precedence over the specified list: "80, 8080" gives [80, 8080]. A malformed entry throws
    // NumberFormatException.
    String temp = overrideKey == null ? null : overrideKey.orElse(null);
    String overrideValue = Strings.isNullOrEmpty(temp) ? null : m_configSettings.getString(temp);
    if (!Strings.isNullOrEmpty(overrideValue)) {
      return Arrays.stream(overrideValue.split(",")).map(String::trim).map(Integer::parseInt).collect(Collectors.toList());
    } else if (specified != null) {
      return specified;
    }
    return Collections.emptyList();
  }

  /**
   * Register a port for a service.
   * @param portType the type of port to assign
   * @param port the port to assign
   * @return true if the port was available and registered, false if not
   */
  public boolean registerPort(String portType, int port) {
    return registerPort(portType, port, false);
  }

  /**
   * Register a port for a service.
   * @param portType the type of port to assign
   * @param port the port to assign
   * @param forceReuse true if the port should be registered if it is already being used. It can
   * still fail if the port is already registered to a different service.
   * @return true if the port was available and registered, false if not
   */
  public boolean registerPort(String portType, int port, boolean forceReuse) {
    // With forceReuse set, a port that fails the local socket check is still registered. The
    // registry can still refuse it with PortAlreadyUsedException.
    if (!isPortAvailable(port)) {
      if (forceReuse) {
        LOGGER.warn("Port {} not available, but force reuse flag is set.", port);
      } else {
        LOGGER.debug("Port {} is not available.", port);
        return false;
      }
    }

    try {
      PortDescriptor portDescriptor = new PortDescriptor(portType, port);
      m_servicePortsRegistry
              .register(m_serviceEnvironment.getIdentity().getInstance(), portDescriptor);
      LOGGER.info("Registered port {} for {}:{}.", port, m_serviceEnvironment.getInstanceName(),
              portType);
      return true;
    } catch (PortAlreadyUsedException ex) {
      LOGGER.debug("Port {} is already in use by another service in the port registry.", port);
      return false;
    }
  }

  /**
   * Selects a random available port in the configured port range, registers it, and returns it.
   * @param portType The type of port to assign
   * @return The port, or empty if no port in the configured range is available
   */
  public Optional<Integer> selectAvailablePortInRange(String portType) {
    LOGGER.info("Selecting available port in range {}-{}", m_minPortRange, m_maxPortRange);
    // The excluded ports build up across calls on this instance and are never cleared. So a port
    // that was chosen, or found in use, stays skipped for later selections.
    m_unavailablePorts.addAll(getUsedPorts());
    // Starting at a random port and wrapping from max back to min visits every port in the range
    // exactly once. For example, with range 8000-8009 and a start of 8007, the order is 8007..8009
    // and then 8000..8006.
    int startingPort = getStartingPort();
    int port = startingPort;
    do {
      if (!m_unavailablePorts.contains(port) && registerPort(portType, port)) {
        m_unavailablePorts.add(port);
        return Optional.of(port);
      }
      port++;
      if (port > m_maxPortRange) {
        port = m_minPortRange;
      }
    } while (port != startingPort);
    return Optional.empty();
  }

  protected int getStartingPort() {
    // The bound is inclusive of max. With min 8000 and max 8009, nextInt(10) gives 0..9, so the
    // result is 8000..8009.
    return m_minPortRange + m_random.nextInt(m_maxPortRange - m_minPortRange + 1);
  }

  protected Set<Integer> getUsedPorts() {
    // Get all ports registered for this node.
    List<ServiceInstancePorts> serviceInstancePortsList =
        m_servicePortsRegistry.getServiceInstancePortsList(
            Predicate.isEqual(m_nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase()),
            IServicePortsRegistry.ANY_SERVICE,
            IServicePortsRegistry.ANY_INSTANCE);

    // Add all used ports.
    Set<Integer> usedPorts = serviceInstancePortsList
        .stream()
        .map(ServiceInstancePorts::getPorts)
        .flatMap(Collection::stream)
        .map(PortDescriptor::getPort)
        .collect(Collectors.toSet());

    LOGGER.info("The following ports are already in use on this host: {}", usedPorts
        .stream()
        .map(Object::toString)
        .collect(Collectors.joining(", ")));

    // Ports used by the consistent services anywhere in the cluster are excluded here, not just
    // the ones on this node.
    List<Integer> consistentPorts = getConsistentPorts();
    if (!consistentPorts.isEmpty()) {
      usedPorts.addAll(consistentPorts);
      LOGGER.info("The following ports are consistent so we won't select them {}",
        consistentPorts
            .stream()
            .map(Object::toString)
            .collect(Collectors.joining(", ")));
    }

    List<Integer> blockedPorts = getBlockedPorts();
    usedPorts.addAll(blockedPorts);
    LOGGER.info("The following ports are commonly used by third party software so we won't select "
            + "them: {}", blockedPorts
            .stream()
            .map(Object::toString)
            .collect(Collectors.joining(", ")));

    // Add all ports from the user and configuration settings.
    Set<Integer> usedPortsInConfig = getUsedPortsFromConfig(m_userSettings);
    usedPortsInConfig.addAll(getUsedPortsFromConfig(m_configSettings));
    LOGGER.info("The following ports are defined in the config so we won't select them: {}",
        usedPortsInConfig
            .stream()
            .map(Object::toString)
            .collect(Collectors.joining(", ")));

    // Add ports that are default ports for services.
    Collection<Integer> internalDefaultPorts = DefaultPorts.getDefaultPortsForAllServices();
    LOGGER.info("The following ports are internal default ports so we won't select them: {}",
        internalDefaultPorts
            .stream()
            .map(Object::toString)
            .collect(Collectors.joining(", ")));

    // Combine the set of all ports
    usedPorts.addAll(usedPortsInConfig);
    usedPorts.addAll(internalDefaultPorts);
    return usedPorts;
  }

  private List<Integer> getBlockedPorts() {
    // The "ports.blocklist" setting must be a comma-separated list of integers. An entry that is
    // empty or not a number throws NumberFormatException.
    return Stream.of(m_configSettings.getString("ports.blocklist").split(","))
        .map(port -> Integer.parseInt(port.trim()))
        .collect(Collectors.toList());
  }

  @VisibleForTesting
  List<Integer> getConsistentPorts() {
    // Prevents assigning the same port to multiple services that require a consistent port (such as tabadmincontroller or elasticserver).
    return CONSISTENT_SERVICE_TO_PORT_TYPE.entrySet().stream()
        .map(entry -> getConsistentPortForPortType(entry.getKey(), entry.getValue()))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }

  /**
   * For each service, only the first matching port of the given type across all nodes is taken.
   */
  private Optional<Integer> getConsistentPortForPortType(String serviceName, String portType) {
    List<ServiceInstancePorts> serviceInstancePortsList =
        m_servicePortsRegistry.getServiceInstancePortsList(
            IServicePortsRegistry.ANY_NODE,
            Predicate.isEqual(serviceName),
            IServicePortsRegistry.ANY_INSTANCE);

    for (ServiceInstancePorts serviceInstancePort : serviceInstancePortsList) {
      for (PortDescriptor port : serviceInstancePort.getPorts()) {
        if (portType.equals(port.getType())) {
          return Optional.of(port.getPort());
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Only keys ending in ".port" are considered, and each value must parse as an integer, otherwise
   * Integer.valueOf throws.
   */
  private Set<Integer> getUsedPortsFromConfig(IConfigurationSettings config) {
    return config
        .entrySet()
        .stream()
        .filter(
            entry -> (entry.getValue() != null)
                && entry.getKey().endsWith(".port"))
        .map(entry -> Integer.valueOf(entry.getValue().toString())).collect(Collectors.toSet());
  }

  public boolean isPortRemappingEnabled() {
    return m_portRemappingEnabled;
  }

  public ServiceEnvironment getServiceEnvironment() {
    return m_serviceEnvironment;
  }

  /**
   * Checks if the port is available for use.
   * @param port The port number.
   * @return true if the port is free to use
   */
  public static boolean isPortAvailable(int port) {
    LOGGER.debug("Checking if port {} is available.", port);

    ServerSocket serverSocket = null;
    DatagramSocket datagramSocket = null;

    // Try to initialize the test objects.
    // If any of them fail, then it indicates that the port is not available.
    boolean ableToOpenPort = !Platform.isLinux() || port >= 1024;
    if (ableToOpenPort) {
      try {
        // The port must be bindable for both TCP and UDP to count as available. Both sockets are
        // closed in finally, whether or not the bind succeeded.
        serverSocket = new ServerSocket(port);
        datagramSocket = new DatagramSocket(port);
      } catch (IOException ex) {
        LOGGER.debug(
            "Exception caught while trying to open socket on port {}. " +
                "Treating port as unavailable. Message: {}", port, ex.getMessage());
        return false;
      } finally {
        IOUtils.closeQuietly(serverSocket);
        IOUtils.closeQuietly(datagramSocket);
      }
      LOGGER.debug("Able to open sockets on port {}.", port);
    } else {
      LOGGER.debug("Not opening sockets to test port availability because we're on Linux and "
          + "port is < 1024.");
    }

    // Check whether our instance can connect to the port.
    // If it can, treat the port as unavailable.
    try {
      // A successful connect means something is already listening on the port, so a refused
      // connection is the result that counts as available.
      Socket socket = new Socket(InetAddress.getLocalHost(), port);
      IOUtils.closeQuietly(socket);
      LOGGER.debug("Able to connect to port {}. Treating port as unavailable.", port);
      return false;
    } catch (IOException ex) {
      LOGGER.debug("Could not connect to port {}. Treating port as available.", port);
    }
    // All tests passed, the port is available.
    return true;
  }
}
