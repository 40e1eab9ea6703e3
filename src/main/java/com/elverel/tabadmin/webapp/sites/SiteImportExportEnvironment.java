package com.elverel.tabadmin.webapp.sites;

import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyBuilder;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.util.Arrays;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SiteImportExportEnvironment
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(SiteImportExportEnvironment.class);
    private final RestoreServiceInstalls m_serviceInstalls;
    private final ServicePortsService m_serverPortsService;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final PostgresTopologyHelper m_postgresTopologyHelper;

    @Autowired
    public SiteImportExportEnvironment(RestoreServiceInstalls serviceInstalls,
                                       ServicePortsService serverPortsService,
                                       ExternalPostgresConfiguration externalPostgresConfiguration,
                                       PostgresTopologyHelper postgresTopologyHelper)
    {
        m_serviceInstalls = serviceInstalls;
        m_serverPortsService = serverPortsService;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_postgresTopologyHelper = postgresTopologyHelper;
    }

    /**
     * Ensures all needed services are started prior to running site import or export.
     * Enables the site maintenance service on the target worker.
     * Will throw an exception if needed services are not running.
     *
     * @param targetWorker the worker node that the user has chosen to run the site import or export on
     * @return the worker node that the site import or export will be run on
     */
    public NodeIdentifier ensureNeededServicesAreStarted(NodeIdentifier targetWorker)
    {
        S_LOGGER.info("Ensuring needed services");
        TopologyDeployment currentTopology =
            m_serviceInstalls.enumerateServicesOnNodesIncludingExternal();
        // Hosted setups skip the filestore, postgres and clustercontroller checks and do not
        // enable site maintenance.
        if (m_externalPostgresConfiguration.isHosted())
        {
            S_LOGGER.info("Hosted detected, only siteimportexport required");
            // in hosted environment we only locate siteimportexport service
            return findNodeWithSiteImportExport(currentTopology);
        }

        S_LOGGER.info("Locating filestore");
        // Filestore instances form the base set that the postgres and clustercontroller
        // requirements are merged into.
        TopologyDeployment neededServices =
            FilestoreSupportService.getFilestoreInstances(currentTopology);

        S_LOGGER.info("Locating postgres and clustercontroller");
        // Clustercontroller is added on every postgres node because postgres there needs it
        // running; a disabled one also blocks the operation.
        neededServices.merge(
            new PostgresTopologyBuilder(currentTopology, m_postgresTopologyHelper)
                .withAllPostgresInstances()
                // load required clustercontroller instance where postgres needs to be started
                .withServiceOnAllPostgresNodes(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
                .build());

        S_LOGGER.info("Checking for disabled services");
        // Runs before enabling site maintenance, so nothing is changed on the worker when a needed
        // service is disabled.
        ensureServicesAreStarted(neededServices);

        S_LOGGER.info("Enabling site maintenance service");
        // Only targetWorker is enabled; disableNeededServices must get the same node to undo this.
        m_serviceInstalls.enableSiteMaintenanceService(new HashSet<String>(Arrays.asList(targetWorker.getId())));

        return targetWorker;
    }

    /**
     * Disables the site maintenance service on the target worker after site import or export,
     * unless running in a hosted environment.
     *
     * @param targetWorker the worker node that the user has chosen to run the site import or export on
     */
    public void disableNeededServices(NodeIdentifier targetWorker)
    {
        // Mirrors ensureNeededServicesAreStarted, which enabled nothing in hosted mode.
        if (!m_externalPostgresConfiguration.isHosted())
        {
            // site[import|export] service is used in hosted environment and should not be disabled
            S_LOGGER.info("Disabling site maintenance service");
            m_serviceInstalls.disableSiteMaintenanceService(new HashSet<String>(Arrays.asList(targetWorker.getId())));
        }
    }

    /**
     * Get siteimportexport service port designated for specified node
     *
     * @param nodeId worker node id we are receiving the port for
     */
    public int getSiteImportExportPort(NodeIdentifier nodeId)
            throws Exception
    {
        // Reads the primary siteimportexport port at instance 0; the get() fails if no such port
        // is defined for the node.
        return m_serverPortsService
                .getPortType(nodeId.getId(), "siteimportexport", 0, "primary")
                .get()
                .getPort();
    }

    private NodeIdentifier findNodeWithSiteImportExport(TopologyDeployment currentTopology)
    {
        TopologyDeployment siteImportExportHosts = currentTopology.filterByServiceName(ServiceConfiguration.SITEIMPORTEXPORT.getServiceName());

        if (siteImportExportHosts.isEmpty())
        {
            throw new IllegalStateException("siteimportexport service is not found in the current topology");
        }

        // With several hosts, whichever node the iterator yields first is used.
        return new NodeIdentifier(siteImportExportHosts.getNodes().iterator().next());
    }

    private void ensureServicesAreStarted(TopologyDeployment neededServices)
    {
        // Only the DISABLED requested state counts; other states pass this check.
        TopologyDeployment disabled =
            neededServices.filter(
                (nodeId, requestedService) ->
                    requestedService.getRequestedDeploymentState()
                        == ControllerRequestedService.ControllerRequestedServiceState.DISABLED);

        if (!disabled.isEmpty())
        {
            S_LOGGER.error("Unable to run site import or export because its needed services are not running.");
            throw new IllegalStateException(
                "Unable to run site import or site export because its needed services are not running.");
        }
    }
}
