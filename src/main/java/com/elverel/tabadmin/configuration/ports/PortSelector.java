/*
 * Picks the port one service instance should use for one port type and records the choice through
 * a PortSelectionHelper. selectPort checks sources in a fixed order. A user-configured port comes
 * first, with the key carrying the local worker prefix tried before the plain key. Next comes the
 * port already registered for this instance, then for consistent types a port held on another
 * node, then the default ports in list order, and last a free port in the range when remapping is
 * enabled. When no step can yield a port, UnableToFindAvailablePortException is thrown. The
 * instance holds only fixed settings from Builder, so one selector can be used for repeated
 * selections.
 */
package com.elverel.tabadmin.configuration.ports;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.PortConfigurationKeyBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PortSelector represents the configuration for the
 * given port. A port selector can then select a port
 * based on the provided configuration.
 *
 */
public final class PortSelector {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortSelector.class);

    private final String m_portType;
    /**
     * When false, a registered port that is taken or differs from the user port causes an
     * exception instead of a new port being chosen.
     */
    private final boolean m_isRemappable;
    /**
     * Consistent port types must keep the same port across nodes, so a port already registered on
     * another node is reused and a taken registered port is never remapped.
     */
    private final boolean m_isConsistent;
    /**
     * Lets a registered or user-specified port be returned or registered even when it is already
     * in use.
     */
    private final boolean m_forcePortReuse;
    /**
     * Passed to the helper together with m_defaultPorts so that the helper can substitute the
     * default list.
     */
    private final Optional<String> m_defaultPortsOverrideKey;
    private final List<Integer> m_defaultPorts;

    private PortSelector(String portType,
                         boolean isRemappable,
                         boolean isConsistent,
                         boolean forcePortReuse,
                         List<Integer> defaultPorts,
                         Optional<String> defaultPortsOverrideKey) {
        m_portType = portType;
        m_isRemappable = isRemappable;
        m_isConsistent = isConsistent;
        m_forcePortReuse = forcePortReuse;
        // The builder's list is copied, so later changes to it do not affect this selector;
        // Guava's copyOf rejects null elements with NullPointerException.
        m_defaultPorts = ImmutableList.copyOf(defaultPorts);
        m_defaultPortsOverrideKey = defaultPortsOverrideKey;
    }

    public String getPortType() {
        return m_portType;
    }

    /**
     * Selects a port based on this configuration using the provided PortSelectionHelper.
     * @return a port based on this port selector's configuration.
     */
    public int selectPort(PortSelectionHelper portHelper) {
        ServiceEnvironment serviceEnvironment = portHelper.getServiceEnvironment();
        LOGGER.info("Selecting port {}:{}", serviceEnvironment.getInstanceName(), m_portType);
        Optional<Integer> registeredPort;
        Optional<Integer> portOnOtherNode;

        // An empty node id builds the key for this instance's base name, instance id and port
        // type, without any node id.
        String configKey = getConfigKey(Optional.empty(), serviceEnvironment);
        Optional<Integer> userPort = portHelper.getUserSpecifiedPortWithLocalWorkerPrefix(configKey);
        if (!userPort.isPresent()) {
            userPort = portHelper.getUserSpecifiedPort(configKey);
        }
        // Both registrations are read before any branch, because the user-port path and the later
        // steps both compare against them.
        registeredPort = portHelper.getRegisteredPort(m_portType);
        portOnOtherNode = portHelper.getRegisteredPortOnAnyNode(m_portType);

        // A user-specified port overrides every other source; the outcome is decided entirely in
        // registerUserPort.
        if (userPort.isPresent()) {
            return registerUserPort(portHelper, serviceEnvironment, userPort.get(), registeredPort, portOnOtherNode);
        }

        if (registeredPort.isPresent()) {
            if (PortSelectionHelper.isPortAvailable(registeredPort.get())) {
                LOGGER.info("Port {} is already registered and is available.", registeredPort.get());
                return registeredPort.get();
            } else if (m_forcePortReuse) {
                LOGGER.info("Port {} is taken, but force reuse flag is set.", registeredPort.get());
                return registeredPort.get();
            } else if (!m_isRemappable || !portHelper.isPortRemappingEnabled() || m_isConsistent) {
                final String msg = String.format("Port %s was already registered for port type %s:%s but isn't available. Unable to remap port",
                    registeredPort.get(), serviceEnvironment.getInstanceName(), m_portType);
                throw new UnableToFindAvailablePortException(msg);
            }
            // Otherwise, drop down below.
        }
        // A consistent type reaches this point only with no registered port, because every
        // registered-port case above either returns or throws for consistent types.
        if (m_isConsistent && portOnOtherNode.isPresent()) {
            if (portHelper.registerPort(m_portType, portOnOtherNode.get())) {
                return portOnOtherNode.get();
            } else {
                final String msg = String.format("Wasn't able to register port %s for consistent port type %s:%s",
                    portOnOtherNode.get(), serviceEnvironment.getInstanceName(), m_portType);
                throw new UnableToFindAvailablePortException(msg);
            }
        }

        // The returned list is either the configured defaults or a replacement derived from the
        // override key, as decided by the helper.
        List<Integer> defaultPorts = portHelper.getDefaultPorts(m_defaultPorts, m_defaultPortsOverrideKey);
        if (!defaultPorts.isEmpty()) {
            LOGGER.info("Trying to register default ports {}", defaultPorts.toString());
        }
        // The first default port that registers wins; with [8080, 8081], if 8080 cannot be
        // registered, 8081 is tried next.
        for (int defaultPort : defaultPorts) {
            if (portHelper.registerPort(m_portType, defaultPort)) {
                return defaultPort;
            }
        }

        // Scanning the range counts as remapping, so it is refused here with a message naming the
        // setting that enables it.
        if (!portHelper.isPortRemappingEnabled()) {
            final String msg = String.format("Port remapping is disabled but there are no user "
                            + "specified or default ports available for %s:%s using configuration "
                            + "key %s. To enable port remapping, please set %s to true.",
                    serviceEnvironment.getInstanceName(),
                    m_portType,
                    configKey,
                    "service.port_remapping.enabled");
            LOGGER.error(msg);
            throw new UnableToFindAvailablePortException(msg);
        }

        // no available default ports, just go select one in the range
        Optional<Integer> selectedPort = portHelper.selectAvailablePortInRange(m_portType);
        // An empty result means the helper found no free port in the range for this type.
        if (!selectedPort.isPresent()) {
            final String msg = String.format("No available port found for %s:%s", serviceEnvironment, m_portType);
            LOGGER.error(msg);
            throw new UnableToFindAvailablePortException(msg);
        }
        return selectedPort.get();
    }

    /**
     * Resolves a user-specified port against this instance's existing registration and, for
     * consistent types, against other nodes before registering it.
     */
    private int registerUserPort(PortSelectionHelper portHelper,
                                 ServiceEnvironment serviceEnvironment,
                                 Integer userPort,
                                 Optional<Integer> registeredPort,
                                 Optional<Integer> portOnOtherNode) {
        LOGGER.info("User has specified {} for the {} port for service {}.",
                userPort,
                m_portType,
                serviceEnvironment.getInstanceName());
        // Matching an existing registration is accepted without registering again and without
        // checking availability.
        if (registeredPort.isPresent() && registeredPort.get().equals(userPort)) {
            LOGGER.info("The {} port for service {} has already been succesffully registered on "
                            + "the user specified port {}.",
                    m_portType,
                    serviceEnvironment.getInstanceName(),
                    userPort);
            return registeredPort.get();
        }
        // A registration on a different port can only be replaced by the user port when the type
        // is remappable and remapping is enabled.
        if (registeredPort.isPresent() && (!m_isRemappable || !portHelper.isPortRemappingEnabled())) {
            final String msg = String.format("The %s port for service %s was already registered on port "
                    + "%s and cannot be remapped.",
                    m_portType,
                    serviceEnvironment.getInstanceName(),
                    registeredPort.get());
            throw new UnableToFindAvailablePortException(msg);
        }
        // For consistent types the user port must match the port already registered elsewhere; for
        // example, 8000 on another node with user port 8001 fails.
        if (portOnOtherNode.isPresent() && !portOnOtherNode.get().equals(userPort) && m_isConsistent) {
            final String msg = String.format("The %s port for service %s was already registered on port "
                    + "%s on a different node and must" + "be consistent.",
                    m_portType,
                    serviceEnvironment.getInstanceName(),
                    portOnOtherNode.get());
            throw new UnableToFindAvailablePortException(msg);
        }
        // The force-reuse flag is passed along, so a port already in use can still be registered
        // when it is set.
        if (portHelper.registerPort(m_portType, userPort, m_forcePortReuse)) {
            return userPort;
        }
        final String msg = String.format("Wasn't able to register user specified default port %d for port type %s:%s. "
                        + "Unable to select port.",
                userPort,
                serviceEnvironment.getInstanceName(),
                m_portType);
        throw new UnableToFindAvailablePortException(msg);
    }

    private String getConfigKey(Optional<String> nodeId, ServiceEnvironment serviceEnvironment) {
        return PortConfigurationKeyBuilder.getPortConfigKey(nodeId,
                serviceEnvironment.getBaseName(),
                serviceEnvironment.getInstanceId(),
                m_portType);
    }

    /**
     * Entry point for building a selector; every setting except the port type is optional.
     */
    public static Builder builder(String portType) {
        return new Builder(portType);
    }

    /**
     * Builder for a PortSelector class. Defaults to creating a remappable port.
     */
    public static class Builder {
        private final String m_portType;
        /**
         * Remappable by default, not consistent, no forced reuse and no default ports, so an
         * unconfigured selector goes straight to range selection when remapping is enabled.
         */
        private boolean m_isRemappable = true;
        private boolean m_isConsistent = false;
        private boolean m_forcePortReuse = false;
        private List<Integer> m_defaultPorts = Collections.emptyList();
        private Optional<String> m_defaultPortsOverrideKey = Optional.empty();

        public Builder(String portType) {
            m_portType = portType;
        }

        public Builder setIsRemappable(boolean isRemappable) {
            this.m_isRemappable = isRemappable;
            return this;
        }

        public Builder setIsConsistent(boolean isConsistent) {
            this.m_isConsistent = isConsistent;
            return this;
        }

        public Builder setForcePortReuse(boolean forcePortReuse) {
            this.m_forcePortReuse = forcePortReuse;
            return this;
        }

        public Builder setDefaultPorts(List<Integer> defaultPorts) {
            // The list is copied only in build, so changes made to it before build are picked up.
            this.m_defaultPorts = defaultPorts;
            return this;
        }

        public Builder setDefaultPortsOverrideKey(String key) {
            // Optional.of throws NullPointerException for a null key, so a key must be supplied
            // whenever this is called.
            this.m_defaultPortsOverrideKey = Optional.of(key);
            return this;
        }

        public PortSelector build() {
            return new PortSelector(m_portType,
                    m_isRemappable,
                    m_isConsistent,
                    m_forcePortReuse,
                    m_defaultPorts,
                    m_defaultPortsOverrideKey);
        }
    }
}
