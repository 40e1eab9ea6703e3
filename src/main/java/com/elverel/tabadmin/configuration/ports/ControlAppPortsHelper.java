/*
 * Handles port work for a service instance against ZooKeeper: running PortSelector objects,
 * unregistering this instance's ports, writing a ports file built from all registered ports, and
 * looking up a single port by type. The ports registry, server node store and znode layout are
 * each built on first use from the config passed to that call, then reused. All of them get their
 * connection from the shared ControlAppZkConnection. When tsm.skip_port_selection is true,
 * selectPorts, unregisterPorts and writePortsFile do nothing, and writePortsFile returns empty
 * settings; the getPort lookups ignore that flag.
 */
package com.elverel.tabadmin.configuration.ports;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceInstance;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.ControlAppZkConnection;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.service.registry.PortDescriptor;
import com.elverel.tabadmin.service.registry.ServiceInstancePorts;
import com.elverel.tabadmin.service.registry.ZooKeeperServicePortsRegistry;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.Host;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlAppPortsHelper implements Closeable {

    private final static Logger LOGGER = LoggerFactory.getLogger(ControlAppPortsHelper.class);
    /**
     * Null until getPortsRegistry first runs; close handles the null case through closeQuietly.
     */
    private ZooKeeperServicePortsRegistry m_portsRegistry;
    /**
     * Cached so that the registry and the server node store share the layout built from whichever
     * config arrived first.
     */
    private TabadminZNodeLayout m_zNodeLayout;
    private ServerNodeStore m_serverNodeStore;
    private final TabServiceEnvironment m_tabServiceEnvironment;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final ObjectMapper m_objectMapper;
    /**
     * getZooKeeperConnection is protected, so a subclass can change where connections come from
     * without touching the lazy builders.
     */
    protected ControlAppZkConnection m_zkConnection;



    public ControlAppPortsHelper(TabServiceEnvironment tabServiceEnvironment) {
        this(tabServiceEnvironment, new NodeInfoProvider(tabServiceEnvironment), new ObjectMapper());
    }

    public ControlAppPortsHelper(TabServiceEnvironment tabServiceEnvironment, NodeInfoProvider nodeInfoProvider,
            ObjectMapper objectMapper)
    {
        m_tabServiceEnvironment = tabServiceEnvironment;
        m_nodeInfoProvider = nodeInfoProvider;
        m_objectMapper = objectMapper;
        m_zkConnection = ControlAppZkConnection.getInstance();
    }

    /**
     * The user settings are read with a crypto provider built from the bootstrap config and passed
     * into PortSelectionHelper. Every selector then runs in list order against that one helper.
     * The port each selector returns is only logged here.
     */
    public void selectPorts(List<PortSelector> portSelectors,
                            IConfigurationSettings workgroupConfig,
                            IConfigurationSettings bootstrapConfig,
                            AppConfigurationBuilder appConfigurationBuilder) throws Exception {
        if (!permitPortAction(workgroupConfig)) {
            return;
        }
        IConfigurationCryptoProvider cryptoProvider =
                CryptoProviderFactory.constructConfigurationCryptoProviderFromBootstrapConfiguration(bootstrapConfig);
        IConfigurationSettings userConfig = appConfigurationBuilder.getUserSettings(bootstrapConfig, cryptoProvider);
        PortSelectionHelper portHelper = new PortSelectionHelper(m_tabServiceEnvironment,
                                                                 workgroupConfig,
                                                                 userConfig,
                                                                 getPortsRegistry(workgroupConfig),
                                                                 m_nodeInfoProvider);
        for (PortSelector selector : portSelectors) {
            int port = selector.selectPort(portHelper);
            LOGGER.debug("Selected port {} for {}.", port, selector.getPortType());
        }
    }

    /**
     * Only the registry entry for this process's own instance, parsed from its instance name, is
     * removed.
     */
    public void unregisterPorts(IConfigurationSettings config) throws Exception {
        if (permitPortAction(config)) {
            getPortsRegistry(config).unregister(ServiceInstance.parseName(m_tabServiceEnvironment.getInstanceName()));
        }
    }

    public IConfigurationSettings writePortsFile(IConfigurationSettings workgroupConfig,
                                                 IConfigurationSettings bootstrapConfig)
                                                                                    throws Exception
    {
        if (!permitPortAction(workgroupConfig)) {
            return ConfigurationSettingsImpl.newConfigurationSettings();
        }
        // Node ids come from map keys, so they are unique, but a null canonical address makes
        // Collectors.toMap throw NullPointerException.
        Map<String, String> nodeIdsToAddresses =
                getServerNodeStore(workgroupConfig).getServerNodes()
                        .entrySet()
                        .stream()
                        .collect(Collectors.toMap(n -> n.getKey(), n -> n.getValue().getCanonicalAddress()));

        PortConfigurationResolver portConfigurationResolver =
                new PortConfigurationResolver(getPortsRegistry(workgroupConfig), nodeIdsToAddresses, m_nodeInfoProvider);
        IConfigurationSettings portMappings = portConfigurationResolver.getPortConfiguration();
        // config.ports.file must be set, because Paths.get(null) throws NullPointerException.
        String portFilePath = bootstrapConfig.getString("config.ports.file");
        LOGGER.debug("writing ports file to {}", portFilePath);
        portMappings.writeToFile(Paths.get(portFilePath), CryptoProviderFactory.getNoOpCryptoProvider());
        // Returns the same mappings that were written, so callers need not read the file back.
        return portMappings;
    }

    /**
     * Matches any node, so if several nodes run the same service and instance id, the port comes
     * from whichever entry the registry lists first.
     */
    public int getPort(IConfigurationSettings config, String serviceName, int instanceId, String portType)
                                              throws Exception
    {
        List<ServiceInstancePorts> instancePorts =
                getPortsRegistry(config).getServiceInstancePortsList(Predicate.isEqual(serviceName),
                                                                               Predicate.isEqual(instanceId));
        return getPort(instancePorts, portType);
    }

    /**
     * Node ids are compared ignoring case, so "NODE1" matches a registry entry for "node1".
     */
    public int getPort(IConfigurationSettings config,
                       String nodeId,
                       String serviceName,
                       int instanceId,
                       String portType)
              throws Exception
    {
        List<ServiceInstancePorts> instancePorts =
           getPortsRegistry(config).getServiceInstancePortsList(node -> node.equalsIgnoreCase(nodeId),
                                                                         Predicate.isEqual(serviceName),
                                                                         Predicate.isEqual(instanceId));
        return getPort(instancePorts, portType);
    }

    /**
     * Built from the first caller's config and then reused. startAndWaitForConnection runs before
     * the registry is returned, so callers get a connected registry.
     */
    private ZooKeeperServicePortsRegistry getPortsRegistry(IConfigurationSettings config) throws Exception {
        if (m_portsRegistry == null) {
            IConfigurationSettingsAdapter configAdapter = new IConfigurationSettingsAdapter(config);
            m_portsRegistry =
                    new ZooKeeperServicePortsRegistry(getZooKeeperConnection(configAdapter),
                                                               getZNodeLayout(configAdapter),
                                                               m_objectMapper);
            m_portsRegistry.startAndWaitForConnection();
        }
        return m_portsRegistry;
    }

    /**
     * Unlike the ports registry, the store is started without waiting for a connection before it
     * is returned.
     */
    private ServerNodeStore getServerNodeStore(IConfigurationSettings config) {
        if (m_serverNodeStore == null) {
            IConfigurationSettingsAdapter configAdapter = new IConfigurationSettingsAdapter(config);
            m_serverNodeStore = new ServerNodeStore(getZooKeeperConnection(configAdapter),
                    getZNodeLayout(configAdapter),
                    m_objectMapper);
            m_serverNodeStore.start();
        }
        return m_serverNodeStore;
    }

    protected ZooKeeperConnection getZooKeeperConnection(IConfiguration config) {
        return m_zkConnection.getZooKeeperConnection(config);
    }

    private TabadminZNodeLayout getZNodeLayout(IConfiguration config) {
        if (m_zNodeLayout == null) {
            m_zNodeLayout = new TabadminZNodeLayout(config, m_nodeInfoProvider);
        }
        return m_zNodeLayout;
    }

    /**
     * Only the first matching instance is examined. An empty list and a missing port type both
     * raise the same IllegalArgumentException message. If an instance lists the type more than
     * once, the first descriptor wins.
     */
    private int getPort(List<ServiceInstancePorts> instancePorts, String portType) {
        if (instancePorts.size() == 0) {
            throw new IllegalArgumentException(String.format("No port of type %s found.", portType));
        }
        Optional<PortDescriptor> port = instancePorts.get(0)
                                                    .getPorts()
                                                    .stream()
                                                    .filter(descriptor -> descriptor.getType().equals(portType))
                                                    .findFirst();
        if (!port.isPresent()) {
            throw new IllegalArgumentException(String.format("No port of type %s found.", portType));
        }
        return port.get().getPort();
    }

    private boolean permitPortAction(IConfigurationSettings configuration) {
        return !configuration.getBoolean("tsm.skip_port_selection");
    }

    /**
     * closeQuietly tolerates a null registry and swallows its IOException. The node store is
     * closed directly, so its IOException reaches the caller.
     */
    @Override
    public void close() throws IOException {
        IOUtils.closeQuietly(m_portsRegistry);

        if (m_serverNodeStore != null) {
            m_serverNodeStore.close();
        }
    }

}
