/*
 * Builds the Spring beans of the admin controller web app. Configuration comes from the Spring
 * Environment through a facade, and one ZooKeeperConnection is built from it. That connection, the
 * node layout and the ObjectMapper then go to the ZooKeeper-backed stores, the ports registry, the
 * versioned storage and the user configuration store. Spring fills each bean method's parameters
 * with other beans, so creation follows those dependencies rather than method order: anything
 * taking IConfiguration is built after getConfig. Separate chains build the file store client,
 * certificate managers, localization, the repository API and the request filter.
 */
package com.elverel.tabadmin.webapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.core.config.FileWatchingAppConfig;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.clientfileservice.ClientFileServiceSettings;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.cluster.zk.ZooKeeperRepositoryAPI;
import com.elverel.config.ServiceRegistrationHolder;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.core.localization.service.LocalizedStrings;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.repository.user.RepositoryUserInfoReader;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.certmanager.ControllerCertManager;
import com.elverel.tabadmin.certmanager.IControllerCertManager;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.certmanager.JavaCertManager;
import com.elverel.tabadmin.cluster.properties.ClusterPropertiesStore;
import com.elverel.tabadmin.configuration.SpringEnvironmentConfigurationFacade;
import com.elverel.tabadmin.configuration.factory.ConfigValidationProcessorFactory;
import com.elverel.tabadmin.configuration.validation.ConfigValidationProcessor;
import com.elverel.tabadmin.repository.ActiveRepositoryFactory;
import com.elverel.tabadmin.service.ICurrentServiceInstanceProvider;
import com.elverel.tabadmin.service.registry.IServicePortsRegistry;
import com.elverel.tabadmin.service.registry.ZooKeeperServicePortsRegistry;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.storage.IVersionedStorage;
import com.elverel.tabadmin.storage.zookeeper.ZookeeperStorage;
import com.elverel.tabadmin.topology.ServiceState;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.HotTopology;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.HotConfiguration;
import com.elverel.tabadmin.webapp.config.IConfigurationStore;
import com.elverel.tabadmin.webapp.config.VersionedCryptoProviderHolder;
import com.elverel.tabadmin.webapp.config.ZooKeeperConfigurationStore;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.ConfigEntityRegistry;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.util.PendingChangesRules;
import com.elverel.tdfs.client.FileDownloader;
import com.elverel.tdfs.client.FileStoreClientPool;
import com.elverel.tdfs.client.FileStoreService;
import com.elverel.tdfs.client.FileStoreServiceHelper;
import com.elverel.tdfs.common.FileStorePath;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;

import java.io.IOException;
import java.util.Random;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.web.filter.CharacterEncodingFilter;

/**
 * Spring configuration for the admin controller web app, wiring its ZooKeeper-backed stores, file
 * store client, certificate managers, localization and configuration facade.
 */
@Configuration
public class AppConfig implements ApplicationContextAware {
    private ApplicationContext m_appContext; // not used
    /**
     * Filled by field injection after this configuration object is constructed.
     * getCurrentServiceInstanceProvider reads it lazily, while the other bean methods take
     * ServiceEnvironment as a parameter instead.
     */
    @Autowired private ServiceEnvironment m_serviceEnvironment;

    @Bean
    public CharacterEncodingFilter getCharacterEncodingFilter() {
        // Created without an encoding argument; being a Filter bean, Spring Boot adds it to the
        // servlet filter chain.
        return new CharacterEncodingFilter();
    }

    @Bean
    public IAppConfig getAppImpl() throws IOException {
        // Constructing FileWatchingAppConfig can throw IOException, and an exception here stops
        // context startup.
        return new FileWatchingAppConfig();
    }

    @Bean
    public RepositoryUserInfoReader getRepositoryUserInfoReader(IAppConfig appConfig) {
        // Takes the IAppConfig bean produced by getAppImpl.
        return new RepositoryUserInfoReader(appConfig);
    }

    /**
     * Creates and returns the PendingChangesRules bean.
     * @param configurationService the ConfigurationService
     * @param topologyService the TopologyService
     * @param hotTopology the HotTopology
     * @param hotConfiguration the HotConfiguration
     * @param statusWatcher the ServiceStatusWatcher
     *
     * @return the PendingChangesRules bean
     */
    @Bean
    public PendingChangesRules getPendingChangesRules(ConfigurationService configurationService,
                                                      TopologyService topologyService,
                                                      HotTopology hotTopology,
                                                      HotConfiguration hotConfiguration,
                                                      ServiceStatusWatcher statusWatcher) {
        // All five collaborators are beans, so this one is created only after each of them exists,
        // including the HotTopology from getHotTopology.
        return new PendingChangesRules(configurationService, topologyService, hotTopology, hotConfiguration,
                statusWatcher);
    }

    @Bean
    public HotTopology getHotTopology(IConfiguration configuration) {
        // HotTopology is built on the IConfiguration facade from getConfig, not on the raw
        // Environment.
        return new HotTopology(configuration);
    }

    /**
     * The provider returns the autowired field when called, not a copy taken at bean creation, so
     * callers see whatever environment the field holds at call time.
     */
    @Bean
    public ICurrentServiceInstanceProvider getCurrentServiceInstanceProvider() {
        return () -> m_serviceEnvironment;
    }

    /**
     * Turning on tolerance for unresolvable nested placeholders before building the facade lets
     * properties whose values reference undefined keys be read as text instead of failing
     * resolution.
     */
    @Bean
    public IConfiguration getConfig(Environment environment) throws IOException {
        // When the environment does not offer the setter, the facade is built on it as is, with
        // its default placeholder handling.
        if (environment instanceof ConfigurableEnvironment) {
            ConfigurableEnvironment configurableEnv = (ConfigurableEnvironment) environment;
            // This changes the shared Environment itself, so every later property lookup in the
            // context tolerates unresolved nested placeholders, not only lookups made through the
            // facade.
            configurableEnv.setIgnoreUnresolvableNestedPlaceholders(true);
        }

        return new SpringEnvironmentConfigurationFacade(environment);
    }

    /**
     * Creates a single localized strings object for this process.
     *
     * @return a localized strings object
     */
    @Bean
    public ILocalizedStrings localizedStrings() {
        // In a @Configuration class this call goes through the Spring proxy, so it returns the
        // container's singleton message source rather than building a second one.
        return new LocalizedStrings(messageSource());
    }

    /**
     * Missing keys come back as the key itself instead of throwing, and MessageFormat rules apply
     * even to messages without arguments, so a single quote in a bundle must be written as two.
     */
    @Bean
    public ResourceBundleMessageSource messageSource() {
        ResourceBundleMessageSource source = new ResourceBundleMessageSource();
        // The bundle is looked up on the classpath under this base name, with locale suffixes
        // added by the standard ResourceBundle lookup, so a German request tries a _de file before
        // the base file.
        source.setBasenames(new String[] { "localization/tabadmin_rest_api" });
        source.setDefaultEncoding("UTF-8");
        source.setUseCodeAsDefaultMessage(true);
        source.setAlwaysUseMessageFormat(true);
        return source;
    }

    /**
     * Instantiates a ZooKeeperConnection bean.
     */
    @Bean
    public ZooKeeperConnection getZooKeeper(IConfiguration configuration) throws IOException {
        // Connection details are read from configuration once, at bean creation. The resulting
        // singleton is the one connection passed to serverNodeStore, userConfigurationStore,
        // servicePortsRegistry, assetKeysStore, clusterPropertiesStore and storage.
        return new ZooKeeperConnection(new ZooKeeperConnectionInfoProvider(configuration).getConnectionInfo());
    }

    @Bean
    public TabadminZNodeLayout tabadminZNodeLayout(IConfiguration configuration, NodeInfoProvider nodeInfoProvider) {
        // The layout combines configuration with this node's details from nodeInfoProvider. The
        // same instance is handed to every ZooKeeper-backed bean in this class.
        return new TabadminZNodeLayout(configuration, nodeInfoProvider);
    }

    @Bean
    public NodeInfoProvider nodeInfoProvider(ServiceEnvironment serviceEnvironment) {
        // Built from the ServiceEnvironment bean, the same one injected into m_serviceEnvironment.
        return new NodeInfoProvider(serviceEnvironment);
    }

    @Bean
    public NetworkAddressProvider networkAddressProvider() {
        return new NetworkAddressProvider();
    }

    @Bean
    public ServiceState serviceState(ServerNodeStore serverNodeStore, TopologyStore topologyStore) {
        // Combines the server node store below with the TopologyStore injected from the context.
        return new ServiceState(serverNodeStore, topologyStore);
    }

    /**
     * ServerNodeStore, the service ports registry, the asset keys store and the cluster properties
     * store all share one ZooKeeperConnection, node layout and ObjectMapper.
     */
    @Bean
    public ServerNodeStore serverNodeStore(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        return new ServerNodeStore(zkConnection, tabadminZNodeLayout, mapper);
    }

    @Bean
    public IConfigurationStore userConfigurationStore(ZooKeeperConnection connection,
                                                      TabadminZNodeLayout tabadminZNodeLayout,
                                                      ObjectMapper mapper,
                                                      VersionedCryptoProviderHolder versionedCryptoProviderHolder,
                                                      IConfiguration configuration) {
        // Besides the shared connection, layout and mapper that the other stores receive, this
        // store also gets the crypto provider holder and the configuration facade.
        return new ZooKeeperConfigurationStore(connection, tabadminZNodeLayout, mapper, versionedCryptoProviderHolder, configuration);
    }

    /**
     * Builds the client for the file store service; every part is created from one
     * ClientFileServiceSettings, and hostLocator and fileStoreClientPool are each shared by the
     * helper, downloader and service.
     */
    @Bean
    public FileStoreService cfsClient(IConfiguration configuration, ServiceEnvironment serviceEnvironment)
            throws IOException {
        ClientFileServiceSettings clientFileServiceSettings;
        clientFileServiceSettings = new ClientFileServiceSettings(configuration, serviceEnvironment);

        // This provider is built from the file service settings, not from the ZooKeeperConnection
        // bean, so the file store client keeps a ZooKeeper connection of its own.
        ZkConnectionProvider zkConnectionProvider = new ZkConnectionProvider(clientFileServiceSettings);
        ZkFolderPath zkFolderPath = new ZkFolderPath(clientFileServiceSettings);
        // HostLocator needs the connection provider and folder path created just above, so those
        // two lines must stay before this one.
        HostLocator hostLocator = new HostLocator(clientFileServiceSettings, zkConnectionProvider, zkFolderPath);
        FileStorePath fileStorePath = new FileStorePath(clientFileServiceSettings);
        FileStoreClientPool fileStoreClientPool = new FileStoreClientPool(clientFileServiceSettings);

        // Argument order matches the FileStoreService constructor: settings, locator, path,
        // helper, downloader, then pool. The helper and downloader are built inline because
        // nothing else in the context uses them.
        return new FileStoreService(
                clientFileServiceSettings,
                hostLocator,
                fileStorePath,
                new FileStoreServiceHelper(clientFileServiceSettings, fileStorePath, hostLocator),
                new FileDownloader(hostLocator, fileStoreClientPool, clientFileServiceSettings),
                fileStoreClientPool);
    }

    @Bean
    public IServicePortsRegistry servicePortsRegistry(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        return new ZooKeeperServicePortsRegistry(zkConnection, tabadminZNodeLayout, mapper);
    }
    
    @Bean
    public InitializeAPIFilter initializeApiFilter(ClusterPropertiesService clusterPropertiesService,
                                                   ConfigEntityRegistry entityRegistry,
                                                   ILocalizedStrings localizedStrings) {
        // The filter receives the localized strings from localizedStrings(), so any text it
        // produces comes from the tabadmin_rest_api bundles.
        return new InitializeAPIFilter(clusterPropertiesService, entityRegistry, localizedStrings);
    }

    @Bean
    public ServiceRegistrationHolder serviceRegistrationHolder() {
        // Obtained from a static factory rather than a constructor, and takes nothing from the
        // context.
        return ServiceRegistrationHolder.createGenericHolder();
    }

    @Override
    public void setApplicationContext(ApplicationContext appContext) throws BeansException {
        m_appContext = appContext;
    }

    @Bean
    @Autowired
    public IControllerCertManager controllerCertManager(ServiceEnvironment serviceEnvironment) {
        // Both certificate managers depend only on the service environment, so they can be created
        // as soon as that bean exists.
        return new ControllerCertManager(serviceEnvironment);
    }

    @Bean
    @Autowired
    public IJavaCertManager javaCertManager(ServiceEnvironment serviceEnvironment) {
        return new JavaCertManager(serviceEnvironment);
    }

    @Bean
    @Autowired
    public AssetKeysZookeeperStore assetKeysStore(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper){
        return new AssetKeysZookeeperStore(zkConnection, tabadminZNodeLayout, mapper);
    }
    
    @Bean
    @Autowired
    public ClusterPropertiesStore clusterPropertiesStore(ZooKeeperConnection zkConnection, TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper) {
        return new ClusterPropertiesStore(zkConnection, tabadminZNodeLayout, mapper);
    }

    /**
     * Resolved once when the context starts, from a new ActiveRepositoryFactory.
     */
    @Bean
    public IMasterNodeRetriever masterNodeRetriever() {
        // The retriever is fetched once here. An exception from getDynamicPgsqlInfo aborts context
        // startup, and repositoryApi wraps whatever object this returns.
        return new ActiveRepositoryFactory().getDynamicPgsqlInfo();
    }

    @Bean
    public IRepositoryAPI repositoryApi(IMasterNodeRetriever masterNodeRetriever) {
        // Receives the retriever from masterNodeRetriever, the only IMasterNodeRetriever bean
        // declared in this class.
        return new ZooKeeperRepositoryAPI(masterNodeRetriever);
    }

    @Bean
    public Random random() {
        // One Random seeded by its default constructor, shared by every bean that injects a
        // Random.
        return new Random();
    }

    @Bean
    @Autowired
    public ConfigValidationProcessor getConfigValidationProcessor(IConfiguration configuration) {
        // Delegates to the static factory, passing the configuration facade from getConfig.
        return ConfigValidationProcessorFactory.getConfigValidationProcessor(configuration);
    }
    
    /**
     * The bypass_locking flag is read through a supplier on each use, so a configuration change
     * applies without rebuilding the storage; it defaults to false when unset.
     */
    @Bean
    public IVersionedStorage storage(ZooKeeperConnection connection,
                                     TabadminZNodeLayout layout,
                                     IConfiguration configuration) {
        // The storage gets the shared connection and layout plus a supplier instead of a fixed
        // flag value.
        return new ZookeeperStorage(
                connection,
                layout,
                () -> configuration.getProperty("zookeeper.versioned_storage.bypass_locking", Boolean.class, false)
        );
    }
}
