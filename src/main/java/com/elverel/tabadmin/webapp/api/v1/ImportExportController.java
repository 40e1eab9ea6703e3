package com.elverel.tabadmin.webapp.api.v1;

import com.vallalor.crypto.exception.CryptoRuntimeException;
import com.elverel.config.ServiceRegistryInfoFile;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.configuration.ConfigurationCryptoHelper;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.ConfigurationUpgrader;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ImportExportConfigExcludeList;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.ConfigEntityRegistry;
import com.elverel.tabadmin.webapp.impl.InitialBootstrapService;
import com.elverel.tabadmin.webapp.schedule.ScheduleJobService;
import com.elverel.tabadmin.webapp.schedule.ScheduleJobTypeFactory;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.topology.SetPendingTopologyResult;
import com.elverel.tabadmin.webapp.topology.TopologyObjectsFactory;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.ConfigurationEntityDataType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceSummaryType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Rest controller to support the import and export topology commands.
 *
 */
@RestController
@RequestMapping(value = "/api/0.5", produces = {"application/xml", "application/json"})
public class ImportExportController
{
    private static Logger s_logger = LoggerFactory.getLogger(ImportExportController.class);
    private final IConfiguration m_configuration;
    private final ConfigurationService m_configurationService;
    private final TopologyService m_topologyService;
    private final ConfigEntityRegistry m_entityRegistry;
    private final ILocalizedStrings m_localizedStrings;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final ImportExportConfigExcludeList m_importExportConfigExcludeList;
    private final Supplier<Boolean> m_schedulesFeatureEnabled;
    private final AssetKeysService m_assetKeysService;
    private final InitialBootstrapService m_initialBootstrapService;

    // Optional, since the schedule job service may not be available.
    private ScheduleJobService m_scheduleJobService;

    @Autowired
    public ImportExportController(IConfiguration configuration,
            ConfigurationService configurationService,
            TopologyService topologyService,
            ConfigEntityRegistry configEntityRegistry,
            ILocalizedStrings localizedStrings,
            ClusterPropertiesService clusterPropertiesService,
            ImportExportConfigExcludeList importExportConfigBlacklist,
            AssetKeysService assetKeysService,
            InitialBootstrapService initialBootstrapService)
    {
        m_configuration = configuration;
        m_configurationService = configurationService;
        m_topologyService = topologyService;
        m_entityRegistry = configEntityRegistry;
        m_localizedStrings = localizedStrings;
        m_clusterPropertiesService = clusterPropertiesService;
        m_importExportConfigExcludeList = importExportConfigBlacklist;
        // The supplier reads the property on each call. A missing property parses as false.
        m_schedulesFeatureEnabled = () -> Boolean.parseBoolean(m_configuration.getProperty("features.TsmSchedules"));
        m_assetKeysService = assetKeysService;
        m_initialBootstrapService = initialBootstrapService;
    }

    @Autowired(required = false)
    public void setScheduleJobService(ScheduleJobService scheduleJobService)
    {
        m_scheduleJobService = scheduleJobService;
    }

    @RequestMapping(value = "clone", method = RequestMethod.GET)
    public ResponseEntity<TsmResponse> cloneImpl() throws Exception
    {
        // Check the feature flag.
        boolean cloneFeatureEnabled = m_configuration.getProperty("features.TsmCloneCommand", Boolean.class, false);
        // When the flag is off, a not-found error is reported, so the endpoint looks absent.
        if (!cloneFeatureEnabled)
        {
            throw new RestException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.summary", "");
        }

        TsmResponse response = new TsmResponse();

        // get config
        String version = m_configurationService.getRequestedVersion();
        Optional<IClusterConfiguration> config = m_configurationService.getUserConfiguration(version);
        if (!config.isPresent())
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
        }
        // filter the config for clone
        IClusterConfiguration filteredConfig = m_importExportConfigExcludeList.filterClone(config.get());
        IConfigurationSettings configKeys = filteredConfig.createResolvedConfigurationIgnoringOverrides();

        // Encrypt all values since clone output has to be encrypted.
        ConfigurationCryptoHelper configurationCryptoHelper = new ConfigurationCryptoHelper(
                CryptoProviderFactory.constructConfigurationCryptoProviderFromServiceConfiguration(m_configuration));

        // Include the asset keys only when secure asset keys are not enabled
        if (!(m_configuration.getProperty("features.SecureAssetKeys", Boolean.class, false)))
        {
            Map<Integer, String> assetKeys = m_assetKeysService.getAssetKeys();
            if (!assetKeys.isEmpty())
            {
                // The service is queried a second time here instead of reusing assetKeys. The
                // map's toString form is what ends up in the output.
                configKeys.put("AssetKeys", m_assetKeysService.getAssetKeys().toString());
            }
        }

        // Every value, including the AssetKeys entry added above, is replaced in place with its
        // encrypted form. This must run before the service registry file, AppConfig and
        // LegacyTopology entries are added, so those entries are never passed through the crypto
        // helper.
        configKeys.forEach((key, value) -> configKeys.put(key, configurationCryptoHelper.encrypt(key, value)));

        // Set the service registry info file
        setServiceRegistryInfoFileInResponse(configKeys);

        // Set the app config
        setAppConfigInResponse(version, configKeys);

        // Get the 'discovery' keys from the ports and topology files alone
        IConfigurationSettings legacyTopology = getConfigFileSettings("ports.yml");
        // Where keys overlap, the merge decides which file wins. Either file may be missing, in
        // which case it contributes no keys.
        legacyTopology.mergeWith(getConfigFileSettings("topology.yml"));
        configKeys.put("LegacyTopology", filterLegacyTopology(legacyTopology));

        response.setConfigKeys(configKeys);
        // clone output does not include the binary version
        setTopologyVersionInResponse(response, false);
        setScheduleJobsInResponse(response);

        // Only support initial bootstrap import from the clone command (TSM).
        response.setInitialBootstrapSettings(m_initialBootstrapService.getKeyStoreSettings());

        return new ResponseEntity<TsmResponse>(response, HttpStatus.OK);
    }

    private IConfigurationSettings filterLegacyTopology(IConfigurationSettings legacyTopology)
    {
        legacyTopology.remove("config.worker_id");
        legacyTopology.replaceAll((k, v) -> {
            if (v instanceof String){
                return ((String) v).replace("localhost", "HOSTNAME_SENTINEL");
            }
            return v;
        });
        return legacyTopology;
    }

    /*
     * Returns the key-value settings for a config file.
     * Takes in as input the name of the config file in the service config directory.
     * Empty ConfigurationSettings object is returned as default.
     */
    private IConfigurationSettings getConfigFileSettings(String configFile)
            throws IOException
    {
        Path configFilePath = Paths.get(m_configuration.getProperty("service.config.dir")).resolve(configFile);
        if (Files.exists(configFilePath))
        {
            return ConfigurationSettingsImpl.newConfigurationSettingsFromFile(configFilePath, CryptoProviderFactory.getNoOpCryptoProvider());
        }
        else
        {
            return ConfigurationSettingsImpl.newConfigurationSettings();
        }
    }

    private void setAppConfigInResponse(String version, IConfigurationSettings settings) throws Exception
    {

        // Get the app config for the purpose of cloning
        Optional<IConfigurationSettings> allConfigOptional = m_configurationService.getGeneratedConfiguration(version);
        if (allConfigOptional.isPresent())
        {
            IConfigurationSettings allConfig = ConfigurationSettingsImpl.newConfigurationSettings(allConfigOptional.get());

            String installDir = m_configuration.getProperty("install.dir");
            String dataDir = m_configuration.getProperty("data.dir");

            // Drop the 'discovery' keys and the keys already present in the settings
            // Remove all the keys that have the install or data dir as value
            // Otherwise there will be discrepancy b/w controlling cluster and clone nodes
            allConfig.entrySet().removeIf(e -> {
                // The check against settings keys depends on configKeys already holding the
                // encrypted values, so keys present there are never repeated in AppConfig.
                if (!e.getKey().startsWith("discovery.") && !settings.keySet().contains(e.getKey()))
                {
                    if (e.getValue() instanceof String)
                    {
                        String val = (String) e.getValue();
                        // startsWith would throw if either directory property were null and a
                        // String value reached this check.
                        return val.startsWith(dataDir) || val.startsWith(installDir);
                    }
                    return false;
                }
                return true;
            });
            settings.put("AppConfig", allConfig);
        }
    }

    private void setServiceRegistryInfoFileInResponse(IConfigurationSettings settings) throws Exception
    {
        String serviceInfoRegistryDir = m_configuration.getProperty("config.service_discovery.dir");
        ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(Paths.get(serviceInfoRegistryDir));
        settings.put("service_registry_info.json", file.read());
    }

    /**
     * Get requested configuration data for export. The topology keeps each instance's binary version
     * unless includeBinaryVersion is false, and its requested state, which import requires.
     */
    @RequestMapping(value = "export", method = RequestMethod.GET)
    public ResponseEntity<TsmResponse> export(@RequestParam(value = "formatAsFile", required = false) Boolean format,
            @RequestParam(value = "includeBinaryVersion", defaultValue = "true") boolean includeBinaryVersion)
            throws Exception
    {
        TsmResponse response = new TsmResponse();

        String version = m_configurationService.getRequestedVersion();
        Optional<IClusterConfiguration> config = m_configurationService.getUserConfiguration(version);
        if (!config.isPresent())
        {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
        }
        IClusterConfiguration filteredConfig = m_importExportConfigExcludeList.filterExport(config.get());

        // if per service config is enabled, we export the cluster configuration rather than the flattened config keys.
        boolean perServiceConfigFeatureEnabled = m_configuration.getProperty("features.PerServiceConfig", Boolean.class, false);
        // With per-service config, the structured cluster configuration is exported. Otherwise the
        // flattened keys are exported, with overrides ignored.
        if (perServiceConfigFeatureEnabled)
        {
            response.setClusterConfig(filteredConfig.convertToViewModel());
        }
        else
        {
            response.setConfigKeys(filteredConfig.createResolvedConfigurationIgnoringOverrides());
        }

        setTopologyVersionInResponse(response, includeBinaryVersion);
        setScheduleJobsInResponse(response);

        // A null formatAsFile is treated as false. Only an explicit true adds the attachment
        // header.
        if (Boolean.TRUE.equals(format))
        {
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=configuration.cfg");
            return new ResponseEntity<TsmResponse>(response, headers, HttpStatus.OK);
        }
        return new ResponseEntity<TsmResponse>(response, HttpStatus.OK);
    }

    private void setScheduleJobsInResponse(TsmResponse response)
    {
        // m_scheduleJobService is optional, so this assumes the service is present whenever the
        // schedules flag is on. The flag is read on every call, so toggling the property takes
        // effect without a restart.
        if (m_schedulesFeatureEnabled.get())
        {
            // In addition to the export phase filtering framework in the ImportExportConfigExcludeList,
            // we have some additional logic to filter un-exportable data (ex: job tracking history) that
            // is not status-related (this differs from the node registration case)
            List<ScheduleJobType> schedules = m_scheduleJobService.getSchedules("requested").stream()
                                                                            .map(ScheduleJobTypeFactory::buildScheduleJobType)
                                                                            .map(this::filterOutUnexportableScheduleProperties)
                                                                            .collect(Collectors.toList());
            
            if (!schedules.isEmpty())
            {
                response.setScheduleJobs(schedules);
            }
        }
    }

    private void setTopologyVersionInResponse(TsmResponse response, boolean includeBinaryVersion) throws Exception
    {
        // retrieve topology and convert it to client objects and then add it to the response
        String requestedTopologyVersion = m_topologyService.getRequestedVersion();
        // get() throws if the requested topology version does not exist. No not-found mapping is
        // done here, unlike the configuration lookup.
        VersionedTopology currentVersionedTopology = m_topologyService.getTopology(requestedTopologyVersion).get();

        // the topology set pending logic including cluster node external would lead to wacky behavior, try to scrub any
        // 'external' nodes from the topology we are exporting
        if (currentVersionedTopology.containsClusterNode(NodeIdentifier.EXTERNAL))
        {
            s_logger.info("Removing external node from exported topology");
            currentVersionedTopology = currentVersionedTopology.withoutClusterNode(NodeIdentifier.EXTERNAL);
        }

        TopologyVersionType topology = TopologyObjectsFactory.convertVersionedTopologyToClientObject("0.5",
                                                                                                     requestedTopologyVersion,
                                                                                                     currentVersionedTopology,
                                                                                                     null);

        // null everything that should not come over the wire
        // href and role do not get filtered out by our existing filtering mechanisms, so we just null them here
        topology.setHref(null);
        // These mutations apply to the converted client object, not to the stored topology.
        topology.getNodes().values().stream().forEach(node -> {
            node.setHref(null);
            node.setRole(null);

            // might be weird to only filter certain fields when we could filter all fields nulled out in this loop
            // however, that may lead to weird case differences elsewhere in the code that I don't want to have to maintain multiple branches for
            // e.g. will the agent be checking equality of NODESTATUS READY vs Ready? I think not.
            node.getServices().values().stream()
                    .map(ServiceSummaryType::getInstances) // List<ServiceInstanceType>
                    .flatMap(Collection::stream)           // Stream<ServiceInstanceType>
                    .forEach(instance -> {
                        // The binary version is cleared when not wanted; clone always passes
                        // false. The requested deployment state is kept: import requires it.
                        if (!includeBinaryVersion)
                        {
                            instance.setBinaryVersion(null);
                        }
                    });
        });

        response.setTopologyVersion(topology);
    }

    /**
     * Consume imported configuration data
     */
    @RequestMapping(value = "import", method = RequestMethod.POST, consumes = {"application/xml", "application/json"})
    public TsmResponse doImport(@RequestParam(required = false, defaultValue = "true") boolean configuration,
                                @RequestParam(required = false, defaultValue = "true") boolean topology,
                                @RequestParam(required = false, defaultValue = "true") boolean schedules,
                                @Valid @RequestBody TsmRequest requestBody,
                                HttpServletRequest httpServletRequest) throws Exception
    {
        final TopologyVersionType topologyVersionType = requestBody.getTopologyVersion();

        // The topology is only touched when the flag is on and the body carries one. A missing
        // topology is not an error.
        boolean updateTopology = topology && topologyVersionType != null;

        // We do not allow updating topology before the cluster has been initialized
        if (updateTopology
                && !m_clusterPropertiesService.getInitializationState().equals(InitializationStateType.Initialized))
        {
            throw new RestException(RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                                    "errors.not_processed.summary",
                                    "errors.topology.cannot_set_pending_before_initialize.detail");
        }

        if (configuration)
        {
            IClusterConfiguration clusterConfiguration = getClusterConfigFromRequest(requestBody);
            //figure out what will be filtered
            IClusterConfiguration filteredClusterConfiguration = m_importExportConfigExcludeList.filterImport(clusterConfiguration);

            // Any key that the import filter would change or drop is treated as read-only, and the
            // whole import is rejected before anything is merged.
            Set<String> keysWithDifferentConfig = clusterConfiguration.findDifferences(filteredClusterConfiguration, Collections.emptySet(), false);

            if (!keysWithDifferentConfig.isEmpty())
            {
                throw new ResourceConflictRestException(RestApiErrorResponseCode.READ_ONLY_CONFIG_KEY,
                                                        "errors.resource_conflict.detail.read_only_config_key",
                                                        keysWithDifferentConfig);
            }

            try
            {
                // forceKeys parameter overrides allowed key check. by default false.
                // we neither care nor will we validate key values, so passing in an Object
                Map<String, Object> configDeltas = clusterConfiguration.createResolvedConfigurationIgnoringOverrides();
                // A null forceKeys counts as false, so keys are verified unless forceKeys is
                // explicitly true.
                if (requestBody.getForceKeys() == null || !requestBody.getForceKeys())
                {
                    m_configurationService.verifyKeysAlreadyExistInConfiguration(configDeltas.keySet(), m_entityRegistry);
                }
                // Configuration is merged before schedules and topology. If a later step throws,
                // the configuration merge has already happened.
                m_configurationService.mergePendingConfiguration(configDeltas);
            }
            catch (CryptoRuntimeException ex)
            {
                // Report values that could not be handled by the crypto provider (e.g. already encrypted ones)
                // back to the client.
                throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                                        "errors.request_content_not_allowed.summary",
                                        "errors.already_encrypted");
            }
        }

        //do we want to add schedules?
        boolean updateSchedules = m_schedulesFeatureEnabled.get() && schedules && requestBody.getScheduleJobs() != null;
        // Schedules are imported only when the feature flag, the query parameter and a non-null
        // body list all hold.
        if (updateSchedules)
        {
            List<ScheduleJobType> newSchedules = requestBody.getScheduleJobs();
            m_scheduleJobService.importSchedules(newSchedules.stream()
                    .map(scheduleJobType -> ScheduleJobTypeFactory.createScheduleJobWithoutDefaults(scheduleJobType, ScheduleJobService.buildScheduleInfo(scheduleJobType.getScheduleInfoType())))
                    .collect(Collectors.toList()));
        }

        if (updateTopology)
        {
            // pending topology is now in place so roles can be added to this
            VersionedTopology pendingTopology = m_topologyService.getPendingTopology();
            // Roles are not part of the export. Each imported node takes its role from the pending
            // topology, or the all-jobs role if it is new. This mutates the request object before
            // it is converted.
            topologyVersionType.getNodes().forEach((nodeId, nodeTopologyType) -> {
                // for imported nodes that aren't in the pending topology, set a default role
                String existingRole = BackgroundJobNodeRole.ALL_JOBS.getZKNodeRoleStr();
                if (pendingTopology.containsClusterNode(new NodeIdentifier(nodeId.toLowerCase())))
                {
                    existingRole = pendingTopology.getClusterNode(nodeId.toLowerCase()).getRole();
                }
                nodeTopologyType.setRole(existingRole);
            });

            VersionedTopology requestedTopology = TopologyObjectsFactory.getTopologyFromRequest("0", topologyVersionType);

            // try to scrub any 'external' nodes from the requested topology we are importing
            if (requestedTopology.containsClusterNode(NodeIdentifier.EXTERNAL))
            {
                s_logger.warn("Removing external node from imported topology");
                requestedTopology = requestedTopology.withoutClusterNode(NodeIdentifier.EXTERNAL);
            }

            // keep the existing external node of the pending topology upon import topology
            if (pendingTopology.containsClusterNode(NodeIdentifier.EXTERNAL))
            {
                ClusterNode externalNode = new ClusterNode.Builder().copyOf(pendingTopology.getClusterNode(NodeIdentifier.EXTERNAL)).build();
                requestedTopology = requestedTopology.withClusterNode(NodeIdentifier.EXTERNAL, new Versioned<>(externalNode));
            }

            // Import always allows topology changes.
            boolean allowTopologyChange = true;

            // set pending topology, add warnings to this
            SetPendingTopologyResult result = m_topologyService.updatePendingTopology(requestedTopology, allowTopologyChange);

            String pending = getTopologyVersion("pending");
            TopologyVersionType mergedTopologyType = TopologyObjectsFactory.convertVersionedTopologyToClientObject("0.5",
                                                                                                                   pending,
                                                                                                                   result.getVersionedTopology(),
                                                                                                                   null);

            return TopologyController.createValidatedTopologyResponse(mergedTopologyType,
                                                                      result.getViolatedConstraints(),
                                                                      httpServletRequest.getLocale(),
                                                                      m_localizedStrings);
        }

        // An empty response is returned when no topology was imported, even if configuration or
        // schedules were.
        return new TsmResponse();
    }

    private IClusterConfiguration getClusterConfigFromRequest(TsmRequest request) throws Exception
    {
        ClusterConfigurationBuilder clusterConfigBuilder;
        // clusterConfig and configKeys are mutually exclusive in a request. When clusterConfig is
        // given, it seeds the builder. Otherwise the builder starts empty, in per-service mode if
        // that feature is on.
        if (request.getClusterConfig() != null)
        {
            if (request.getConfigKeys() != null)
            {
                throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED,
                                        "errors.request_content_not_allowed.summary",
                                        "errors.both_cluster_and_config_keys_set");
            }

            s_logger.info("Merging cluster configuration.");
            clusterConfigBuilder = ClusterConfigurationBuilder.newBuilderFromViewModel(request.getClusterConfig());
        }
        else
        {
            boolean perServiceConfigFeatureEnabled = m_configuration.getProperty("features.PerServiceConfig", Boolean.class, false);
            clusterConfigBuilder = ClusterConfigurationBuilder.newBuilder(perServiceConfigFeatureEnabled);
        }

        if (request.getConfigKeys() != null)
        {
            s_logger.info("Merging keys");
            request.getConfigKeys().forEach((k,v) -> clusterConfigBuilder.addSharedValueWithoutOverrides(k, v));
        }

        if (request.getConfigEntities() != null)
        {
            s_logger.info("Merging entities");
            // Entities are validated against a copy of the pending configuration, overlaid with
            // the request's keys, so the live pending configuration is never altered here.
            IConfigurationSettings settingsForValidation = m_configurationService.getPendingConfiguration().newCopy();
            if (request.getConfigKeys() != null)
            {
                settingsForValidation.mergeWith(ConfigurationSettingsImpl.newConfigurationSettings(request.getConfigKeys()));
            }

            Map<String, ConfigurationEntityDataType> entities = request.getConfigEntities();
            IConfigurationSettings entityKeys = m_configurationService.processEntities(entities, m_entityRegistry, settingsForValidation);
            entityKeys.forEach((k,v) -> {
                // only add keys for entities that have not already been added explicitly
                if(!clusterConfigBuilder.addSharedValueWithoutOverridesIfAbsent(k, Object.class, v)) {
                    //If the key is already present in the shared values, make sure it isn't a backing config key of an entity that was explicitly included
                    for(Map.Entry<String, ConfigurationEntityDataType> entry : entities.entrySet())
                    {
                        Set<String> entityConfigKeys = m_entityRegistry.get(entry.getKey()).backingConfigKeys();
                        if(entityConfigKeys.contains(k)) {
                            s_logger.error("Unable to import config because the following key conflicts with" +
                                    "configuration entity {}: {}.", entry.getKey(), k);
                            throw new ResourceConflictRestException(RestApiErrorResponseCode.ENTITY_KEY_COLLISION,
                                    "errors.resource_conflict.detail.entity_key_collision",
                                    new Object[] { entry.getKey(), k });
                        }

                    }
                }
            });
        }

        // The upgrader runs only when the flat keys carry a non-null config.version. A
        // clusterConfig-only request is never upgraded.
        if (request.getConfigKeys() != null && request.getConfigKeys().get("config.version") != null)
        {
            clusterConfigBuilder.upgrade(ConfigurationUpgrader.newInstance());
        }

        return clusterConfigBuilder.build();
    }

    private String getTopologyVersion(String topologyId)
    {
        if ("pending".equalsIgnoreCase(topologyId))
        {
            // The pending topology always uses the sentinel version "0".
            return "0";
        }
        else if ("requested".equalsIgnoreCase(topologyId))
        {
            return m_topologyService.getRequestedVersion();
        }
        // Any other identifier is returned lowercased as the version string.
        return topologyId.toLowerCase();
    }

    private ScheduleJobType filterOutUnexportableScheduleProperties(ScheduleJobType scheduleJobType)
    {
        // Clears the run history and the run count so an imported schedule starts fresh. The
        // passed object is mutated and returned.
        scheduleJobType.setPreviousJobIds(new ArrayList<>());
        scheduleJobType.setTimesRan(0);
        return scheduleJobType;
    }
}
