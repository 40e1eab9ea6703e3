package com.elverel.tabadmin.configuration.builder;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.vallalor.core.config.AppConfigMapAdapter;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.config.LegacyPgsqlRegistry;
import com.elverel.config.PassthroughServiceRegistry;
import com.elverel.config.ServiceRegistrationInfoFile;
import com.elverel.config.ServiceRegistryInfoFile;
import com.elverel.files.PropertiesFile;
import com.elverel.service.IServiceEnvironment;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.discovery.ServiceDiscoveryClient;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistry;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.FreemarkerProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.PortConfigurationServiceRegistry;
import com.elverel.tabadmin.configuration.SecretsList;
import com.elverel.tabadmin.repository.ActiveRepositoryFactory;
import com.elverel.tabadmin.util.YamlFile;
import com.elverel.utils.jdbc.JdbcUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Builds the configuration files
 * from a set of properties defaults, and overrides
 */

public class AppConfigurationBuilder {

    private static Logger s_logger = LoggerFactory.getLogger(AppConfigurationBuilder.class);

    public static final String HOT_TOPOLOGY_SERVICE_REGISTRY_FEATURE_FLAG = "features.HotTopologyServiceRegistry";

    private static final String POSTGRES_SQL_URL_TEMPLATE = "jdbc:postgresql://%s:%s/workgroup";
    private final IMasterNodeRetriever m_masterPgsqlInfo;
    private final IServiceEnvironment m_serviceEnvironment;

    public AppConfigurationBuilder(final IServiceEnvironment serviceEnvironment) {
        m_masterPgsqlInfo = new ActiveRepositoryFactory().getDynamicPgsqlInfo();
        m_serviceEnvironment = serviceEnvironment;
    }

    /*
     * Writes to disk the default configuration set overridden by the user settings
     */
    public IConfigurationSettings buildAndWriteConfigurations(final IConfigurationSettings bootstrapConfiguration) throws Exception
    {
        final boolean pruneOutConnectionSettingsAfterWrite = false;
        final boolean createFiles = true;
        final IConfigurationCryptoProvider cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromBootstrapConfiguration(bootstrapConfiguration);

        return build(bootstrapConfiguration, getAssignedPorts(bootstrapConfiguration), getUserSettings(bootstrapConfiguration, cryptoProvider), createFiles, pruneOutConnectionSettingsAfterWrite, cryptoProvider);
    }

    /*
     * Builds the configuration settings, but does not write anything to disk
     */
    public IConfigurationSettings buildConfigurations(IConfigurationSettings bootstrapConfiguration) throws Exception
    {
        final boolean pruneOutConnectionSettingsAfterWrite = false;
        final boolean createFiles = false;
        final IConfigurationCryptoProvider cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromBootstrapConfiguration(bootstrapConfiguration);

        return build(bootstrapConfiguration, getAssignedPorts(bootstrapConfiguration), getUserSettings(bootstrapConfiguration, cryptoProvider), createFiles, pruneOutConnectionSettingsAfterWrite, cryptoProvider);
    }

    /*
     * Builds the default configuration set overridden by the given user settings, writing it to disk if createFiles
     * is true, and prunes the connection settings from the result after they are written
     */
    public IConfigurationSettings buildAndPruneConnections(final IConfigurationSettings bootstrapConfiguration,
                                                           final IConfigurationSettings userSettings, final boolean createFiles) throws Exception
    {
        final boolean pruneOutConnectionSettingsAfterWrite = true;
        final IConfigurationCryptoProvider cryptoProvider = CryptoProviderFactory.constructConfigurationCryptoProviderFromBootstrapConfiguration(bootstrapConfiguration);

        return build(bootstrapConfiguration, getAssignedPorts(bootstrapConfiguration), userSettings, createFiles, pruneOutConnectionSettingsAfterWrite, cryptoProvider);
    }

    /*
     * Same as buildAndPruneConnections, but uses a no-op crypto provider
     */
    public IConfigurationSettings buildAndPruneConnectionsNoCrypto(final IConfigurationSettings bootstrapConfiguration,
                                                                   final IConfigurationSettings userSettings, final boolean createFiles) throws Exception
    {
        final boolean pruneOutConnectionSettingsAfterWrite = true;
        final IConfigurationCryptoProvider cryptoProvider = CryptoProviderFactory.getNoOpCryptoProvider();
        return build(bootstrapConfiguration, getAssignedPorts(bootstrapConfiguration), userSettings, createFiles, pruneOutConnectionSettingsAfterWrite, cryptoProvider);
    }

    public IConfigurationSettings getUserSettings(final IConfigurationSettings bootstrapConfiguration, final IConfigurationCryptoProvider cryptoProvider) throws IOException {

        String configSourceFileString = bootstrapConfiguration.getString("config.source.file");

        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        
        if (configSourceFileString != null) {

            Path userConfigurationFilePath = Paths.get(configSourceFileString);
            if (Files.exists(userConfigurationFilePath)) {

                s_logger.info("Loading user settings from {}", userConfigurationFilePath);
                IConfigurationSettings encryptedUserSettings =
                        ConfigurationSettingsImpl.newConfigurationSettings(YamlFile.loadWithNumbersAsLong(userConfigurationFilePath));
                encryptedUserSettings.forEach((k, v) -> userSettings.put(k, cryptoProvider.decryptValueIfNecessary(k, v)) );
            }
        }

        if(bootstrapConfiguration.containsKey("install.dir")) {
            userSettings.putString("install.dir", bootstrapConfiguration.getString("install.dir"));
        }

        return userSettings;
    }

    private Object normalizeUserSetting(final String key, final Object val) {

        if (val == null) {
            return null;
        }

        // We are only normalizing strings.  Everything else gets through as is.
        if (!(val instanceof String)) {
            return val;
        }

        // For simplicity we are going to skip normalizing secrets.
        if (SecretsList.isSecret(key)) {
            return val;
        }

        final String valueStr = (String)val;
        if (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("false")) {
            s_logger.debug("Normalizing setting boolean string to real boolean. key: {} val: '{}'", key, val);
            // convert string booleans to boolean booleans
            return Boolean.valueOf(valueStr);
        }

        // If the string can be seen as a whole number, make sure it is saved as a numeric value
        try {
            // Parse it as a long
            final Long value = Long.parseLong(valueStr);

            // short circuiting the conversion if the plain text is different, e.g. "01" comes back as "1"
            if (!valueStr.equalsIgnoreCase(value.toString())) {
                return val;
            }

            s_logger.debug("Normalizing setting number string to real number. key: {} val: '{}'", key, val);
            return value;
        } catch (NumberFormatException e) {
            // If it can't be parsed as a long, it's probably a real string.
        }

        // if its a string that doesn't parse as a number or boolean then return the string
        return val;
    }


    /**
     * Merges the port layout, user settings and topology settings with the defaults,
     * serializing results to disk if createFiles is true.
     *
     * IMPORTANT!: The final configuration settings is returned, however the
     * input configuration objects may also be modified
     */
    public IConfigurationSettings build(final IConfigurationSettings bootstrapConfiguration,
                                        final IConfigurationSettings portMappings,
                                        final IConfigurationSettings userSettings,
                                        final boolean createFiles, final boolean pruneOutConnectionSettingsAfterWrite,
                                        final IConfigurationCryptoProvider cryptoProvider)
            throws Exception
    {
        Preconditions.checkNotNull(bootstrapConfiguration);
        Preconditions.checkNotNull(userSettings);

        // We need to coerce as if we were loading from the yaml file
        for (final Map.Entry<String, Object> e : userSettings.entrySet()) {
            userSettings.put(e.getKey(), normalizeUserSetting(e.getKey(), e.getValue()));
        }

        final IConfigurationSettings topologySettings = getTopologySettings(bootstrapConfiguration);

        // When worker.hosts is set by the user, the topology's entries for the real worker are
        // copied under worker0. worker0.host is forced to "localhost", so the local node is
        // addressed as worker0.
        if ( userSettings.containsKey( "worker.hosts" )) {
            // The local worker is remapped to worker0
            s_logger.info( "Merging modified topology settings for online into user settings." );
            userSettings.putAll( getModifiedTopologySettingsForOnline( topologySettings ) );
        } else {
            s_logger.info( "Merging topology settings into user settings." );
            userSettings.putAll( topologySettings );
        }

        // This must be copied into the bootstrap configuration before setupWorkerDefaults.
        // getLocalWorkerN reads the bootstrap configuration, so without it the port mappings get
        // no worker defaults.
        if (userSettings.containsKey("config.worker_id")) {
            s_logger.info(String.format("Setting config.worker_id to %s in the bootstrap configuration", userSettings.get("config.worker_id")));
            bootstrapConfiguration.put("config.worker_id", userSettings.get("config.worker_id"));
        }

        // Port mappings get their workerN.* overrides flattened first, then are merged into the
        // user settings. Port assignments therefore feed the topology-derived configuration and
        // the defaults template.
        setupWorkerDefaults(portMappings, getLocalWorkerN(bootstrapConfiguration));
        userSettings.mergeWith(portMappings);

        final IConfigurationSettings topologyDerivedConfiguration = new TopologyDerivedConfigurationBuilder(userSettings).build();

        // Get default settings, append feature flags and user settings override values
        s_logger.info("Merging default, feature, and user settings and registered ports.");
        // The order matters. Defaults come first, then feature flags, then user settings.
        // Discovery and registration are merged last, so their keys win over everything before
        // them.
        IConfigurationSettings configSettings = mergeWithDefaults(bootstrapConfiguration, userSettings, topologyDerivedConfiguration);

        // Add service discovery definitions
        final IConfigurationSettings discoverySettings = setupServiceDiscovery(bootstrapConfiguration, configSettings, getLocalWorkerN(configSettings));
        configSettings.mergeWith(discoverySettings);
        
        // Add service registration definitions
        final IConfigurationSettings registrationSettings = setupServiceRegistration(bootstrapConfiguration);
        configSettings.mergeWith(registrationSettings);

        // write out config files if so desired
        if (createFiles) {
            writeConfigurationFiles(bootstrapConfiguration, pruneOutConnectionSettingsAfterWrite, configSettings, cryptoProvider);
        }

        // return the final effective config settings
        return configSettings;

    }

    /*
     * Rewrite Id / Instance_id of real worker to Zero
     * Rewrite equivalent host entries to Zero
     * Zero it
     */
    private IConfigurationSettings getModifiedTopologySettingsForOnline (final IConfigurationSettings topologySettings ) {
        // Produces the topology entries for the local worker renamed to worker0. The caller merges
        // them into the user settings in place of the unmodified topology.
        IConfigurationSettings settings = ConfigurationSettingsImpl.newConfigurationSettings();

        int idZero = 0;
        if (topologySettings.containsKey("config.worker_id"))
        {
            // Every key beginning with "worker<N>" has that text replaced by "worker0". The prefix
            // test is textual, so with id 1 a key like "worker12.host" also matches and becomes
            // "worker02.host". When no config.worker_id exists, only the two worker0 entries below
            // are produced.
            final int realWorkerId = topologySettings.getInteger("config.worker_id");
            final String realWorker = String.format("worker%d", realWorkerId);
            final String workerZero = String.format("worker%d", idZero);
            settings.putAll(
                    topologySettings.entrySet().stream().filter(
                            e -> e.getKey().startsWith( realWorker )
                    ).collect( Collectors.toMap(
                            e -> e.getKey().replace( realWorker, workerZero ),
                            e -> e.getValue()
                    ))
            );
        }
        settings.put(String.format("worker%d.host", idZero), "localhost");
        settings.put(String.format("worker%d.instance_id", idZero), idZero);

        return settings;
    }

    /*
     * Fill in defaults
     */
    private IConfigurationSettings mergeWithDefaults(final IConfigurationSettings bootstrapConfiguration, final IConfigurationSettings userSettings, final IConfigurationSettings topologyDerivedConfiguration)
            throws Exception
    {
        // copy the bootstrap configuration so that we don't accidentally overwrite configuration locations here
        final IConfigurationSettings bootstrapConfigurationCopy = bootstrapConfiguration.newCopy();

        // Load FeatureFlags
        final Path featureFlagsFilePath = Paths.get(bootstrapConfigurationCopy.getString("config.source.features_file"));
        IConfigurationSettings featureFlags = newInternalConfigurationSettingsFromFile(featureFlagsFilePath, CryptoProviderFactory.getNoOpCryptoProvider());

        // Only flags the user has not set are added to the user settings, so a user value always
        // beats a flag. Here featureFlags is still the full set.
        userSettings.mergeWith(featureFlags.filter((key, value) -> !userSettings.containsKey(key)));

        final Path configDefaultsFilePath = Paths.get(bootstrapConfigurationCopy.getString("config.template.dir"), "config-defaults.yml.ftl");
        IConfigurationSettings config = FreemarkerProcessor.getInstance().evaluateConfigDefaults(configDefaultsFilePath, bootstrapConfigurationCopy, userSettings, topologyDerivedConfiguration);
        // Flags are laid over the template output, then user settings over the flags. User values
        // win, and the flags override template defaults.
        config.mergeWith(featureFlags);
        config.mergeWith(userSettings);

        // Runs again because the template and flags may have introduced new workerN.* keys that
        // must be flattened for the local worker.
        setupWorkerDefaults(config, getLocalWorkerN(config));
        return config;
    }

    public void writeConnectionProperties(IConfigurationSettings configSettings,
                                          final Path connectionsFilePath,
                                          final Path connectionsPropertiesFilePath,
                                          final boolean pruneOutConnectionSettingsAfterWrite) throws Exception
    {
        Preconditions.checkNotNull(connectionsFilePath);
        Preconditions.checkNotNull(connectionsPropertiesFilePath);

        // Get connections settings
        IConfigurationSettings connections = newInternalConfigurationSettings();

        // Use the dynamic pgsql master info, falling back to the configuration
        IMasterNodeValue master = m_masterPgsqlInfo.getPgsqlMasterWithConfigFallback(configSettings);

        connections.put("pgsql.host", master.getHost());
        connections.put("pgsql.port", master.getPort());

        // Preserve the connections.properties settings as they exist on disk now.
        // We do so iff:
        //     * using failover (aka, not using saas or external pgsql or public pgsql)
        //     * AND there is an existing connections properties file
        //     * AND (the leader described in the connections.properties file actually exists as an entry in the new
        //       connection settings list)
        final IConfigurationSettings preserved = getPreservedPgsqlSettings(configSettings, connectionsPropertiesFilePath);
        // Preserved values from the existing connections.properties replace the freshly resolved
        // master. This keeps a node pointing at the leader it already knew, as long as that leader
        // is still configured.
        connections.mergeWith(preserved);

        // Hyper connection keys are written only when ha2.enabled is false.
        if ( !configSettings.getBoolean( "ha2.enabled" ) ) {
            s_logger.debug( "HA is disabled." );
            connections.put( "hyper.connection.server", configSettings.get( "hyper.connection.server" ) );
            connections.put( "hyper.connection.port", configSettings.get( "hyper.connection.port" ) );
            connections.put( "hyper.host", configSettings.get( "hyper.host" ) );
            connections.put( "hyper.port", configSettings.get( "hyper.port" ) );
        }

        s_logger.debug("Writing connections file {}", connectionsFilePath);
        connections.writeToFile(connectionsFilePath, CryptoProviderFactory.getNoOpCryptoProvider());

        s_logger.debug("Writing connections properties {}", connectionsPropertiesFilePath);
        final Properties connectionProperties = createConnectionProperties(configSettings, connections);
        PropertiesFile.storeSorted(connectionsPropertiesFilePath, connectionProperties);

        // Removing the connection keys happens only after both files are written. Otherwise the
        // written connections would still be present in the returned settings.
        if (pruneOutConnectionSettingsAfterWrite) {
            configSettings.pruneFrom(connections);
        }
    }

    /*
     * Might need to preserve previous pgsql information for worker nodes.
     */
    IConfigurationSettings getPreservedPgsqlSettings(final IConfigurationSettings newSettings, final Path connPropsPath) throws IOException {
        final IConfigurationSettings preservedSettings = newInternalConfigurationSettings();

        if (!usingFailover(newSettings)) { 
            // No failover. no need to preserve anything. Get out of here!
            return preservedSettings;
        }

        if (!Files.exists(connPropsPath)) {
            s_logger.info("No connections file; will not attempt to preserve settings.");
            return preservedSettings;
        }

        // Read the previous connections.properties if it exists
        s_logger.info("Reading {} to determine if we should preserve settings", connPropsPath);
        try (InputStream inputStream = new FileInputStream(connPropsPath.toFile())) {
            final Properties existingProperties = new Properties();
            existingProperties.load(inputStream);

            if (!oldLeaderExists(existingProperties, newSettings)) {
                s_logger.info("The old pgsql leader is gone; not preserving settings in connections.properties");
                return preservedSettings;
            }

            // Turns out that we should preserve the old settings
            s_logger.info("Preserving settings from old connections.properties");
            preservedSettings.put("pgsql.host", existingProperties.getProperty("pgsql.host"));
            preservedSettings.put("pgsql.port", Integer.parseInt(existingProperties.getProperty("pgsql.port")));
            return preservedSettings;
        }
    }

    /*
     * The "old" settings (from existing connections.properties) point to a server that no longer
     * exists if:
     *     * 'newSettings' does not have either "pgsql.host"+"pgsql.port" nor "pgsql[N].host"+"pgsql[N].port" as entries
     *     * OR 'newSettings' does have those entries but they don't match the old settings we got from connections.properties
     */
    boolean oldLeaderExists(final Properties existingProperties, final IConfigurationSettings newSettings) {
        
        if (!(existingProperties.containsKey("pgsql.host") && existingProperties.containsKey("pgsql.port"))) {
            // can't possibly be correct
            return false;
        }

        final String oldHost = existingProperties.getProperty("pgsql.host");
        final Integer oldPort = Integer.parseInt(existingProperties.getProperty("pgsql.port"));

        return sameConnectionInfo(oldHost, oldPort, "pgsql.host", "pgsql.port", newSettings) ||
                sameConnectionInfo(oldHost, oldPort, "pgsql0.host", "pgsql0.port", newSettings) ||
                sameConnectionInfo(oldHost, oldPort, "pgsql1.host", "pgsql1.port", newSettings);
    }

    /*
     * 'oldHost' and 'oldPort' match the values assigned
     * to 'hostKey' and 'portKey' in 'configSettings'
     */
    boolean sameConnectionInfo(String oldHost, Integer oldPort, String hostKey, String portKey, final IConfigurationSettings configSettings) {
        return configSettings.containsKey(hostKey) && 
                configSettings.containsKey(portKey) && 
                oldHost.equals(configSettings.getString(hostKey)) &&
                oldPort.equals(configSettings.getInteger(portKey));
    }

    /**
     * Failover is assumed unless any of the three flags reads true.
     */
    boolean usingFailover(final IConfigurationSettings config) {
        // No failover if SaaS, public or external pgsql is enabled
        for(String key : Arrays.asList("saas.enabled", "public.enabled", "external.service.pgsql.enabled")) {
            if(config.getBoolean(key)) {
                return false;
            }
        }

        return true;

    }

    private static IConfigurationSettings newInternalConfigurationSettings() {
        return ConfigurationSettingsImpl.newConfigurationSettings();
    }

    private static IConfigurationSettings newInternalConfigurationSettingsFromFile(Path filePath, IConfigurationCryptoProvider cryptoProvider) throws IOException {
        IConfigurationSettings configSettings = newInternalConfigurationSettings();
        configSettings.readFromFile(filePath, cryptoProvider);
        return configSettings;
    }

    /*
     * Convenience method to say if both settings have the same value for the given keys
     */
    private static boolean haveEqualValuesWithKeys(IConfigurationSettings config1, String key1, IConfigurationSettings config2, String key2)
    {
        Object value1 = config1.get(key1);
        Object value2 = config2.get(key2);

        // Both are null --> equal
        if (value1 == null && value2 == null) {
            return true;
        }

        // Only one is null --> unequal
        if (value1 == null || value2 == null) {
            return false;
        }

        // Both non-null -> depends on equals operator
        return value1.equals(value2);

    }

    private void writeConfigurationFiles(final IConfigurationSettings bootstrapConfiguration, final boolean pruneOutConnectionSettingsAfterWrite, final IConfigurationSettings configSettings, final IConfigurationCryptoProvider cryptoProvider) throws Exception {
        // The connection files live one level above the service directory, beside it rather than
        // inside it.
        final Path connectionsYmlPath = m_serviceEnvironment.getServiceDir().getParent().resolve("connections.yml");
        final Path connectionsPropertiesPath = m_serviceEnvironment.getServiceDir().getParent().resolve("connections.properties");

        final Path workgroupYmlPath = m_serviceEnvironment.getConfigDir().resolve("workgroup.yml");

        s_logger.info("Generating workgroup settings: {}", workgroupYmlPath);
        configSettings.writeToFile(workgroupYmlPath, cryptoProvider);

        // If we are running in tabadminagent or tabadmincontroller, update the pgsql master in connections settings
        if (m_serviceEnvironment.getBaseName().equalsIgnoreCase(ServiceConfiguration.TABADMINAGENT.name()) ||
            m_serviceEnvironment.getBaseName().equalsIgnoreCase(ServiceConfiguration.TABADMINCONTROLLER.name())) {
            s_logger.info("Generating connection settings: {}, {}", connectionsYmlPath, connectionsPropertiesPath);
            writeConnectionProperties(configSettings, connectionsYmlPath, connectionsPropertiesPath, pruneOutConnectionSettingsAfterWrite);
        }
    }

    /**
     * A configured path whose file is missing gives empty settings. A missing config.topology.file
     * key throws IllegalStateException.
     */
    private IConfigurationSettings getTopologySettings(final IConfigurationSettings bootstrapConfiguration) throws IOException {

        String topologyConfigSourceFileString = bootstrapConfiguration.getString("config.topology.file");

        if (topologyConfigSourceFileString != null) {
            Path topologyConfigurationFilePath = Paths.get(topologyConfigSourceFileString);
            if (Files.exists(topologyConfigurationFilePath)) {
                s_logger.info("Loading topology settings from {}", topologyConfigurationFilePath);
                return ConfigurationSettingsImpl.newConfigurationSettingsFromFile(topologyConfigurationFilePath, CryptoProviderFactory.getNoOpCryptoProvider());
            } else {
                return ConfigurationSettingsImpl.newConfigurationSettings();
            }
        }

        throw new IllegalStateException("Could not find config.topology.file config entry in bootstrap settings.");
    }

    /**
     * This follows the same rule as the topology file. A configured but missing file gives empty
     * settings, and a missing config.ports.file key throws.
     */
    private IConfigurationSettings getAssignedPorts(final IConfigurationSettings bootstrapConfiguration) throws IOException {

        String assignedPortsFileString = bootstrapConfiguration.getString("config.ports.file");

        if (assignedPortsFileString != null) {
            Path assignedPortsFilePath = Paths.get(assignedPortsFileString);
            if (Files.exists(assignedPortsFilePath)) {
                s_logger.info("Loading port assignment from {}", assignedPortsFilePath);
                return ConfigurationSettingsImpl.newConfigurationSettingsFromFile(assignedPortsFilePath, CryptoProviderFactory.getNoOpCryptoProvider());
            } else {
                return ConfigurationSettingsImpl.newConfigurationSettings();
            }
        }

        throw new IllegalStateException("Could not find config.ports.file config entry in bootstrap settings.");
    }

    private Properties createConnectionProperties(final IConfigurationSettings configSettings, final IConfigurationSettings connections) {
        Properties properties = new Properties();

        Object pgsqlHost = connections.get("pgsql.host");
        Object pgsqlPort = connections.get("pgsql.port");

        // Without both host and port, empty properties are returned, so connections.properties is
        // written with no entries.
        if (pgsqlHost == null || pgsqlPort == null)
        {
            return properties;
        }

        String pgUrl = String.format(POSTGRES_SQL_URL_TEMPLATE, pgsqlHost.toString(), pgsqlPort.toString());

        pgUrl += JdbcUtils.formatSslQuery(
                configSettings.getBoolean("pgsql.ssl.enabled"),
                configSettings.getString("pgsql.ssl.sslmode"));

        properties.put("jdbc.url", pgUrl);
        properties.put("pgsql.host", connections.get("pgsql.host"));
        properties.put("pgsql.port", connections.get("pgsql.port").toString());

        return properties;
    }

    /*
     * Attempt to find 'worker_id' in (worker_id, config.worker_id). If not found, empty.
     */
    private Optional<String> getLocalWorkerN(IConfigurationSettings configSettings) {
        final List<String> configKeys = Arrays.asList("worker_id", "config.worker_id");
        for (final String configKey : configKeys) {
            if (configSettings.containsKey(configKey)) {
                final long workerId = configSettings.getLong(configKey);
                return Optional.ofNullable(String.format("worker%d", workerId));
            }
        }
        return Optional.empty();
    }

    /**
     * Updates an existing config map with any worker defaults that are specified in this map. The idea here is that a map
     * many contain user configuration specified as workerN.user.setting.key. The method maps this entry to user.setting.key
     * for the local worker replacing any value specified in non worker specific form.
     *
     * @param configSettings The map containing the configuration settings to be processed.
     * @param localWorkerN Number of the local worker (0-N). If this param is empty, returns immediately.
     */
    public void setupWorkerDefaults(IConfigurationSettings configSettings, final Optional<String> localWorkerN) {
        if (!localWorkerN.isPresent()) {
            s_logger.warn("Unable to find worker_id in configuration so unable to setup worker defaults.");
            return;
        }

        // Collect any worker defaults specified in the spec map, and replace non worker defaults with this value
        Map<String, Object> workerData = Maps.newHashMap();
        String workerPrefix = String.format("%s.", localWorkerN.get());
        for(Map.Entry<String, Object> entry : configSettings.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(workerPrefix)) {
                String newKey = key.substring(workerPrefix.length());
                workerData.put(newKey, entry.getValue());
            }
        }

        // searchserver.enabled is actually configured per service, so make sure worker config processing doesn't
        // interfere with that value.
        workerData.remove("searchserver.enabled");

        // Now go through and replace any value specified in the worker defaults internally
        configSettings.putAll(workerData);
    }

    /*
     * Flatten the discovered services and instances into config settings for the local worker host
     */
    private IConfigurationSettings setupServiceDiscovery( final IConfigurationSettings bootstrapConfiguration,
                                             final IConfigurationSettings configSettings,
                                             final Optional<String> localWorkerN )
    {
        if (!localWorkerN.isPresent())
        {
            s_logger.warn( "Unable to flatten service discovery info, because worker_id is not set." );
            return new ConfigurationSettingsImpl(Collections.emptyMap());
        }

        final ServiceRegistry registry;

        // Setup the underlying ServiceRegistry.
        // In a HOT fashion, we read/retrieve the service configuration from serviceInfo yml.
        if (configSettings.getBoolean( HOT_TOPOLOGY_SERVICE_REGISTRY_FEATURE_FLAG )) {
            s_logger.info( "Creating PassthroughServiceRegistry" );
            String serviceInfoRegistryDir = configSettings.getString( "config.service_discovery.dir" );
            s_logger.info( "Using ServiceRegistryInfoFile at baseDeployDir {}", serviceInfoRegistryDir );
            ServiceRegistryInfoFile file = new ServiceRegistryInfoFile( Paths.get(serviceInfoRegistryDir) );
            registry = new PassthroughServiceRegistry( file, null );
        } else {
            // In a "traditional" fashion, we derive configuration from properties and worker information
            s_logger.info( "Creating PortConfigurationServiceRegistry" );
            final Properties data = new Properties();
            configSettings.filter((k,v) -> v != null).forEach( data::put );
            registry = new PortConfigurationServiceRegistry(data);
        }

        // register ServiceRegistry and Pgsql provider to ServiceDiscoveryClient
        final ServiceDiscoveryClient client = new ServiceDiscoveryClient();
        client.register(registry, null ); // Register the service registry
        
        // Register configured Pgsql
        AppConfigMapAdapter adapter = new AppConfigMapAdapter( configSettings );
        // pgsql is registered as its own named registry, alongside the general registry.
        client.register( new LegacyPgsqlRegistry( adapter ), "pgsql" );

        // The refresh must run before findServices, so that both registries have loaded their
        // entries.
        client.refresh(true);

        // find all services & instances
        final ListMultimap<String, ServiceInstanceInfo> instanceInfo =
                ArrayListMultimap.create();

        client.findServices().stream().map( ServiceInfo::getName )
                .forEach ( service -> instanceInfo.putAll(
                    service, client.findInstances( service )
                ));


        // The instances are flattened relative to the local worker's host, taken from
        // "workerN.host".
        final String host = configSettings.getString( String.format( "%s.host", localWorkerN.get() ) );
        final Map<String, Object> flattened = ServiceDiscoveryUtils.flatten( instanceInfo, host );

        return new ConfigurationSettingsImpl(flattened);
    }

    /*
     * Get Service Registration info, and flatten into flat config settings
     */

    private IConfigurationSettings setupServiceRegistration( final IConfigurationSettings bootstrapConfiguration)
    {
        ServiceRegistrationInfo regInfo = null;
        final String dir = bootstrapConfiguration.getString( "config.registration.directory" );

        // A null or empty directory, or a file that reads as null, yields empty settings rather
        // than an error.
        if (!Strings.isNullOrEmpty( dir ))
        {
            ServiceRegistrationInfoFile srif = new ServiceRegistrationInfoFile(dir);
            regInfo = srif.read();
        }

        if (regInfo == null)
        {
            s_logger.debug( "Unable to get service registration info, generating empty registration info." );
            return new ConfigurationSettingsImpl(Collections.emptyMap());
        }

        Map<String,Object> flattened = ServiceDiscoveryUtils.flatten(regInfo);
        return new ConfigurationSettingsImpl(flattened);
    }
}
