/*
 * Runs the repository upgrade job against the Postgres maintenance service. The one-argument run
 * builds a PgsqlInteractions, starts the database services and gets a client for the master node.
 * It then hands off to the second run, which creates roles and databases and then applies
 * migrations. For a managed Postgres, that sequence is wrapped in start and end local trust and
 * also prepares the next active repository. Each action runs as a named step through the
 * JobStepRunner, and getTotalSteps reports how many steps a job can show for progress.
 */
package com.elverel.tabadmin.webapp.repository;

import com.google.common.base.Throwables;
import com.elverel.db.maintenance.endpoint.TSchemaSignatureMismatchException;
import com.elverel.db.maintenance.endpoint.TSignatureFileNotFoundException;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.EnsureNextActiveRepositoryJob;
import com.elverel.tabadmin.webapp.asyncjobs.IJobSteppable;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.steps.UpgradeRepositoryRunnerSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Collections;
import java.util.Optional;

import net.jodah.failsafe.FailsafeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring bean built by constructor injection. It keeps no per-job state: every call gets its job
 * info as an argument and creates its own PgsqlInteractions, so one instance can serve many jobs.
 */
@Component
public class UpgradeRepositoryRunner implements IJobSteppable {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(UpgradeRepositoryRunner.class);

    /**
     * Read on each call rather than cached, so run and the step counts all follow the current
     * external-database setting.
     */
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final NodeInfoService m_nodeInfoService;
    private final TopologyService m_topologyService;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final TopologyStore m_topologyStore;
    private final JobStepRunner m_stepRunner;
    /**
     * Used only by initializeNextActiveRepository, which runs it with the master node's
     * identifier.
     */
    private final EnsureNextActiveRepositoryJob m_ensureNextActiveRepositoryJob;
    private final TimeoutService m_timeoutService;
    private final ServerNodeStore m_serverNodeStore;
    private final ServicePortsService m_servicePortsService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;

    /**
     * Only stores references. Several of these are kept solely to be passed into each new
     * PgsqlInteractions.
     */
    @Autowired
    public UpgradeRepositoryRunner(
            JobStepRunner stepRunner,
            ExternalPostgresConfiguration externalPostgresConfiguration,
            NodeInfoService nodeInfoService,
            TopologyService topologyService,
            TopologyStore topologyStore,
            PostgresTopologyHelper topologyHelper,
            ServerNodeStore serverNodeStore, 
            ServicePortsService servicePortsService,
            ServiceStatusWatcher serviceStatusWatcher,
            EnsureNextActiveRepositoryJob ensureNextActiveRepositoryJob,
            TimeoutService timeoutService)
    {
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_stepRunner = stepRunner;
        m_nodeInfoService = nodeInfoService;
        m_topologyService = topologyService;
        m_topologyStore = topologyStore;
        m_postgresTopologyHelper = topologyHelper;
        m_serverNodeStore = serverNodeStore;
        m_servicePortsService = servicePortsService;
        m_serviceStatusWatcher = serviceStatusWatcher;

        m_ensureNextActiveRepositoryJob = ensureNextActiveRepositoryJob;
        m_timeoutService = timeoutService;
    }

    /**
     * If starting the services or building the client throws, try-with-resources still closes
     * pgsqlInteractions, so services it enabled are disabled again before the exception leaves.
     */
    public void run(AsyncJobType jobInfo) throws Exception {
        // Resources close in reverse order: the client connection first, then PgsqlInteractions
        // disables the services it started.
        try (PgsqlInteractions pgsqlInteractions = getPgsqlInteractions(jobInfo);
             DbMaintenanceConnectionInfo connectionInfo = pgsqlInteractions.startAllServicesAndConnectToDbMaintenanceService()) {
            // The connection info holds the node id as a string, so it is wrapped in a
            // NodeIdentifier for the next active repository step.
            run(jobInfo, connectionInfo.getClient(), connectionInfo.getPgsqlIdentity(), new NodeIdentifier(connectionInfo.getNodeId()));
        }
    }

    /**
     * Works on a client the caller already has and never starts or stops services, so the caller
     * owns both the client and the services' lifetime.
     */
    public void run(
            AsyncJobType jobInfo,
            DatabaseMaintenanceClientProxy client,
            String pgsqlServiceIdentity,
            NodeIdentifier pgsqlMasterNodeIdentifier)
            throws Exception
    {
        S_LOGGER.info("Upgrading repository.");

        // Local trust is used only for the managed Postgres; an external database skips it.
        if (!m_externalPostgresConfiguration.isEnabled()) {
            // Called before the try, so if starting local trust fails, the finally block never
            // runs and endLocalTrust is not called.
            startLocalTrust(jobInfo, client, pgsqlServiceIdentity);
        }

        // The finally block ends local trust after any failure in role creation, migrations or the
        // next-repository step. If endLocalTrust itself throws there, that exception replaces the
        // one already in flight.
        try {
            // Roles and databases must exist before migrations are applied to them.
            createRolesAndDatabases(jobInfo, client, pgsqlServiceIdentity);

            runMigrations(jobInfo, client, pgsqlServiceIdentity);

            // The next active repository is prepared while local trust is still open, and trust ends
            // last.
            if (!m_externalPostgresConfiguration.isEnabled()) {
                initializeNextActiveRepository(jobInfo, pgsqlMasterNodeIdentifier);
            }
        } finally {
            if (!m_externalPostgresConfiguration.isEnabled()) {
                endLocalTrust(jobInfo, client, pgsqlServiceIdentity);
            }
        }
    }

    /**
     * Uses the constructor without the manageServices flag, so this instance disables the services
     * it started when it is closed. The topology is captured at this call, once per job.
     */
    private PgsqlInteractions getPgsqlInteractions(AsyncJobType jobInfo) {
        return new PgsqlInteractions(jobInfo, m_stepRunner, m_postgresTopologyHelper, m_topologyStore, m_serverNodeStore, m_servicePortsService,
                m_nodeInfoService, m_topologyService, m_serviceStatusWatcher, m_timeoutService);
    }

    /**
     * Passes the service identity through unchanged; with an external database run never calls
     * this, and the identity would be empty.
     */
    private void startLocalTrust(AsyncJobType jobInfo, DatabaseMaintenanceClientProxy client, String pgsqlServiceIdentity) throws Exception {
        S_LOGGER.info("Starting local trust.");
        m_stepRunner.runStep(jobInfo, UpgradeRepositoryRunnerSteps.StartLocalTrust,
                Collections.emptyList(), () -> client.startLocalTrustIfNeeded(pgsqlServiceIdentity));
    }

    private void endLocalTrust(AsyncJobType jobInfo, DatabaseMaintenanceClientProxy client, String pgsqlServiceIdentity) throws Exception {
        S_LOGGER.info("Ending local trust.");
        m_stepRunner.runStep(jobInfo, UpgradeRepositoryRunnerSteps.EndLocalTrust,
                Collections.emptyList(), () -> client.endLocalTrust(pgsqlServiceIdentity));
    }

    
    /**
     * Only FailsafeException is inspected. Any other exception from applyMigrations leaves the
     * step unchanged.
     */
    private void runMigrations(AsyncJobType jobInfo, DatabaseMaintenanceClientProxy client, String pgsqlServiceIdentity) throws Exception {
        S_LOGGER.info("Running migrations.");
        m_stepRunner.runStep(jobInfo, UpgradeRepositoryRunnerSteps.RunMigrations,
                Collections.emptyList(), () -> {
            try {
                client.applyMigrations(pgsqlServiceIdentity);
            }
            catch (FailsafeException fe) {
                // Failsafe wraps the real cause, so the causal chain is searched for a missing
                // signature file, which is only logged.
                Optional<TSignatureFileNotFoundException> sfnfe = Throwables.getCausalChain(fe).stream().filter(e -> e instanceof TSignatureFileNotFoundException)
                        .map(e -> (TSignatureFileNotFoundException)e).findFirst();
                // The missing-signature check comes first, so a chain holding both exception types
                // logs only this warning.
                if (sfnfe.isPresent()) {
                    S_LOGGER.warn("Signature file {} could not be found. Ignoring for init/upgrade.", sfnfe.get().getFilename());
                } else {
                    // A schema signature mismatch is also only logged; the step succeeds and the
                    // upgrade continues.
                    Optional<TSchemaSignatureMismatchException> ssme = Throwables.getCausalChain(fe).stream()
                            .filter(e -> e instanceof TSchemaSignatureMismatchException)
                            .map(e -> (TSchemaSignatureMismatchException)e).findFirst();
                    // Reached only when no TSignatureFileNotFoundException is in the chain. If
                    // neither type is found, the original FailsafeException is rethrown as is.
                    if(ssme.isPresent()) {
                        S_LOGGER.warn("Actual schema signature ({}) does not match expected schema signature of running database instance ({})", ssme.get().getActual(), ssme.get().getExpected());
                    } else {
                        // If it wasn't a signature mismatch just rethrow
                        throw fe;
                    }
                }
            }
        });
    }

    /**
     * The job runs inside the step body, so its failure becomes this step's failure and goes on to
     * the finally that ends local trust.
     */
    private void initializeNextActiveRepository(AsyncJobType jobInfo, NodeIdentifier nodeIdentifier) throws Exception {
        S_LOGGER.info("Initializing next active repository.");
        m_stepRunner.runStep(jobInfo, UpgradeRepositoryRunnerSteps.InitializeNextActiveRepository,
                Collections.emptyList(), () -> m_ensureNextActiveRepositoryJob.run(nodeIdentifier));
    }

    /**
     * Runs first inside the try, so a failure here skips migrations and the next-repository step
     * but still ends local trust.
     */
    private void createRolesAndDatabases(AsyncJobType jobInfo, DatabaseMaintenanceClientProxy client, String pgsqlServiceIdentity) throws Exception {
        S_LOGGER.info("Creating roles and databases.");
        m_stepRunner.runStep(jobInfo, UpgradeRepositoryRunnerSteps.CreateRolesAndDatabases,
                Collections.emptyList(), () -> {
            client.createRolesAndDatabases(pgsqlServiceIdentity);
        });
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {

        // The total counts every runner step plus every PgsqlInteractions step, whether or not
        // each runs; for example 5 runner steps and 6 interaction steps give 11.
        int stepsForManagedPostgres = UpgradeRepositoryRunnerSteps.values().length + PgsqlInteractions.StepId.values().length;

        // The 3 stands for StartLocalTrust, EndLocalTrust and InitializeNextActiveRepository,
        // which run skips when external Postgres is enabled. Adding another step that run skips
        // needs this number changed too.
        if (m_externalPostgresConfiguration.isEnabled()) {
            // The local trust and next active repository steps are skipped for an external Postgres database.
            stepsForManagedPostgres = stepsForManagedPostgres - 3;
        }

        return stepsForManagedPostgres;
    }

    /**
     * Same count as getTotalSteps but without the PgsqlInteractions steps, for callers that manage
     * the services themselves.
     */
    public int getTotalStepsWithoutPgsqlInteractions(AsyncJobType jobInfo) {
        // For example, if UpgradeRepositoryRunnerSteps holds just the five steps used here, a
        // managed database gives 5 and an external one gives 5 - 3 = 2: roles and databases, then
        // migrations.
        int stepsForManagedPostgres = UpgradeRepositoryRunnerSteps.values().length;

        if (m_externalPostgresConfiguration.isEnabled()) {
            // The local trust and next active repository steps are skipped for an external Postgres database.
            stepsForManagedPostgres = stepsForManagedPostgres - 3;
        }

        return stepsForManagedPostgres;
    }
}
