/*
 * Builds, on first use, a set of ZooKeeper-backed stores and the services layered on them, and
 * hands out the resulting ConfigurationService and NodeInfoService. The flag m_isStopped starts
 * true, so the first getConfigurationService call runs constructConfigurationService and clears
 * it. stop closes the stores and sets the flag again, so the next call builds every object afresh
 * instead of reusing closed ones. If construction throws, the flag stays true and the next call
 * tries the whole build again.
 */
package com.elverel.tabadmin.webapp.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.cluster.properties.ClusterPropertiesStore;
import com.elverel.tabadmin.configuration.factory.ConfigValidationProcessorFactory;
import com.elverel.tabadmin.configuration.validation.ConfigValidationProcessor;
import com.elverel.tabadmin.service.registry.ZooKeeperServicePortsRegistry;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ZNodeChildrenReaper;

public class ConfigurationServiceHelper
{
    private final ZooKeeperConnection m_zooKeeperConnection;
    private final ServiceEnvironment m_serviceEnvironment;
    private final TabadminZNodeLayout m_zNodeLayout;
    private final VersionedCryptoProviderHolder m_versionedCryptoProviderHolder;
    private final ObjectMapper m_objectMapper;
    private final IConfiguration m_configuration;

    private ClusterPropertiesService m_clusterPropertiesService;
    private ClusterPropertiesStore m_clusterPropertiesStore;
    private ConfigurationService m_configurationService;
    private ConfigValidationProcessor m_configValidationProcessor;
    private IGeneratedConfigurationReader m_generatedConfigurationReader;
    private NodeInfoService m_nodeInfoService;
    private ServerNodeStore m_serverNodeStore;
    private ZooKeeperServicePortsRegistry m_portsRegistry;
    private ZooKeeperConfigurationStore m_userConfigurationStore;
    /**
     * True while no live service graph exists: both before the first build and after stop.
     */
    private boolean m_isStopped;
    private ConfigFormatValidationService m_configFormatValidationService;

    public ConfigurationServiceHelper(ZooKeeperConnection zooKeeperConnection, ServiceEnvironment serviceEnvironment, TabadminZNodeLayout zNodeLayout, IConfiguration configuration, ObjectMapper objectMapper, VersionedCryptoProviderHolder versionedCryptoProviderHolder)
    {
        m_zooKeeperConnection = Preconditions.checkNotNull(zooKeeperConnection);
        m_serviceEnvironment = Preconditions.checkNotNull(serviceEnvironment);
        m_zNodeLayout = Preconditions.checkNotNull(zNodeLayout);
        m_configuration = Preconditions.checkNotNull(configuration);
        m_objectMapper = Preconditions.checkNotNull(objectMapper);
        // This argument is the only one not passed through checkNotNull.
        m_versionedCryptoProviderHolder = versionedCryptoProviderHolder;
        m_isStopped = true;
    }

    public ConfigurationServiceHelper(ZooKeeperConnection zooKeeperConnection, ServiceEnvironment serviceEnvironment, TabadminZNodeLayout zNodeLayout, IConfiguration configuration, ObjectMapper objectMapper)
    {
        // The lambda serves as the holder's current-service-instance provider, so crypto providers
        // built from workgroup.yml resolve the config directory from this same serviceEnvironment.
        this(zooKeeperConnection, serviceEnvironment, zNodeLayout, configuration, objectMapper, new VersionedCryptoProviderHolder(() -> serviceEnvironment));
    }

    public ConfigurationService getConfigurationService() throws Exception
    {
        if (m_isStopped)
        {
            constructConfigurationService();
            m_isStopped = false;
        }
        return m_configurationService;
    }

    /**
     * Calls getConfigurationService only for its side effect, because m_nodeInfoService stays null
     * until the service graph has been built.
     */
    public NodeInfoService getNodeInfoService() throws Exception {
        getConfigurationService();
        return m_nodeInfoService;
    }

    private void constructConfigurationService() throws Exception
    {
        m_userConfigurationStore = new ZooKeeperConfigurationStore(m_zooKeeperConnection, m_zNodeLayout, m_objectMapper, m_versionedCryptoProviderHolder, m_configuration);
        // The user configuration store is started first and waited on, because the reader, format
        // validator and ConfigurationService built below all read from it.
        m_userConfigurationStore.startAndWaitForConnection();

        m_serverNodeStore = new ServerNodeStore(m_zooKeeperConnection, m_zNodeLayout, m_objectMapper);
        m_serverNodeStore.start();

        m_clusterPropertiesStore = new ClusterPropertiesStore(m_zooKeeperConnection, m_zNodeLayout, m_objectMapper);
        m_clusterPropertiesStore.start();
        m_clusterPropertiesService = new ClusterPropertiesService(m_clusterPropertiesStore);

        // NodeInfoService is created before ConfigurationService, because the ConfigurationService
        // constructor takes it as an argument.
        m_nodeInfoService = new NodeInfoService(m_serverNodeStore);

        m_portsRegistry = new ZooKeeperServicePortsRegistry(m_zooKeeperConnection, m_zNodeLayout, m_objectMapper);
        m_portsRegistry.start();

        // The reader combines stored configuration versions, registered service ports and node
        // addresses, so the ports registry must be started before this point.
        m_generatedConfigurationReader = new GeneratedConfigurationReader(
                m_userConfigurationStore,
                m_portsRegistry,
                m_nodeInfoService,
                m_serviceEnvironment);

        m_configFormatValidationService = new ConfigFormatValidationService(m_userConfigurationStore, m_serviceEnvironment);

        m_configValidationProcessor = ConfigValidationProcessorFactory.getConfigValidationProcessor(
                m_configuration);

        m_configurationService = new ConfigurationService(
                m_userConfigurationStore,
                m_generatedConfigurationReader,
                m_nodeInfoService,
                m_clusterPropertiesService,
                m_configValidationProcessor,
                m_serviceEnvironment,
                m_configFormatValidationService,
                new ZNodeChildrenReaper(m_configuration));

        // Closes the two-way link: ConfigurationService already holds nodeInfoService, and the
        // node service only learns of the configuration service once it exists.
        m_nodeInfoService.setConfigurationService(m_configurationService);
    }

    public void stop()
    {
        // Each null check lets stop run before any build has happened, when these fields are still
        // null. Only the four started components are shut down; the plain services built on them
        // are not.
        if (m_clusterPropertiesStore != null) {
            m_clusterPropertiesStore.close();
        }
        if (m_serverNodeStore != null) {
            m_serverNodeStore.close();
        }
        if (m_userConfigurationStore != null)
        {
            m_userConfigurationStore.stop();
        }
        if (m_portsRegistry != null) {
            m_portsRegistry.stop();
        }
        // Forces the next getConfigurationService call to rebuild every store and service.
        m_isStopped = true;
    }
}
