/*
 * Shared base for jobs that turn a standalone gateway on or off and update its list of gateways.
 * Changes are staged first. Pending configuration receives the enabled flag, the gateway group as
 * a JSON string and its id list. The "external" node in pending topology gains or loses a disabled
 * gateway service, and each topology edit is validated against pending configuration.
 * applyPendingChanges then runs the reconfigure job, promotes pending topology, waits for the
 * affected services except the external gateway, and deletes any nodes reported for the new
 * version.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.StandaloneGatewayConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.deployment.DeploymentHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidator;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayGroupType;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * abstract job for the SG feature
 * which provides the common logic for enabling/disabling SG service
 * and updating SG properties
 */
public abstract class AbstractIndependentGatewayJob extends JobType {

    // injected

    protected final TimeoutService m_timeoutService;
    /**
     * Serializes the gateway group into the JSON string stored under SG_GATEWAYS.
     */
    protected final ObjectMapper m_mapper;
    protected final TopologyService m_topologyService;
    protected final ReconfigureJob m_reconfigureJob;
    protected final ServiceStatusWatcher m_serviceStatusWatcher;
    protected final ProductKeyService m_productKeyService;
    protected final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigurationChanges;
    protected final ConfigurationService m_configurationService;
    protected final NodeInfoService m_nodeInfoService;
    protected final ServiceEnvironment m_serviceEnvironment;
    protected final TopologyStore m_topologyStore;
    protected final ServerNodeStore m_serverNodeStore;
    protected final TopologyValidator m_topologyValidator;
    protected final DeploymentHelper m_deploymentHelper;


    public AbstractIndependentGatewayJob(
            JobStepRunner stepRunner,
            TimeoutService timeoutService,
            ObjectMapper mapper,
            TopologyService topologyService,
            ReconfigureJob reconfigureJob,
            ServiceStatusWatcher serviceStatusWatcher,
            ProductKeyService productKeyService,
            VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
            ConfigurationService configurationService,
            NodeInfoService nodeInfoService,
            ServiceEnvironment serviceEnvironment,
            TopologyStore topologyStore,
            ServerNodeStore serverNodeStore,
            TopologyValidator topologyValidator,
            DeploymentHelper deploymentHelper) {
        super(stepRunner);

        m_timeoutService = timeoutService;
        m_mapper = mapper;
        m_topologyService = topologyService;
        m_reconfigureJob = reconfigureJob;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_productKeyService = productKeyService;
        m_verifyNoPendingConfigurationChanges = verifyNoPendingConfigurationChanges;
        m_configurationService = configurationService;
        m_nodeInfoService = nodeInfoService;
        m_serviceEnvironment = serviceEnvironment;
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_topologyValidator = topologyValidator;
        m_deploymentHelper = deploymentHelper;
    }

    /**
     * Supplied by each subclass; used for the skip message and the missing-gateway warning below.
     */
    abstract Logger getLogger();

    /**
     * attempts to verify that there are no previously pending configuration/topology changes
     */
    protected void verifyNoPendingChanges() throws Exception {
        // Configuration is checked before topology; whichever check fails first ends the call with
        // its exception.
        m_verifyNoPendingConfigurationChanges.validateConfiguration();
        m_topologyService.validateNoPendingTopologyChanges();
    }

    protected void configurePendingConfigurationForEnable(StandaloneGatewayGroupType group) throws Exception {
        // LinkedHashMap keeps the three settings in insertion order for the merge.
        Map<String, Object> configSettings = new LinkedHashMap<>();
        // enable standalone gateway
        configSettings.put(StandaloneGatewayConfiguration.SG_ENABLED, true);
        // The whole group is stored as one JSON string, while its ids are stored separately as a
        // list. For gateways with ids gw1 and gw2, the id setting becomes [gw1, gw2].
        configSettings.put(StandaloneGatewayConfiguration.SG_GATEWAYS, m_mapper.writeValueAsString(group));
        configSettings.put(
                StandaloneGatewayConfiguration.SG_GATEWAYS_IDS,
                group.getGateways().stream().map(StandaloneGatewayType::getId).collect(Collectors.toList()));
        m_configurationService.mergePendingConfiguration(configSettings);
    }

    protected void configurePendingConfigurationForDisable() throws Exception {
        Map<String, Object> configSettings = new LinkedHashMap<>();
        // The keys are set to false and empty strings rather than removed, so the merge overwrites
        // the earlier enabled values.
        configSettings.put(StandaloneGatewayConfiguration.SG_ENABLED, false);
        configSettings.put(StandaloneGatewayConfiguration.SG_GATEWAYS, "");
        configSettings.put(StandaloneGatewayConfiguration.SG_GATEWAYS_IDS, "");
        m_configurationService.mergePendingConfiguration(configSettings);
    }

    protected void updateGateways(StandaloneGatewayGroupType group) throws Exception {
        // Writes the same gateway and id settings as the enable path but leaves SG_ENABLED
        // untouched, so the enabled flag keeps whatever value it had.
        Map<String, Object> configSettings = new LinkedHashMap<>();
        configSettings.put(StandaloneGatewayConfiguration.SG_GATEWAYS, m_mapper.writeValueAsString(group));
        configSettings.put(
                StandaloneGatewayConfiguration.SG_GATEWAYS_IDS,
                group.getGateways().stream().map(StandaloneGatewayType::getId).collect(Collectors.toList()));
        m_configurationService.mergePendingConfiguration(configSettings);
    }

    /**
     * applies the existing pending changes and waits for the affected services
     */
    protected void applyPendingChanges(
            AsyncJobType jobInfo, Optional<TopologyDeployment> standaloneGatewayDeployment)
            throws Exception {

        // Get the services we will wait for.
        final TopologyDeployment pendingDeployment = standaloneGatewayDeployment.orElse(TopologyDeployment.fromVersionedTopology(m_topologyService.getPendingTopology().getClusterNodes()));
        // Apply configuration and topology changes, causing reinitialization
        jobInfo.setArgs(null);
        // The wait set above is fixed before this call: either the given deployment, or every
        // service in pending topology as it stood on entry. orElse builds that fallback even when
        // a deployment is passed. This call receives the same jobInfo whose args were just set to
        // null.
        m_reconfigureJob.runUpdateConfiguration(jobInfo);

        // Holds the version returned by promotion, which later selects the nodes to delete.
        final String version;
        // promote the topology changes and assigns requested states in the topology
        version = m_topologyService.promotePendingSetRequestedAndUpdateNodes();
        // Wait for the services, skipping the external gateway.
        m_serviceStatusWatcher.getBuilder()
            .withServiceFilter(
                pendingDeployment.getServicePredicate().and( (nodeId, service) ->
                {
                    // The first predicate keeps only services in the wait set. This one further
                    // rejects the gateway on "external", which addStandaloneGatewayToPending
                    // requests as DISABLED. Both comparisons are case-sensitive.
                    if (nodeId.equals("external") && service.getBaseName().equals("gateway"))
                    {
                        getLogger().info("Skipping service status check for external gateway");
                        return false;
                    }

                    return true;
                } ))
             .waitForServices();

        // Computed from the promoted version; an empty list skips node deletion and port removal.
        final List<String> nodesToDelete = m_deploymentHelper.getNodesToDelete(version);
        if (!nodesToDelete.isEmpty())
        {
            m_deploymentHelper.deleteNodesAndRemovePorts(nodesToDelete);
        }
    }

    protected void addStandaloneGatewayToPending(TopologyDeployment standaloneGatewayDeployment)
            throws Exception {
        m_nodeInfoService.ensureExternalClusterNode();

        // add standalone gateway service in pending
        standaloneGatewayDeployment.addService(
                "external",
                new ControllerRequestedService.Builder()
                        .withName(ServiceConfiguration.GATEWAY.getServiceName())
                        .withInstanceId(0)
                        .withVersion(m_serviceEnvironment.getVersion())
                        .withRequestedDeploymentState(
                                ControllerRequestedService
                                        .ControllerRequestedServiceState.DISABLED)
                        .build());
        // Adds instance 0 of the gateway to pending topology, requested DISABLED at the running
        // service version. Nothing is promoted here.
        m_topologyService.addPendingServices(standaloneGatewayDeployment);
        // Pending configuration and topology are read after the add, so validation sees the new
        // gateway together with any configuration merged earlier. An invalid result throws and
        // leaves the added service in pending.
        final IConfigurationSettings pendingConfiguration = m_configurationService.getPendingConfiguration();
        final VersionedTopology pendingTopology = m_topologyService.getPendingTopology();

        m_topologyValidator.validateAndThrowIfError(pendingTopology, pendingConfiguration);
    }

    protected TopologyDeployment removeStandaloneGatewayFromPending(boolean isRollbackForEnable)
            throws Exception {

        // Starts from current services, including the external node, not from pending topology.
        // The filters then keep only gateway services on "external".
        final TopologyDeployment currentDeployment = TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);
        final TopologyDeployment standaloneGatewayDeployment = currentDeployment
                                                        .filterByServiceName(ServiceConfiguration.GATEWAY.getServiceName())
                                                        .filterByNode("external");

        // An empty result is logged as a warning only when this is not an enable rollback. Either
        // way, the method goes on to tidy and validate pending topology.
        if (standaloneGatewayDeployment.isEmpty()) {
            if (!isRollbackForEnable) {
                getLogger().warn("There is no standalone gateway! There should be one when sg is enabled.");
            }
        } else {
            m_topologyService.removePendingServices(standaloneGatewayDeployment);
        }

        final IConfigurationSettings pendingConfiguration = m_configurationService.getPendingConfiguration();

        // remove the entire external node if it has no services left.
        VersionedTopology pendingTopology = m_topologyService.getPendingTopology();
        // If "external" exists in pending topology but has no services left, it is removed and
        // written back. The reloaded topology is then used for validation and for the result.
        final ClusterNode clusterNode = pendingTopology.getClusterNode("external");
        if (clusterNode != null && clusterNode.getServices().isEmpty()) {
            pendingTopology.getClusterNodes().remove("external");
            // Write it out.
            pendingTopology = m_topologyService.updatePendingTopology(pendingTopology, true).getVersionedTopology();

        }

        // Throws if pending topology and configuration are invalid; the removal already made to
        // pending is not undone here.
        m_topologyValidator.validateAndThrowIfError(pendingTopology, pendingConfiguration);

        // Returns every service in pending topology, not only the gateway, so passing it to
        // applyPendingChanges waits on all of them.
        return TopologyDeployment.fromVersionedTopology(pendingTopology.getClusterNodes());
    }

}
