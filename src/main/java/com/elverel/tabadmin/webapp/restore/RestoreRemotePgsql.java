/*
 * Restores the one pgsql instance during a multi-node restore, passing the pgsql restore, commit
 * and rollback steps to ParallelRestoreMultiplexer, which runs them. The filter narrows the
 * topology to exactly one pgsql instance, and commit depends on that. When that instance's node is
 * not external, commit first resolves the node's configuration, worker address and postgres port,
 * and records the worker as the next active repository. Only after that does it call the
 * superclass commit. Begin and commit durations are reported to RestoreTelemetryHelper.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSteps;
import com.elverel.tabadmin.webapp.backuprestore.RestoreTelemetryHelper;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.time.Duration;
import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Remote restore of the pgsql* services
 */
@Component
public class RestoreRemotePgsql extends ParallelRestoreMultiplexer {
    /**
     * Used only by commit, to resolve the host's settings and canonical address and to update the
     * next active repository.
     */
    private final IRepositoryAPI m_repositoryApi;
    private final ServerNodeStore m_serverNodeStore;
    private final ConfigurationVersionHelper m_configVersionHelper;

    @Autowired
    public RestoreRemotePgsql(ServicePortsHelper serverPortsHelper, RestoreMultiNode restoreMultiNode,
        IRepositoryAPI repositoryApi, ServerNodeStore serverNodeStore, ConfigurationVersionHelper configVersionHelper,
        NodeInfoProvider nodeInfoProvider, TimeoutService timeoutService, IConfiguration configuration) {
        super(RestoreSteps.RestorePgsql, RestoreSteps.CommitPgsql, RestoreSteps.RollbackPgsql, serverPortsHelper,
            restoreMultiNode, nodeInfoProvider, timeoutService, configuration);
        m_repositoryApi = repositoryApi;
        m_serverNodeStore = serverNodeStore;
        m_configVersionHelper = configVersionHelper;
    }

    @Override
    @VisibleForTesting
    protected TopologyDeployment filter(TopologyDeployment allServicesPerNode) {
        // Any count other than one throws, for example zero instances or two. Commit reads only
        // the first node of the deployment, so it needs a single instance.
        TopologyDeployment pgsqlInstance =
            allServicesPerNode.filterByServiceName(ServiceConfiguration.PGSQL.getServiceName());
        if (pgsqlInstance.size() != 1) {
            throw new IllegalStateException(
                "Expected exactly 1 pgsql instance to have been chosen previously, but found " + pgsqlInstance);
        }
        return pgsqlInstance;
    }

    @Override
    public void begin(TopologyDeployment servicesPerNode, RestoreJobParam params) {
        // The timing wraps the whole superclass begin, so the reported duration is the entire
        // pgsql begin phase.
        final Instant start = Instant.now();
        super.begin(servicesPerNode, params);
        RestoreTelemetryHelper.setRepositoryBeginDuration(Duration.between(start, Instant.now()));
    }

    @Override
    public void commit(TopologyDeployment servicesPerNode, RestoreJobParam params) {
        // Fails fast with IllegalArgumentException, because only the first node below is used and
        // any others would be ignored.
        Preconditions.checkArgument(servicesPerNode.size() == 1, servicesPerNode + " should have exactly 1 instance");

        final Instant start = Instant.now();

        // We must update 'next_active_repo' on the controller node if the new active node is a different node.
        // Getting the one node out is a hack, but works b/c there's one pgsql instance.
        String nodeId = servicesPerNode.getNodes().iterator().next();
        // External nodes skip the repository update and go straight to the superclass commit.
        if (!NodeIdentifier.isExternalNode(nodeId)) {
            try {
                // A checked exception from these lookups or from the repository call is wrapped in
                // a RuntimeException. Unchecked ones are rethrown as they are, and either way the
                // superclass commit is not reached.
                IConfigurationSettings settings = m_configVersionHelper.getConfigurationVersionOnHost(nodeId).get();
                String workerName = m_serverNodeStore.getCanonicalAddressForNodeId(nodeId).get();
                int port = getPostgresPortOnWorker(workerName, settings);
                m_repositoryApi.ensureNextActiveRepository(settings, workerName, port);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        }

        // The next active repository is set before the services are committed, not after.
        super.commit(servicesPerNode, params);

        // This duration covers the repository update plus the superclass commit.
        RestoreTelemetryHelper.setRepositoryCommitDuration(Duration.between(start, Instant.now()));
    }

    // Uses pgsql1's port when the worker is pgsql1's host, otherwise pgsql0's port.
    static int getPostgresPortOnWorker(String workerName, IConfigurationSettings settings) {
        String pgsqlPortKey = "pgsql0.port";
        // The match ignores case. For example, worker "NodeB" with pgsql1.host "nodeb" selects
        // pgsql1.port. A missing or different host keeps pgsql0.port, since equalsIgnoreCase(null)
        // is false.
        String pgsql1Host = settings.getString("pgsql1.host");
        if (workerName.equalsIgnoreCase(pgsql1Host)) {
            pgsqlPortKey = "pgsql1.port";
        }
        // Math.toIntExact throws ArithmeticException if the stored long does not fit in an int.
        return Math.toIntExact(settings.getLong(pgsqlPortKey));
    }
}
