/*
 * Restores every service except pgsql across the nodes of a multi-node deployment. It passes the
 * services restore, commit and rollback steps to ParallelRestoreMultiplexer and adds only a
 * filter. Its filter is the complement of the pgsql restorer's, so the two split one topology
 * between them.
 */
package com.elverel.tabadmin.webapp.restore;

import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSteps;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The services restore multiplexer when in multi-node.
 */
@Component
public class RestoreRemoteServices extends ParallelRestoreMultiplexer {

    @Autowired
    public RestoreRemoteServices(ServicePortsHelper serverPortsHelper,
                                 RestoreMultiNode restoreMultiNode, NodeInfoProvider nodeInfoProvider,
                                 TimeoutService timeoutService, IConfiguration configuration) {
        super(RestoreSteps.RestoreServices, RestoreSteps.CommitServices, RestoreSteps.RollbackServices,
            serverPortsHelper, restoreMultiNode, nodeInfoProvider, timeoutService, configuration);
    }

    @Override
    protected TopologyDeployment filter(TopologyDeployment allServicesPerNode) {
        // Keeps every service whose name differs from the pgsql service name. The comparison is
        // exact and case-sensitive.
        return allServicesPerNode.filterByServiceName(
            serviceName -> !serviceName.equals(ServiceConfiguration.PGSQL.getServiceName()));
    }

}
