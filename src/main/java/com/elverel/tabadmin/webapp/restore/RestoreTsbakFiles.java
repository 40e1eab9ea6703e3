package com.elverel.tabadmin.webapp.restore;

import com.google.common.base.Throwables;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.external.ExternalServiceConfigurationManager;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.configuration.assetkeys.AssetKeysFileHelper;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.util.YamlFile;
import com.elverel.tabadmin.util.ZipUtils;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.init.EnsureDefaultServices;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and checks the config.yml, asset_keys.yml, manifest.yml and keystore inside a tsbak backup
 * before a restore. Every entry goes through ZipUtils.withFileFromBackup or withFileFromBackup2,
 * so callers only ever receive parsed settings, maps or the result of their callback.
 */
@Component
public class RestoreTsbakFiles {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreTsbakFiles.class);

    static final String CONFIG_YML_FILE_NAME = "config.yml";

    static final String ASSET_KEY_YML_FILE_NAME = "asset_keys.yml";

    public static final String MANIFEST_YML_FILE_NAME = "manifest.yml";

    /**
     * Built with Paths.get so the separator matches the platform. It is the entry path looked up
     * inside the backup archive, for example keystores/tableauserver.jks on Unix.
     */
    static final String KEYSTORE_NAME = Paths.get("keystores", "tableauserver.jks").toString();

    /**
     * Backups do not record service versions, so every service added from backup topology gets
     * this same version. Version therefore never separates a live topology from a backup topology.
     */
    static final String DUMMY_VERSION = "dummyversion";

    /**
     * Matches services that every node carries whatever the user configured. Topology checks
     * negate it so these services never cause a mismatch.
     */
    static final Predicate<String> SYSTEM_SERVICE_PREDICATE =
            name -> EnsureDefaultServices.TSM_SERVICES.contains(name) || ServiceConfiguration.MAINTENANCE_SERVICES.contains(name);

    private final ServiceEnvironment m_serviceEnvironment;
    private final IGeneratedConfigurationReader m_generatedConfigurationReader;
    private final AppConfigurationBuilder m_appConfigurationBuilder;
    private final IConfigurationSettings m_baseSettings;
    private final ExternalServiceConfigurationManager m_externalServiceConfigurationManager;

    @Autowired
    public RestoreTsbakFiles(ServiceEnvironment serviceEnvironment,
                             IGeneratedConfigurationReader generatedConfigurationReader,
                             ExternalServiceConfigurationManager externalServiceConfigurationManager) {
        m_serviceEnvironment = serviceEnvironment;
        m_generatedConfigurationReader = generatedConfigurationReader;
        m_externalServiceConfigurationManager = externalServiceConfigurationManager;
        // The bootstrap settings are built once and reused as the base for every backup read. An
        // IOException here makes bean construction fail with an unchecked exception.
        TabServiceEnvironment tabServiceEnvironment = TabServiceEnvironment.newEnvironment(m_serviceEnvironment);
        try {
            m_baseSettings = new BootstrapConfigurationBuilder(tabServiceEnvironment).build();
        } catch (IOException ioe) {
            Throwables.throwIfUnchecked(ioe);
            throw new RuntimeException(ioe);
        }
        m_appConfigurationBuilder = new AppConfigurationBuilder(m_serviceEnvironment);
    }

    /* 
     * This method contains two checks for external services:
     *  - Does the current server config contain any external services ?
     *  - Does the backup config contain any external services ?
     */
    public void checkNoExternalServicesConfigured(Path tsBakFile, String configVersion) throws Exception {
        // Checks the live configuration first. The boolean passed to the exception tells the
        // caller which side holds the external service.
        IConfigurationSettings currentConfig = m_generatedConfigurationReader.readGeneratedConfig(configVersion);
        IConfiguration config = new IConfigurationSettingsAdapter(currentConfig);

        if (m_externalServiceConfigurationManager.configurationEnablesAnyExternalService(config)) {
            throw new TopologyIncludesExternalServicesException("The current config includes external services", true);
        }

        // Uses the raw config.yml from the backup with no defaults merged in. Only settings the
        // backup itself contains can trigger the second exception.
        config = new IConfigurationSettingsAdapter(extractUserConfigurationSettingsFromTsBakFile(tsBakFile));
        if (m_externalServiceConfigurationManager.configurationEnablesAnyExternalService(config)) {
            throw new TopologyIncludesExternalServicesException("The tsbak config includes external services", false);
        }
    }

    public void checkIdentityMatchingStrategyHasNotChanged(Path tsBakFile, String configVersion) throws Exception {
        IConfiguration currentConfig = new IConfigurationSettingsAdapter(m_generatedConfigurationReader.readGeneratedConfig(configVersion));

        // If shadowing is not enabled, no sense in worrying about this restriction.
        if (!currentConfig.getRequiredProperty("features.AuthnServiceShadow", Boolean.class)) {
            return;
        }

        final boolean isLegacyIdentityMatchingEnabledInBackup;
        if (tsBakFile != null) {
            IConfiguration backupConfig = new IConfigurationSettingsAdapter(extractUserConfigurationSettingsFromTsBakFile(tsBakFile));
            // An absent key counts as legacy matching enabled, which is the strictest case for the
            // check below.
            isLegacyIdentityMatchingEnabledInBackup = backupConfig.getProperty("wgserver.authentication.legacy_identity_mode.enabled", Boolean.class, Boolean.TRUE);
        } else {
            // If no tsbak file specified, fail the restoration only if the current configuration has legacy disabled.
            isLegacyIdentityMatchingEnabledInBackup = true;
        }

        // Only one transition is rejected: legacy enabled in the backup but disabled on this
        // server. Disabled in the backup passes whatever the server has.
        if (isLegacyIdentityMatchingEnabledInBackup) {
            boolean isLegacyIdentityMatchingEnabledInCurrentConfig = currentConfig.getProperty("wgserver.authentication.legacy_identity_mode.enabled", Boolean.class, Boolean.TRUE);
            if (!isLegacyIdentityMatchingEnabledInCurrentConfig) {
                throw new IncompatibleIdentityMatchingStrategyException();
            }
        }
    }

    public void checkIdentityStoreConfigurationIdentical(Path uploadedPath, String configVersion) {
        // A missing config.yml or a parse failure reaches the caller as an unchecked exception.
        // The catch below wraps checked exceptions.
        ZipUtils.withFileFromBackup2(uploadedPath, Paths.get(CONFIG_YML_FILE_NAME), configYmlPath -> {
            try {
                // create an in-memory settings object based off config.yml file from the uploaded backup
                IConfigurationSettings overrides = ConfigurationSettingsImpl
                        .newConfigurationSettingsFromFile(configYmlPath, CryptoProviderFactory.getNoOpCryptoProvider());

                // Older backups may not have a wgserver.authenticate key,
                //  we need to set a default.
                if (!overrides.containsKey("wgserver.authenticate")) {
                    LOGGER.info("No setting for {} found in incoming {}. Explicitly setting to {}",
                            "wgserver.authenticate", CONFIG_YML_FILE_NAME, "local");
                    // This default must be applied before the merge below. Otherwise a backup with
                    // no key would pick up the base setting and could falsely match or mismatch
                    // the server.
                    overrides.putString("wgserver.authenticate", "local");
                }

                // build the full configuration without crypto, pruning connections
                IConfigurationSettings toBeRestored = m_appConfigurationBuilder.buildAndPruneConnectionsNoCrypto(m_baseSettings, overrides, false);

                // create a map of properties from the backup file to compare with server
                BiPredicate<String, Object> predicate = (k, v) -> k.startsWith("wgserver.authenticate");
                // TreeMap gives a stable key order for the debug log and for the values carried in
                // the exception. Map equality does not depend on key order.
                SortedMap<String, Object> authToBeRestored = new TreeMap<>(toBeRestored.filter(predicate));

                // retrieve the current set of config.yml properties
                IConfigurationSettings currentConfig = m_generatedConfigurationReader.readGeneratedConfig(configVersion);
                
                // Both sides use the same prefix filter. Every wgserver.authenticate* key,
                // including one present on only one side, must match.
                SortedMap<String, Object> currentAuth = new TreeMap<>(currentConfig.filter(predicate));

                // compare the settings from the backup with those currently in use in the app
                // throw and stop the restore if the settings don't match
                boolean identical = currentAuth.equals(authToBeRestored);
                LOGGER.debug("isIdentityStoreConfigurationIdentical: current={}, toBeRestored={}, identical={}", currentAuth, authToBeRestored, identical);
                if (!identical) {
                    throw new IncompatibleIdentityStoreConfigurationException(authToBeRestored, currentAuth);
                }
            } catch (Exception ioe) {
                Throwables.throwIfUnchecked(ioe);
                throw new RuntimeException(ioe);
            }
        });
    }

    public void deleteTsBakFileIfNecessary(RestoreJobParam params) {
        if (params.isUploaded()) {
            // Only deletes files marked as uploaded. A failed delete throws, so the restore job
            // fails instead of leaving the file behind silently.
            boolean deleted = params.getTsbakPath().toFile().delete();
            if (!deleted) {
                throw new IllegalStateException("Could not delete backup file '" + params.getTsbakPath() + "'");
            }
        }
    }

    public void checkTopologyCompatible(Path uploadedPath, TopologyDeployment servicesOnNodes) {
        LOGGER.debug("Checking topology compatibility for {} against currently deployed: {}", uploadedPath, servicesOnNodes);

        // filter out system services from both the current topology and the topology defined in the backup
        servicesOnNodes = servicesOnNodes.filterByServiceName(SYSTEM_SERVICE_PREDICATE.negate());
        // The union of service names from both topologies is passed to each summary. A service
        // present on only one side then still shows up in both summaries and causes a mismatch.
        Set<String> allServices = new TreeSet<>(servicesOnNodes.getNodesPerService().keySet());

        IConfigurationSettings tsbakConfigSettings = extractOnlyTopologyFromTsBakFile(uploadedPath);
        TopologyDeployment tsbakTopology = constructTopologyDeploymentFromTopologyConfig(tsbakConfigSettings);
        tsbakTopology = tsbakTopology.filterByServiceName(SYSTEM_SERVICE_PREDICATE.negate());
        allServices.addAll(tsbakTopology.getNodesPerService().keySet());

        // generate topology summaries for comparison
        TopologySummary liveSummary = new TopologySummary(servicesOnNodes, allServices);
        TopologySummary tsbakSummary = new TopologySummary(tsbakTopology, allServices);

        LOGGER.debug("Topology in server: {}", liveSummary);
        LOGGER.debug("Topology in backup: {}", tsbakSummary);

        // A mismatch throws with both summaries attached. There is no partial or best-effort
        // compatibility.
        if (!liveSummary.equals(tsbakSummary)) {
            LOGGER.debug("Topologies incompatible");
            throw new IncompatibleTopologyException("Topologies are incompatible", tsbakSummary, liveSummary);
        }
    }

    static TopologyDeployment constructTopologyDeploymentFromTopologyConfig(IConfigurationSettings topologyConfig) {
        TopologyDeployment tsbakDeployment = new TopologyDeployment();
        // Copy the worker hosts from the incoming tsbak into an array of worker hosts,
        // so that any worker.X.HOST.Y configs can reference the correct worker host.
        final String [] nodes = Arrays.stream(topologyConfig.get("worker.hosts").toString().split(",")).map(String::trim).toArray(String[]::new);
        for (Map.Entry<String, Object> entry : topologyConfig.entrySet()) {
            final Matcher m = ConfigConstants.WORKER_REGEX.matcher(entry.getKey());

            // Any non-worker settings are ignored.
            if (!m.matches()) {
                continue;
            }

            // WORKER_REGEX only matched, so group(1) is the worker index. Per the key shape
            // worker.X.service.Y.config.Z, it is expected to be numeric.
            final int nodeIndex = Integer.parseInt(m.group(1));

            // Check that the node index corresponds to a valid node.
            if (nodeIndex >= nodes.length) {
                LOGGER.warn("Topology configuration to be restored references node {}, but there are only {} nodes in the topology (key: '{}')", nodeIndex, nodes.length, entry.getKey());
                continue;
            }

            final String nodeName = nodes[nodeIndex];

            // Check that the worker.X.service.Y.config.Z corresponds to a known
            // service configuration. Example: group(2) = backgrounder, group(3) = procs.
            // This is used since the config suffix is expected to match.
            final Optional<ServiceConfiguration> optionalServiceConfiguration = ServiceConfiguration.getServiceConfigurationForConfigName(m.group(2));
            if (!optionalServiceConfiguration.isPresent()) {
                continue;
            }

            final ServiceConfiguration serviceConfiguration = optionalServiceConfiguration.get();

            // Check if worker.X.service.Y.config.Z matches the expected config type suffix.
            if (!serviceConfiguration.getConfigType().getConfigNameSuffix().equals(m.group(3))) {
                continue;
            }

            // Add the config to the TopologyDeployment, if a service has a procs >1, then
            // multiple services will be added.
            switch (serviceConfiguration.getConfigType()) {
            case PROCS:
                processServiceConfiguredUsingProcs(tsbakDeployment, entry.getKey(), nodeName, serviceConfiguration.getServiceName(), entry.getValue().toString());
                break;
            case ENABLED:
                // Read with getBoolean, not toString, so a typed boolean value is handled
                // directly.
                processServiceConfiguredUsingEnabled(tsbakDeployment, entry.getKey(), nodeName, serviceConfiguration.getServiceName(),  topologyConfig.getBoolean(entry.getKey()));
                break;
            default:
                break;
        	}
        }

        // Handle any host based configurations, whose node is not given by worker.X.
        for (ServiceConfiguration serviceConfiguration : ServiceConfiguration.HOST_BASED_CONFIGURATIONS) {
            processServiceConfiguredUsingHost(tsbakDeployment, serviceConfiguration, topologyConfig);
        }

        return tsbakDeployment;
    }

    /**
     * Adds the service to the TopologyDeployment on every node named by the values of its
     * host based configuration keys. The dummy version is used since versions are not tracked
     * in the backup.
     */
    private static void processServiceConfiguredUsingHost(TopologyDeployment tsbakDeployment, ServiceConfiguration serviceConfiguration, IConfigurationSettings topologyConfig) {
        // A service can have several host keys. Each non-null value adds one instance with index 0
        // on that node.
        IConfigurationSettings forThisService = topologyConfig.filter((k, v) -> k.startsWith(serviceConfiguration.getConfigKey()) && k.endsWith(serviceConfiguration.getConfigType().getConfigNameSuffix()));
        for (Object value : forThisService.values()) {
            // The value should exist, but just to be safe, check for null.
            if (value != null) {
                final String nodeName = value.toString();
                tsbakDeployment.addService(nodeName, serviceConfiguration.getServiceName(), 0, DUMMY_VERSION);
            }
        }
    }


    /**
     * Adds a service to the TopologyDeployment with a procs>0 value, where multiple services
     * are added when procs>1. The dummy version is used since versions are not tracked in
     * the backup.
     */
    private static void processServiceConfiguredUsingProcs(TopologyDeployment tsbakDeployment, String key, final String nodeName, final String serviceName, String procs) {
        try {
            // procs of 0 or less adds nothing. A non-numeric value is only logged, so that service
            // is left out of the backup topology.
            final int numProcs = Integer.parseInt(procs);
            // Instance indexes run from 0 to numProcs-1. For example, procs=3 adds instances 0, 1
            // and 2 on the node.
            for (int i=0;i<numProcs;i++) {
                tsbakDeployment.addService(nodeName, serviceName, i, DUMMY_VERSION);
            }
        } catch (NumberFormatException e) {
            LOGGER.warn("Expected numeric value for {}, was {}", key, procs);
        }
    }

    /**
     * Adds a single instance of a service to the TopologyDeployment, since enabled=true.
     * The dummy version is used since versions are not tracked in the backup.
     */
    private static void processServiceConfiguredUsingEnabled(TopologyDeployment tsbakDeployment, String key, final String nodeName, final String serviceName, boolean enabled) {
        if (enabled) {
            tsbakDeployment.addService(nodeName, serviceName, 0, DUMMY_VERSION);
        }
    }

    public IConfigurationSettings extractOnlyTopologyFromTsBakFile(Path tsbakPath) {
        return getOnlyTopology(extractConfigurationSettingsFromTsBakFile(tsbakPath));
    }

    public IConfigurationSettings extractWithoutTopologyFromTsBakFile(Path tsbakPath) {
        return getWithoutTopology(extractConfigurationSettingsFromTsBakFile(tsbakPath));
    }

    public static IConfigurationSettings extractUserConfigWithoutTopologyFromTsBakFile(Path tsbakPath) {
        return getWithoutTopology(extractUserConfigurationSettingsFromTsBakFile(tsbakPath));
    }

    public IConfigurationSettings extractConfigurationSettingsFromTsBakFile(Path tsbakPath) {
        return ZipUtils.withFileFromBackup(tsbakPath, Paths.get(CONFIG_YML_FILE_NAME), configYmlPath -> {
            try {
                LOGGER.debug("Loading configuration from {}", tsbakPath);
                // create an in-memory settings object based off config.yml file from the uploaded backup
                IConfigurationSettings overrides = ConfigurationSettingsImpl
                        .newConfigurationSettingsFromFile(configYmlPath, CryptoProviderFactory.getNoOpCryptoProvider());
                // Older or single-node backups may omit worker.hosts. Defaulting it here keeps
                // topology construction from failing on a missing key.
                if (!overrides.containsKey("worker.hosts")) {
                    overrides.put("worker.hosts", "localhost");
                }

                // Unlike extractUserConfigurationSettingsFromTsBakFile, this merges with the
                // bootstrap base. The result holds defaults the backup never set.
                return m_appConfigurationBuilder.buildAndPruneConnectionsNoCrypto(m_baseSettings, overrides, false);

            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }
    
    /**
     * Static and free of the bean's state. It returns only what config.yml contains, still
     * encrypted, since the crypto provider is a no-op.
     */
    public static IConfigurationSettings extractUserConfigurationSettingsFromTsBakFile(Path tsbakPath) {
        return ZipUtils.withFileFromBackup(tsbakPath, Paths.get(CONFIG_YML_FILE_NAME), configYmlPath -> {
            try {
                LOGGER.info("Loading configuration from {}", tsbakPath);
                // create an in-memory settings object based off config.yml file from the uploaded backup
                return ConfigurationSettingsImpl
                        .newConfigurationSettingsFromFile(configYmlPath, CryptoProviderFactory.getNoOpCryptoProvider());

            } catch (IOException e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }

    public Map<Integer, String> extractAssetKeysFromTsBakFile(Path tsbakPath) throws FileNotFoundException {
        try {
            return ZipUtils.withFileFromBackup(tsbakPath, Paths.get(ASSET_KEY_YML_FILE_NAME), assetKeyYmlPath -> {
                LOGGER.info("Loading asset keys from {}", tsbakPath);
                return AssetKeysFileHelper.readFile(assetKeyYmlPath);
            });
        } catch (Exception e) {
            // Callers can catch FileNotFoundException for a missing entry, even when ZipUtils
            // wraps it. Other failures are rethrown unchecked.
            Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof FileNotFoundException) {
                throw (FileNotFoundException) rootCause;
            } else {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }
    }

    public Map<String, Object> extractManifestFromTsBakFile (Path tsbakPath) throws FileNotFoundException {
        try {
            return ZipUtils.withFileFromBackup(tsbakPath, Paths.get(MANIFEST_YML_FILE_NAME), manifestPath -> {
                LOGGER.info("Loading manifest from path {} ", manifestPath);
                return YamlFile.load(manifestPath);
            });
        } catch (Exception e) {
            // Same unwrapping as for asset keys: a missing manifest.yml surfaces as
            // FileNotFoundException.
            Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof FileNotFoundException) {
                throw (FileNotFoundException) rootCause;
            } else {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }

    }

    public static <T, E extends Throwable> T withKeyStoreFromTsbakFile(Path tsbakPath, ZipUtils.IFunctionThatThrows<Path, T, E> action)
            throws FileNotFoundException, E {
        try {
            // The action receives the extracted keystore path. Any unchecked error from it is
            // rethrown as is, and checked errors are wrapped unless caused by
            // FileNotFoundException.
            return ZipUtils.withFileFromBackup(tsbakPath, Paths.get(KEYSTORE_NAME), action);
        } catch (Exception e) {
            Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof FileNotFoundException) {
                throw (FileNotFoundException) rootCause;
            } else {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Invoke the consumer of a configuration settings object that is decrypted with the
     * keystore from the tsbak.  This is useful for extracting settings 
     * for tasks that occur before the system has fully restored the keystore from the tsbak.
     * 
     * @param tsbakPath the path of the tsbak to read from
     * @param keysToDecrypt the set of keys in the configuration settings that should be decrypted.
     * @param action the action to invoke that receives the configuration settings.
     * @return the value that the provided callback returns
     * @throws FileNotFoundException if the keystore or configuration settings files could not be found
     * @throws E if the callback throws.
     */
    public static <T, E extends Throwable> T withDecryptedUserConfigFromTsbakFile(Path tsbakPath, Set<String> keysToDecrypt,
            ZipUtils.IFunctionThatThrows<IConfigurationSettings, T, E> action)
            throws FileNotFoundException, E {
        // Read before the keystore is opened, so a missing config.yml fails without a temp
        // directory ever being made.
        IConfigurationSettings configFromBackup = extractUserConfigurationSettingsFromTsBakFile(tsbakPath);
        try {
            return RestoreTsbakFiles.withKeyStoreFromTsbakFile(tsbakPath, keyStorePath -> {
                Path temporaryKeystoreDirectory = null;
                Path temporaryKeystore = null;
                try {
                    // Copy the keystore to a temporary path on disk.
                    temporaryKeystoreDirectory = Files.createTempDirectory("keystores");
                    temporaryKeystore = temporaryKeystoreDirectory.resolve("tableauserver.jks");
                    Files.copy(keyStorePath, temporaryKeystore);

                    IConfigurationCryptoProvider cryptoProvider = getCryptoProvider(configFromBackup, temporaryKeystore);

                    // Create a configuration settings to hold the decrypted values
                    IConfigurationSettings partiallyDecryptedConfig = ConfigurationSettingsImpl.newConfigurationSettings(configFromBackup);
                    
                    // Loop over the configuration settings from disk and decrypt those that are required
                    configFromBackup.forEach((k,v) -> {
                        if (keysToDecrypt.contains(k)) {
                            partiallyDecryptedConfig.put(k, cryptoProvider.decryptValueIfNecessary(k, v));
                        }
                    });

                    return action.apply(partiallyDecryptedConfig);
                } finally {
                    // Delete the deployed keystore
                    if (temporaryKeystore != null && temporaryKeystore.toFile().exists()) {
                        Files.delete(temporaryKeystore);
                    }
                    if (temporaryKeystoreDirectory != null) {
                        FileUtils.deleteQuietly(temporaryKeystoreDirectory.toFile());
                    }
                }
            });
        } catch (Throwable e) {
            Throwable rootCause = Throwables.getRootCause(e);
            if (rootCause instanceof FileNotFoundException) {
                throw (FileNotFoundException) rootCause;
            } else {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }
    }

    private static IConfigurationCryptoProvider getCryptoProvider(IConfigurationSettings configFromBackup, Path keystore)
            throws IOException {
        // Works on a copy so the caller's settings keep their original keystore directory.
        IConfigurationSettings configWithCryptoSettingsFromBackup = configFromBackup.newCopy();
        configWithCryptoSettingsFromBackup.putString("service.keystores.dir", keystore.getParent().toAbsolutePath().toString());
        return CryptoProviderFactory.constructConfigurationCryptoProviderFromWorkgroupConfigSettings(configWithCryptoSettingsFromBackup);
    }

    /**
     * Specifically keep only the topology config of worker.* keys
     *
     * @param configurationSettings the configuration settings which might have `worker.*` keys
     * @return all the configurationSettings that match the topology filter
     */
    static IConfigurationSettings getOnlyTopology(IConfigurationSettings configurationSettings) {
        return configurationSettings.filter(getTopologyFilter());
    }

    /**
     * Specifically filter out the topology config of worker.* keys
     *
     * @param configurationSettings the configuration settings which might have `worker.*` keys
     * @return all the configurationSettings that do not match the topology filter
     */
    static IConfigurationSettings getWithoutTopology(IConfigurationSettings configurationSettings) {
        return configurationSettings.filter(getTopologyFilter().negate());
    }

    /**
     * Creates the Topology matching filter.
     *
     * @return a predicate used to identify configuration proper to topology
     */
    private static BiPredicate<String, Object> getTopologyFilter() {
        // Worker port settings match the worker pattern but are kept out of topology, so they stay
        // with the non-topology settings.
        return (k, v) -> matchesTopologyConfig(k) && !matchesPortConfig(k);
    }

    /**
     * Check if the given config key pertains to a worker port setting.
     *
     * @param key Configuration key used to configure Agent
     * @return True if the key matches the worker service port pattern.
     */
    private static boolean matchesPortConfig(String key) {
        return ConfigConstants.WORKER_SERVICE_PORT.matcher(key).matches();
    }

    /**
     * Check if the given config key pertains a configuration setting specific to a worker (i.e. following pattern worker.X.*)
     *
     * @param key Configuration key used to configure Agent (e.g. worker.2.HOST)
     * @return True if the key pertains to worker host name or worker service configurations.
     */
    private static boolean matchesTopologyConfig(String key) {
        return "worker.hosts".equals(key) || ConfigConstants.WORKER_REGEX.matcher(key).matches() || matchesHostBasedConfiguration(key);
    }

    /**
     * Used for services where the node is not determined by worker.X.  Instead
     * the node is configured through the value of the service's host based keys.
     *
     * @return true if the key exists for any host based configuration.
     */
    private static boolean matchesHostBasedConfiguration(String key) {
        for (ServiceConfiguration hostBasedConfig : ServiceConfiguration.HOST_BASED_CONFIGURATIONS) {
            if (key.startsWith(hostBasedConfig.getConfigKey()) && key.endsWith(hostBasedConfig.getConfigType().getConfigNameSuffix())) {
                return true;
            }
        }
        return false;
    }

    public static class IncompatibleIdentityMatchingStrategyException extends RuntimeException {}

    public static class IncompatibleIdentityStoreConfigurationException extends RuntimeException {
        private final SortedMap<String, Object> m_inBackup;
        private final SortedMap<String, Object> m_onServer;
        public IncompatibleIdentityStoreConfigurationException(SortedMap<String, Object> inBackup, SortedMap<String, Object> onServer) {
            m_inBackup = inBackup;
            m_onServer = onServer;
        }

        public SortedMap<String, Object> getIdentityStoreConfigInBackup() {
            return m_inBackup;
        }

        public SortedMap<String, Object> getIdentityStoreConfigOnServer() {
            return m_onServer;
        }
    }
}
