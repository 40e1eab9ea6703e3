package com.elverel.tabadmin.webapp.deployment;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for publishing telemetry events for topology/configuration when
 * a successful deployment has taken place.
 */
@Component
public class TelemetryForDeploymentsJob
{
    private final static Logger LOGGER = LoggerFactory.getLogger(TelemetryForDeploymentsJob.class);
    private final static String CONTROLLER_NAME = ServiceConfiguration.TABADMINCONTROLLER.getServiceName();

    private final TSMTelemetryReporter m_tsmTelemetryReporter;
    private final TopologyService m_topologyService;
    private final ConfigurationService m_configurationService;

    @Autowired
    public TelemetryForDeploymentsJob(
            TSMTelemetryReporter tsmTelemetryReporter,
            TopologyService topologyService,
            ConfigurationService configurationService)
    {
        m_tsmTelemetryReporter = tsmTelemetryReporter;
        m_topologyService = topologyService;
        m_configurationService = configurationService;
    }


    /**
     * Records telemetry for the topology and configuration for the given deployments job id.
     * It is safe as it will catch all exceptions and just report a warning.
     * @param deploymentsJobId the deployments job id
     */
    public void reportSuccessfulDeploymentSafe(Integer deploymentsJobId)
    {
        try
        {
            LOGGER.debug("Recording deployment telemetry");
            reportSuccessfulDeploymentUnsafe(deploymentsJobId);
            LOGGER.debug("Done - Recording deployment telemetry");
        }
        // CHECKSTYLE IGNORE RegexpSinglelineJavaCheck FOR NEXT 1 LINE
        catch (Exception e)
        {
            LOGGER.warn("Failed - Recording deployment telemetry", e);
        }
    }

    /**
     * Records telemetry for the topology and configuration for the given deployments job id.
     * Note that it doesn't catch any exception, so it should only be called by the safe version above.
     * @param deploymentsJobId the deployments job id
     */
    private void reportSuccessfulDeploymentUnsafe(Integer deploymentsJobId) throws Exception
    {
        // Topology events go out before the configuration event; if any topology report throws,
        // the configuration event is not sent.
        reportTopologyEventsUnsafe(deploymentsJobId);
        reportConfigEventUnsafe(deploymentsJobId);
    }

    /**
     * Sends one "topology_deployment" event per node in the current topology including external
     * nodes; each event also carries the total node count, e.g. 3 nodes give 3 events with
     * node_count 3.
     */
    private void reportTopologyEventsUnsafe(Integer deploymentsJobId) throws Exception
    {
        // Get Current Topology, and prepare packets to report telemetry
        final Map<String, ClusterNode> topologyDeployment = m_topologyService.getCurrentTopologyIncludingExternal();
        final TelemetryEventCategory topologyDeploymentCategory = new TelemetryEventCategory("topology_deployment");
        List<ProductUsageEvent> topologyEvents = new ArrayList<>();

        // Go through topology, create a packet for each node
        for (String nodeId : topologyDeployment.keySet()) {
            // Create a comma separated string for a given node
            List<String> services = new ArrayList<>();
            for (ControllerRequestedService crService
                    : topologyDeployment.get(nodeId).getServices()) {
                services.add(crService.getName());
            }
            // Sorting gives a stable service list regardless of the order the node reports them,
            // e.g. "b,a" always becomes "a,b".
            Collections.sort(services);
            String nodeServicesCSV = String.join(",", services);

            // Create a telemetry event for a given node
            ProductUsageEvent topologyEvent = new ProductUsageEvent(topologyDeploymentCategory);
            topologyEvent.setProperty("service_name", CONTROLLER_NAME);
            topologyEvent.setProperty("job_id", deploymentsJobId.intValue());
            topologyEvent.setProperty("node_count", topologyDeployment.keySet().size());
            topologyEvent.setProperty("node_id", nodeId);
            topologyEvent.setProperty("node_role", topologyDeployment.get(nodeId).getRole());
            topologyEvent.setProperty("services", nodeServicesCSV);

            // Save the new node deployment packet
            topologyEvents.add(topologyEvent);
        }

        // Go through the nodes and send the packets
        for (ProductUsageEvent topologyEvent : topologyEvents) {
            m_tsmTelemetryReporter.reportEventOnPremOnly(topologyEvent);
        }
    }

    private void reportConfigEventUnsafe(Integer deploymentsJobId) throws Exception
    {
        // Pull requested configuration values
        IConfigurationSettings configuration = m_configurationService.getRequestedConfiguration();

        // Create the configuration deployment telemetry
        final TelemetryEventCategory configurationDeploymentCategory = new TelemetryEventCategory("configuration_deployment");
        final ProductUsageEvent configurationEvent = new ProductUsageEvent(configurationDeploymentCategory);
        configurationEvent.setProperty("job_id", deploymentsJobId.intValue());
        // Missing settings count as false, so each flag is always a plain boolean.
        configurationEvent.setProperty("gateway_https", configuration.getBoolean("ssl.enabled", Boolean.FALSE).booleanValue());
        configurationEvent.setProperty("jmx_enabled", configuration.getBoolean("service.jmx_enabled", Boolean.FALSE).booleanValue());
        configurationEvent.setProperty("jmx_security_enabled", configuration.getBoolean("jmx.security.enabled", Boolean.FALSE).booleanValue());

        m_tsmTelemetryReporter.reportEventOnPremOnly(configurationEvent);
    }
}
