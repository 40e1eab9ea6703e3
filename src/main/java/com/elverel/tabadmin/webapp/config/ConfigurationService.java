package com.elverel.tabadmin.webapp.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.IServiceEnvironment;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.validation.ConfigValidationProcessor;
import com.elverel.tabadmin.configuration.validation.ConfigValidationResultCollection;
import com.elverel.tabadmin.configuration.validation.PortsConfigValidation;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.util.ConfigurationFileServiceHelper;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.InternalServerErrorRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.exceptions.ValidationException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.ConfigEntityRegistry;
import com.elverel.tabadmin.webapp.impl.IConfigEntityFunctions;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ZNodeChildrenReaper;
import com.elverel.tabadmin.webapp.viewmodels.ConfigurationEntityDataType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tdfs.client.FileStoreService;
import com.elverel.tdfs.thrift.interfaces.filestore.FolderIdAlreadyTransferredException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.val;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressFBWarnings(value = "SLF4J_PLACE_HOLDER_MISMATCH", justification = "TFS 1187608")
public class ConfigurationService implements IConfigurationService
{
    private static Logger s_logger = LoggerFactory.getLogger(ConfigurationService.class);

    private IConfigurationStore m_userConfigurationStore;
    private IGeneratedConfigurationReader m_generatedConfigurationReader;
    private NodeInfoService m_nodeInfoService;
    private ClusterPropertiesService m_clusterPropertiesService;
    private ConfigValidationProcessor m_configValidationProcessor;
    private IServiceEnvironment m_serviceEnvironment;
    private ConfigFormatValidationService m_configFormatValidationService;
    private ZNodeChildrenReaper m_reaper;

    /**
     * Binding the configuration service to the filestore
     */
    @Autowired
    private FileStoreService m_cfsClient;

    // Constant defines
    private static final String WGSERVER_AUTHENTICATE = "wgserver.authenticate";
    private static final String SERVERAUTHORIZATIONTORUN_ENABLED = "serverauthorizationtorun.enabled";
    private static final String VALIDATION_ERROR_KEY = "errors.configuration.summary";

    @Autowired
    public ConfigurationService(IConfigurationStore userConfigurationStore,
        IGeneratedConfigurationReader generatedConfigurationReader,
        NodeInfoService nodeInfoService,
        ClusterPropertiesService clusterPropertiesService,
        ConfigValidationProcessor configValidationProcessor,
        ServiceEnvironment serviceEnvironment,
        ConfigFormatValidationService configFormatValidationService,
        ZNodeChildrenReaper reaper)
    {
        m_userConfigurationStore = userConfigurationStore;
        m_generatedConfigurationReader = generatedConfigurationReader;
        m_nodeInfoService = nodeInfoService;
        m_clusterPropertiesService = clusterPropertiesService;
        m_configValidationProcessor = configValidationProcessor;
        m_serviceEnvironment = serviceEnvironment;
        m_configFormatValidationService = configFormatValidationService;
        m_reaper = reaper;
    }

    @Override
    public void mergePendingConfiguration(Map<String, Object> defaultConfig) throws Exception
    {
        // A null value in the map means "delete this key"; the map is split into values to set and
        // keys to delete before merging.
        mergePendingConfigWithRetry(getDefaultConfigDeltas(defaultConfig),getDeleteDefaultConfigs(defaultConfig),
                Optional.empty(),3);
    }

    @Override
    public void mergePendingConfiguration(Map<String, Object> defaultConfigDeltas,  Collection<String> deleteDefaultConfigs) throws Exception
    {
        mergePendingConfigWithRetry(defaultConfigDeltas, deleteDefaultConfigs , Optional.<IConfigurationCryptoProvider>empty(),3);
    }

    private void mergePendingConfigWithRetry(Map<String, Object> defaultConfigDeltas, Collection<String> deleteDefaultConfigs,
            Optional<IConfigurationCryptoProvider> cryptoProvider, int retries) throws Exception {

        // Format validation runs once before the retry loop, so a malformed delta fails without
        // touching the store and retries never repeat validation.
        m_configFormatValidationService.validateSuggestedConfiguration("0", defaultConfigDeltas, cryptoProvider);

        // Only BadVersionException is retried, which is the ZooKeeper signal that another writer
        // changed the node between read and write; any other failure propagates at once. With 3
        // retries the merge runs at most four times, backing off from 100 ms up to a 5 s cap.
        Failsafe.with(new RetryPolicy().retryOn(ImmutableList.of(KeeperException.BadVersionException.class))
                .withMaxRetries(retries)
                .withBackoff(100, 5000, TimeUnit.MILLISECONDS))
                .onRetry(failure -> s_logger.warn("Caught Exception: {}, trying again to merge keys.",
                        failure.getMessage())).run(() -> m_userConfigurationStore.mergeConfig("0", defaultConfigDeltas, deleteDefaultConfigs, cryptoProvider));
    }

    /**
     * Merges the given config into the pending configuration using the given crypto provider,
     * without format validation or retries. Keys with null values are deleted.
     */
    @Override
    public void mergePendingConfigurationForKeyRoll(Map<String, Object> defaultConfig,
                                                    IConfigurationCryptoProvider cryptoProvider) throws Exception
    {
        m_userConfigurationStore.mergeConfig("0",
                                             getDefaultConfigDeltas(defaultConfig),
                                             getDeleteDefaultConfigs(defaultConfig),
                                             Optional.of(cryptoProvider));
    }

    @Override
    public void updatePendingConfiguration(IClusterConfiguration newConfig) throws Exception
    {
        m_userConfigurationStore.writeConfig("0", newConfig);
    }

    public IConfigurationSettings processEntities(Map<String, ConfigurationEntityDataType> entities,
                                                     ConfigEntityRegistry registry) throws Exception
    {
        return processEntities(entities, registry, getPendingConfiguration());
    }

    /***
     * Merges entities into the given settings.
     *
     * Read through the function carefully before modifying it.
     *
     * This function:
     * Validates each entity against all other entities and the given settings
     * so that a future merge of a set of colliding entities does not cause errors
     * Merges all Entities into a single set of Keys that can be persisted
     * Returns the keys to be persisted and does NOT persist them
     *
     * The order of operations expressed above (validate separately from merging)
     * is necessary to ensure that multiple entities don't define keys with the same prefix such that
     * one entity will later remove the keys that another entity defines during a merge operation,
     * resulting in a state where not all keys are defined and the config is in an invalid state
     */
    public IConfigurationSettings processEntities(Map<String, ConfigurationEntityDataType> entities,
                                                  ConfigEntityRegistry registry,
                                                  IConfigurationSettings settingsForValidation) throws Exception
    {
        // Make a copy of the settingsForValidation to ensure that we can add keys to it
        // that would result from a merge without adding the keys to the state read in initially
        settingsForValidation = settingsForValidation.newCopy();

        // First all entities must be validated
        // This must be done before any merging to ensure that the entity set is valid
        // we take a copy so we can add keys / validate our overall set
        // of pending config before we persist any changes
        for (val entry : entities.entrySet())
        {
            // The registry is keyed by entity id; an unknown id yields null, which the next check
            // turns into a not-found error before the cast result is used.
            val fn = (IConfigEntityFunctions<ConfigurationEntityDataType>) registry.get(entry.getKey());
            ensureEntityFunctionIsWritableAndNotNull(fn, entry.getKey());
            // Every entity's keys are merged into the copy before any entity is validated, so each
            // validation sees the combined result and can catch keys from one entity that
            // another's merge would remove.
            settingsForValidation.mergeWith(fn.toKeys(entry.getValue()));
        }

        // Entity keys will be merged into this set of settings, which can be persisted
        val keysToMerge = ConfigurationSettingsImpl.newConfigurationSettings();

        // Validate entity changes
        for (val entry : entities.entrySet())
        {
            val entityId = entry.getKey();
            val entityData = entry.getValue();

            // The entity function is looked up and checked again here because this loop must not
            // rely on state left by the first loop.
            val fn = (IConfigEntityFunctions<ConfigurationEntityDataType>) registry.get(entityId);
            ensureEntityFunctionIsWritableAndNotNull(fn, entityId);

            // 1. Validate the entity against the settings combined from all entities
            fn.validate(entityData, settingsForValidation);

            // 2. Perform any entity specific actions
            fn.performEntitySpecificActions(entityData);

            // 3. Generate keys representing the entity and stage them to be merged into the pending config
            keysToMerge.mergeWith(fn.toKeys(entityData));
        }

        // The returned keys hold only what the entities generate; nothing is persisted here, and
        // the caller decides whether to write them.
        return keysToMerge;
    }

    private void ensureEntityFunctionIsWritableAndNotNull(IConfigEntityFunctions<ConfigurationEntityDataType> fn, String entityId)
    {
        if (fn == null)
        {
            s_logger.error("Unable to find an configuration entity matching the name {}", entityId);
            throw new ResourceNotFoundException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.detail.entity", entityId);
        }

        if (fn.isReadOnly())
        {
            s_logger.debug("Unsupported set request for read only entity {}", entityId);

            throw new RestException(RestApiErrorResponseCode.METHOD_NOT_ALLOWED,
                                    "errors.method_not_allowed.summary",
                                    "errors.method_not_allowed.detail");
        }

        // Entities that may not be set before initialization are rejected while the cluster
        // reports Uninitialized; other states let them through.
        if (!fn.canSetBeforeInitialization() && m_clusterPropertiesService.getInitializationState() == InitializationStateType.Uninitialized)
        {
            s_logger.debug("Attempted to set the entity {}, which is not permitted to be set before the server is initialized", entityId);
            throw new RestException(RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                                    "errors.initialization_required",
                                    "errors.method_not_allowed.detail");
        }
    }

    /** Validates the pending configuration and promotes it to the next version number */
    @Override
    public String promotePendingChanges() throws Exception
    {
        // The licensing check runs in every state, while the identity-store check below is skipped
        // before initialization, so the authentication setting may still be chosen then.
        validateLicensingServiceTypeNotModified();
        if (m_clusterPropertiesService.getInitializationState() != InitializationStateType.Uninitialized)
        {
            validateIdentityStoreNotModified();
        }
        validatePendingConfiguration();

        // remove config versions that are no longer in use
        m_reaper.reap(getDeletableConfigVersions(), m_userConfigurationStore::deleteConfig);

        final String nextVersion = getNextVersionAndIncrement();
        m_userConfigurationStore.promoteVersion("0", nextVersion);
        return nextVersion;
    }

    /** The list of version numbers that may be deleted because they are neither in use by a node nor pending */
    private List<String> getDeletableConfigVersions() throws Exception
    {
        final Set<String> versionsInUse = getCurrentConfigurationVersions();
        // The pending version "0" is added to the in-use set so the reaper never deletes it, even
        // though no node reports it as its version.
        versionsInUse.add("0");
        // The versions that may be deleted are those not used by any node and not pending, sorted
        // by their integer value.
        return ZNodeChildrenReaper.getDeletableVersionsSortedByInt(getVersions(), versionsInUse);
    }

    @Override
    public void promotePendingChanges(String version) throws Exception
    {

        Preconditions.checkArgument(!Strings.isNullOrEmpty(version), "new version must not be empty");
        Preconditions.checkArgument(!version.equals("0") ,"new version must be different than the pending version");

        validateLicensingServiceTypeNotModified();
        if (m_clusterPropertiesService.getInitializationState() != InitializationStateType.Uninitialized)
        {
            validateIdentityStoreNotModified();
        }
        validatePendingConfiguration();
        // An existing version number is never overwritten; promoting to it is logged and skipped,
        // which makes repeated calls with the same version idempotent.
        if (!getVersions().contains(version))
        {
            m_userConfigurationStore.promoteVersion("0", version);
        }
        else
        {
            s_logger.info("configuration version {} is already existed, promotePendingChanges perform no-ops.", version);
        }
    }

    @Override
    public String setRequestedVersion(String version) throws Exception
    {
        // Version is the pending configuration
        if ("0".equals(version))
        {
            throw new RestException(RestApiErrorResponseCode.METHOD_NOT_ALLOWED,
                                    "errors.method_not_allowed.summary",
                                    "errors.method_not_allowed.detail");
        }

        // Can't request a version that doesn't exist
        if (!getVersions().contains(version))
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
        }

        // Only the requested version changes; the next-version counter is read and written back as
        // it was. Reading and then writing is not one atomic step, unlike the counter update.
        val versionInfo = m_userConfigurationStore.writeVersionInfo(new VersionInfo(version,
            m_userConfigurationStore.readVersionInfo().getNextVersion()));

        return versionInfo.getRequestedVersion();
    }

    @Override
    public String getRequestedVersion()
    {
        try
        {
            return m_userConfigurationStore.readVersionInfo().getRequestedVersion();
        }
        // No version info data.
        catch (KeeperException.NoNodeException e)
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version_info");
        }
        catch (Exception e)
        {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public IConfigurationSettings getPendingConfiguration() throws Exception
    {
        val pending = getGeneratedConfiguration("0");
        if (!pending.isPresent())
        {
            InternalServerErrorRestException e = new InternalServerErrorRestException();
            s_logger.error("Failed to read pending configuration from the configuration store.", e);
            throw e;
        }

        return pending.get();
    }

    @Override
    public IConfigurationSettings getRequestedConfiguration() throws Exception
    {
        val requested = getGeneratedConfiguration(getRequestedVersion());
        if (!requested.isPresent())
        {
            InternalServerErrorRestException e = new InternalServerErrorRestException();
            s_logger.error("Failed to read requested configuration from the configuration store.", e);
            throw e;
        }

        return requested.get();
    }

    @Override
    public Optional<IConfigurationSettings> getGeneratedConfiguration(String configVersion) throws Exception
    {
        return Optional.ofNullable(m_generatedConfigurationReader.readGeneratedConfig(configVersion));
    }

    @Override
    public Optional<IClusterConfiguration> getUserConfiguration(String configVersion) throws Exception
    {
        return Optional.ofNullable(m_userConfigurationStore.readConfig(configVersion));
    }

    @Override
    public IClusterConfiguration getPendingUserConfiguration() throws Exception
    {
        return m_userConfigurationStore.readConfig("0");
    }

    @Override
    public Collection<String> getVersions() throws Exception
    {
        return m_userConfigurationStore.getVersions();
    }

    @Override
    public void deleteConfiguration(String configVersion) throws Exception
    {

        // Cannot delete the pending version
        if ("0".equals(configVersion))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.ENTITY_IN_USE,
                                                    "errors.resource_conflict.detail.cannot_delete_version_in_use",
                                                    configVersion);
        }

        // Cannot delete any version which is currently in use,
        // check that no node is using this configuration version.
        boolean configInUse = false;
        // Versions reported by any node count as in use, as does the requested version; both are
        // refused with the same conflict error as "0".
        if (this.getCurrentConfigurationVersions().contains(configVersion))
        {
            configInUse = true;
        }
        // Cannot delete the requested version
        if ((configInUse) || (this.getRequestedVersion().equals(configVersion)))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.ENTITY_IN_USE,
                                                    "errors.resource_conflict.detail.cannot_delete_version_in_use",
                                                    configVersion);
        }

        Optional<IClusterConfiguration> settings = getUserConfiguration(configVersion);
        if (!settings.isPresent())
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", configVersion);
        }
        else
        {
            m_userConfigurationStore.deleteConfig(configVersion);
        }
    }

    @Override
    public long triggerReconfigure() throws Exception
    {
        Map<String, Object> defaultConfigDeltas = new HashMap<String, Object>();
        // Writing a fresh timestamp into every in-use version changes each node's config, which is
        // what prompts a reconfigure.
        defaultConfigDeltas.put("config.timestamp",
                LocalDateTime.now().toString());
        List<Long> mtimes = new LinkedList<>();
        for (String version : getCurrentConfigurationVersions())
        {
            s_logger.debug("Setting config.timestamp for configuration version " + version);
            ZNode<byte[]> znode = m_userConfigurationStore.mergeConfig(version,
                    defaultConfigDeltas, null, Optional.<IConfigurationCryptoProvider>empty());
            mtimes.add(znode.getStat().getMtime());
        }
        // Returns the earliest modification time among the touched versions. If no node reports a
        // version, the list is empty and get() throws NoSuchElementException.
        return mtimes.stream().min(Long::compare).get();
    }

    @Override
    public String mergePendingPromotePendingSetRequestedAndUpdateNodes(Map<String, Object> defaultConfig) throws Exception
    {
        mergePendingConfiguration(defaultConfig);
        return promotePendingSetRequestedAndUpdateNodes();
    }

    @Override
    public String promotePendingSetRequestedAndUpdateNodes() throws Exception {

        String requestedVersion = getRequestedVersion();
        // Both get() calls assume the requested and pending configurations exist; an empty
        // Optional throws NoSuchElementException.
        IClusterConfiguration requestedConfig = getUserConfiguration(requestedVersion).get();
        IClusterConfiguration pendingConfig = getUserConfiguration("0").get();

        // The timestamp is ignored when comparing the requested and pending configurations.
        Set<String> differences= requestedConfig.findDifferences(pendingConfig, Sets.newHashSet("config.timestamp"), true);
        if (!differences.isEmpty()) {
            // The order matters: promote first to obtain the new number, then make it requested,
            // then record it as the nodes' current version.
            String newVersion = promotePendingChanges();
            setRequestedVersion(newVersion);
            m_nodeInfoService.setCurrentConfigurationVersion(newVersion);
            return newVersion;
        } else {
            m_nodeInfoService.setCurrentConfigurationVersion(requestedVersion);
            return requestedVersion;
        }

    }

    @Override
    public Set<String> getCurrentConfigurationVersions()
    {
        // Nodes without a configuration version are skipped, so duplicate versions collapse in the
        // set; the set is mutable, and callers add to it.
        return m_nodeInfoService.getAllNodeInfo().values().stream()
            .filter(nodeInfoType -> nodeInfoType.getConfigurationVersion() != null)
            .map(NodeInfoType::getConfigurationVersion)
            .collect(Collectors.toSet());
    }

    @Override
    public long getConfigMtime(String version) throws Exception
    {
        return m_userConfigurationStore.getConfigMtime(version);
    }

    /**
     * Get next version string and persist incremented next version to zookeeper.
     *
     * @return next available version
     */
    public String getNextVersionAndIncrement() throws Exception
    {
        // The holder starts at -1 so that a callback that never ran would surface as version "-1"
        // rather than a real number.
        final AtomicInteger intHolder = new AtomicInteger(-1);

        // Reads and bumps the next-version counter in one atomic update; the lambda may run more
        // than once if the store retries, so only the last value it saw is kept in the holder.
        // Example: stored next version 7 returns "7" and leaves 8 stored, with the requested
        // version unchanged.
        m_userConfigurationStore.updateVersionInfoAtomically(versionInfo -> {
                int nextVersion = versionInfo.getNextVersion();
                intHolder.set(nextVersion);
                return new VersionInfo(versionInfo.getRequestedVersion(), nextVersion + 1);
            }
        );

        return String.valueOf(intHolder.get());
    }

    public List<String> getSecretKeys()
    {
        List<String> secretKeys = new ArrayList<String>();
        secretKeys.addAll(Arrays.asList(ConfigConstants.SERVER_CONFIG_KEYS_REQUIRING_KEY_GENERATOR));
        return secretKeys;
    }

    /**
     * Saves each file under the data directory with its hash in the name, records that name
     * in the pending configuration under the given config key and uploads the file to the
     * TDFS file store service.
     */
    @Override
    public void uploadConfigurationFiles(Map<String, File> files) throws Exception
    {

        for (Map.Entry<String, File> entry : files.entrySet())
        {

            String cfsKey = entry.getKey();
            File configFile = entry.getValue();

            s_logger.debug("Received upload config file request for  {}", configFile.getName());

            Path dataDir = m_serviceEnvironment.getDataDir();
            Path configFilesDir = dataDir.resolve("configFiles");

            // The file is copied under dataDir/configFiles with its hash in the name, so identical
            // content produces the same name across uploads.
            File renamedFile = ConfigurationFileServiceHelper.renameFileWithHashAndSaveInController(configFilesDir, configFile, null, configFile.getName());

            // Store the file name in zookeeper entity mapping it to the config key
            // Upload the file in Cluster File Store
            storeConfigFileHashInZK(renamedFile.getName(), cfsKey);
            try
            {
                m_cfsClient.uploadFile(renamedFile.getName(), renamedFile, "configuration");
            }
            // The file is already in CFS
            catch (FolderIdAlreadyTransferredException ex)
            {
                s_logger.debug("The file {} is already uploaded to CFS. So skipping the upload again ", renamedFile.getName());
            }
            catch (Exception e)
            {
                // Any other upload failure ends the loop, so files later in the map are neither
                // stored nor uploaded.
                throw new RuntimeException("Cannot upload file " + renamedFile.getName() + " to CFS.");
            }
        }
    }

    public void verifyKeysAlreadyExistInConfiguration(final Set<String> configDeltas, ConfigEntityRegistry configEntityRegistry)
            throws Exception
    {
        // The full list of config keys is built from the list of keys contained in all the entities in the configuration
        // registry combined with the list of keys in the current config
        Set<String> allCurrentKeys = getAllCurrentConfigKeys(configEntityRegistry);

        // A key is accepted if it is present in the requested configuration or backs any
        // registered entity; all unknown keys are reported together.
        String[] nonDefaultKeys = configDeltas.stream().filter(suggestedKey -> !allCurrentKeys.contains(suggestedKey)).toArray(String[]::new);
        if (nonDefaultKeys.length != 0)
        {
            throw new RestException(RestApiErrorResponseCode.UKNOWN_KEY_ERROR, VALIDATION_ERROR_KEY, "errors.configuration.unrecognized_config_key", Arrays.toString(nonDefaultKeys));
        }
    }

    public Map<String, Object> findCloselyMatchingConfigKeys(final String givenKey, ConfigEntityRegistry configEntityRegistry) throws Exception
    {
        Set<String> currentKeys = getAllCurrentConfigKeys(configEntityRegistry);

        // Use ConfigurationKeyTypoHelper to get keys from current keys that closely matches the given key
        Map<String, Integer> closeKeys = ConfigurationKeyTypoHelper
                .getSimilarKeys(givenKey, currentKeys);

        // get the setting values for the keys that have been matched above
        IConfigurationSettings currentFullConfig = getRequestedConfiguration();

        // ordered by the value returned for each matched key
        Map<String, Object> closestMatchedKeyValues = new LinkedHashMap<>();
        // Matches are ordered by ascending score from getSimilarKeys; the LinkedHashMap keeps that
        // order for the caller.
        closeKeys.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue())
                .forEachOrdered(ent -> closestMatchedKeyValues.put(ent.getKey(), currentFullConfig.get(ent
                        .getKey())));

        return closestMatchedKeyValues;
    }

    private Set<String> getAllCurrentConfigKeys(ConfigEntityRegistry configEntityRegistry) throws Exception
    {
        IConfigurationSettings currentConfig = getRequestedConfiguration();
        Set<String> allEntityKeys = new HashSet<>();
        configEntityRegistry.keySet().stream()
                .forEach(fn -> configEntityRegistry.get(fn).backingConfigKeys().stream()
                        .forEach(key -> allEntityKeys.add(key)));

        Set<String> allKeys = new HashSet<>(currentConfig.keySet());
        allKeys.addAll(allEntityKeys);

        return ImmutableSet.copyOf(allKeys);
    }

    private void validateIdentityStoreNotModified() throws Exception
    {
        IClusterConfiguration pendingSettings = m_userConfigurationStore.readConfig("0");
        IClusterConfiguration requestedSettings = m_userConfigurationStore.readConfig(getRequestedVersion());

        // When no requested configuration exists yet there is nothing to compare with, so the
        // check passes.
        if (requestedSettings == null)
        {
            return;
        }

        val requestedWgAuthenticate = requestedSettings.tryGetSharedValueWithoutOverrides(WGSERVER_AUTHENTICATE, String.class);
        val pendingWgAuthenticate = pendingSettings.tryGetSharedValueWithoutOverrides(WGSERVER_AUTHENTICATE, String.class);

        // The change is refused only if both versions set the shared value and the values differ;
        // adding or removing the key is allowed.
        if (requestedWgAuthenticate.isPresent() && pendingWgAuthenticate.isPresent() &&
                !requestedWgAuthenticate.get().equals(pendingWgAuthenticate.get()))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.IDENTITY_STORE_ALREADY_INITIALIZED,
                                                    "errors.resource_conflict.detail.identity_store_already_initialized");
        }

    }

    private void validateLicensingServiceTypeNotModified() throws Exception
    {
        IClusterConfiguration pendingSettings = m_userConfigurationStore.readConfig("0");
        IClusterConfiguration requestedSettings = m_userConfigurationStore.readConfig(getRequestedVersion());

        if (requestedSettings == null)
        {
            return;
        }

        val requestedServerAuthorizationToRunEnabled = requestedSettings.tryGetSharedValueWithoutOverrides(SERVERAUTHORIZATIONTORUN_ENABLED, String.class);
        val pendingServerAuthorizationToRunEnabled = pendingSettings.tryGetSharedValueWithoutOverrides(SERVERAUTHORIZATIONTORUN_ENABLED, String.class);

        // As with the identity check, this fails only when both values are present and differ.
        if (requestedServerAuthorizationToRunEnabled.isPresent() && pendingServerAuthorizationToRunEnabled.isPresent() &&
                !requestedServerAuthorizationToRunEnabled.get().equals(pendingServerAuthorizationToRunEnabled.get()))
        {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.LICENSING_SERVICE_TYPE_CHOICE_CANNOT_BE_CHANGED,
                                                    "errors.resource_conflict.detail.licensing_service_type_choice_cannot_be_changed");
        }
    }

    private void validatePendingConfiguration() throws Exception
    {
        validateParameterizedConfig();
        validatePortsAreIntegers();
    }

    private void validateParameterizedConfig() throws Exception
    {
        //  Use Pending settings for validation
        IConfigurationSettings pendingSettings = getPendingConfiguration();

        ConfigValidationResultCollection results = m_configValidationProcessor.validate(pendingSettings);

        if (!results.isValid())
        {
            throw new ValidationException("ConfigValidationError");
        }
    }

    private void validatePortsAreIntegers() throws Exception
    {
        // Returns offending port keys mapped to their values; an empty map means every port parses
        // as an integer.
        Map<String, Object> violations = PortsConfigValidation.validatePortFormat(getPendingConfiguration());

        if (!violations.isEmpty())
        {
            s_logger.error("Invalid port configs found: {}", violations);
            String commaSeparatedKeysInError = String.join(",", violations.keySet());
            throw new RestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                    VALIDATION_ERROR_KEY,
                    "errors.configuration.invalid_format.integer.detail",
                    commaSeparatedKeysInError);
        }
    }
    /**
     * Stores the hashed file name under the given config key in the pending configuration
     * @param fileNameWithHash the original file name along with the hash
     * @param configKeyMapping the config key in zookeeper that corresponds to the file
     */
    private void storeConfigFileHashInZK(String fileNameWithHash, String configKeyMapping) throws Exception
    {
        Map<String, Object> defaultConfig = new HashMap<String, Object>();
        defaultConfig.put(configKeyMapping, fileNameWithHash);
        mergePendingConfiguration(defaultConfig);
    }

    // Allows the cfs client to be set directly
    public void setCfsClient(FileStoreService cfsClient)
    {
        this.m_cfsClient = cfsClient;
    }

    private static Map<String, Object> getDefaultConfigDeltas(Map<String, Object> defaultConfig)
    {
        Map<String, Object> defaultConfigDeltas = new HashMap<>();
        defaultConfig.forEach((k, v) -> {
            if (v != null)
            {
                defaultConfigDeltas.put(k, v);
            }
        });
        return defaultConfigDeltas;
    }

    private static Set<String> getDeleteDefaultConfigs(Map<String, Object> defaultConfig)
    {
        Set<String> deleteDefaultConfigs = new HashSet<>();
        defaultConfig.forEach((k, v) -> {
            if (v == null)
            {
                deleteDefaultConfigs.add(k);
            }
        });
        return deleteDefaultConfigs;
    }

    @Override
    public void deleteUnusedVersionsNotModifiedSince(long mTime) throws Exception
    {
        // The current versions of configuration that exists in zookeeper
        Collection<String> configurationVersions = getVersions();

        // The version of the deployed configuration
        String deployedVersion = getRequestedVersion();
        s_logger.debug("Current deployed configuration version is {}", deployedVersion);

        // list of removed configurations
        Collection<String> removedConfigurationVersion = new ArrayList<String>();

        java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        for (String version : configurationVersions)
        {
            // The deployed and pending versions are never candidates; versions used by nodes are
            // refused later inside deleteConfiguration.
            if (!version.equals(deployedVersion) && !version.equals("0")
                    && checkConfigurationExpire(version, mTime))
            {
                // The date is formatted only for the log line; expiry itself compares raw
                // millisecond values.
                String dateTimeString = formatter.format(new Date(mTime));
                s_logger.debug("Configuration version {} is unused and is not modified since {}. "
                        + "Removing it from zookeeper", version, dateTimeString);
                // A failed delete, for example of a version still in use, is logged and the loop
                // goes on, yet the version is still added to the removed count.
                tryCleanConfigurationInZK(version);
                removedConfigurationVersion.add(version);
            }
        }
        s_logger.info("Cleaned up {} versions of Configurations from zookeeper",
                removedConfigurationVersion.size());
    }

    /**
     * Try to delete configuration from zookeeper, catch and log exception if there's any
     *
     * @param version version string for the configuration to be deleted
     */
    private void tryCleanConfigurationInZK(String version)
    {
        try
        {
            s_logger.debug("Try clean configuration with version " + version);
            deleteConfiguration(version);
            s_logger.debug("Success clean configuration with version " + version);
        }
        catch(Exception e)
        {
            s_logger.warn("Failed to clean configuration with version " + version, e);
        }
    }

    /**
     * Check a configuration version to see if its mTime is older than the given mTime.
     * If we are unable to get mTime from the config, count it as not expired.
     *
     * @param mTimeToKeep the oldest config modification timestamp to keep
     * @return whether we should remove the config version
     */
    private boolean checkConfigurationExpire(String version, long mTimeToKeep)
    {
        boolean isExpired = false;
        try
        {
            long versionMTime = m_userConfigurationStore.getConfigMtime(version);
            // Strictly older than the cutoff expires; an equal mtime is kept. Any error reading
            // mtime leaves the version as not expired.
            isExpired = versionMTime < mTimeToKeep;
        }
        catch (Exception ex)
        {
            s_logger.warn("Failed to get configuration mTime for version {}. Treat config version as not expired", version, ex);
        }
        return isExpired;
    }
}
