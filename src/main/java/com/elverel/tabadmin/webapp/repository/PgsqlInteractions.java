/*
 * Manages the database services that Postgres work needs for one async job. The constructor takes
 * a snapshot of the deployed topology and derives a required set from it: every Postgres instance,
 * plus the cluster controller and database maintenance services on each Postgres node. That set is
 * held in one StatefulTopologyHelper, which the start methods, the identity lookup and close() all
 * share. Each start method runs an enable step and then a wait step through the JobStepRunner. The
 * connection methods return proxies whose suppliers open Thrift sockets to the database
 * maintenance service. When services are managed, close() disables the services and waits for them
 * to stop, so use try-with-resources around the start and connect calls.
 */
package com.elverel.tabadmin.webapp.repository;

import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyBuilder;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * PgsqlInteractions
 *
 * This class is responsible for interacting with Pgsql endpoints.
 */

public class PgsqlInteractions implements AutoCloseable {

    /**
     * Passed to TSocketWithRetry as its retry count, with the retry delay taken from
     * TimeoutService.
     */
    private static final int DATABASE_MAINTENANCE_CONNECTION_RETRY_COUNT = 20;

    private final AsyncJobType m_jobInfo;
    private final JobStepRunner m_stepRunner;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final TimeoutService m_timeoutService;

    /**
     * Taken once in the constructor and never refreshed, so later topology changes are not seen by
     * this instance.
     */
    private TopologyDeployment m_currentTopology;
    /**
     * When false, close() does nothing and leaves any services enabled here running.
     */
    private boolean m_manageServices;
    /**
     * The same instance records what was enabled, so the disable and wait-to-stop steps in close()
     * act on that state.
     */
    private StatefulTopologyHelper m_topologyState;

    /**
     * StepId
     *
     * Defines common steps.
     */
    public enum StepId implements IJobStep {
        /**
         * Each constant pairs a progress message key with an error key. Both
         * wait-for-database-services steps reuse the error key of the matching enable or disable
         * step, while WaitForMaintenanceAppToStart has its own.
         */
        EnableMaintenanceApp(
                "job.upgrade_database.step.enable_maintenance_app",
                "job.upgrade_database.step.enable_maintenance_app.error"),
        EnableDatabaseServices(
                "job.initialize_database.step.enable_database_services",
                "job.initialize_database.step.enable_database_services.error"),
        WaitForMaintenanceAppToStart(
                "job.step.wait_for_maintenance_app",
                "job.step.wait_for_maintenance_app.error"),
        WaitForDatabaseServicesToStart(
                "job.step.wait_for_database_services_to_enable",
                "job.initialize_database.step.enable_database_services.error"),
        DisableServices(
                "job.initialize_database.step.disable_database_services",
                "job.initialize_database.step.disable_database_services.error"),
        WaitForServicesToDisable(
                "job.step.wait_for_database_services_to_disable",
                "job.initialize_database.step.disable_database_services.error"),
        ;

        private String m_messageKey;
        private String m_errorKey;

        StepId(String messageKey, String errorKey) {
            m_messageKey = messageKey;
            m_errorKey = errorKey;
        }

        public String messageKey() {
            return m_messageKey;
        }

        public String errorKey() {
            return m_errorKey;
        }
    }

    /**
     * Passes manageServices as true, so close() disables the services this instance enabled.
     */
    public PgsqlInteractions(
            AsyncJobType jobInfo,
            JobStepRunner stepRunner,
            PostgresTopologyHelper topologyHelper,
            TopologyStore topologyStore,
            ServerNodeStore serverNodeStore,
            ServicePortsService servicePortsService,
            NodeInfoService nodeInfoService,
            TopologyService topologyService,
            ServiceStatusWatcher serviceStatusWatcher,
            TimeoutService timeoutService)
    {
        this(true, jobInfo, stepRunner, topologyHelper, topologyStore, serverNodeStore, servicePortsService,
                nodeInfoService, topologyService, serviceStatusWatcher, timeoutService);
    }

    public PgsqlInteractions(
            boolean manageServices,
            AsyncJobType jobInfo,
            JobStepRunner stepRunner,
            PostgresTopologyHelper topologyHelper,
            TopologyStore topologyStore,
            ServerNodeStore serverNodeStore,
            ServicePortsService servicePortsService,
            NodeInfoService nodeInfoService,
            TopologyService topologyService,
            ServiceStatusWatcher serviceStatusWatcher,
            TimeoutService timeoutService)
    {
        m_jobInfo               = jobInfo;
        m_stepRunner            = stepRunner;
        m_postgresTopologyHelper = topologyHelper;
        m_topologyStore         = topologyStore;
        m_serverNodeStore       = serverNodeStore;
        m_servicePortsService   = servicePortsService;
        m_nodeInfoService       = nodeInfoService;
        m_topologyService       = topologyService;
        m_serviceStatusWatcher  = serviceStatusWatcher;
        m_timeoutService        = timeoutService;
         
        // Includes external services, so the Postgres helper can resolve the master node even when
        // Postgres is external.
        m_currentTopology = TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);

        m_manageServices = manageServices;

        // This must run after the helper field and the snapshot are set, because
        // getRequiredServices reads both.
        TopologyDeployment requiredServices = getRequiredServices(m_currentTopology);
        m_topologyState = new StatefulTopologyHelper(requiredServices);
    }

    /**
     * Resolves the master node from the snapshot, not from the live topology. Each call of the
     * supplier opens a new socket to that node.
     */
    public DbMaintenanceConnectionInfo getMasterDbMaintenanceServiceClient() {
        NodeIdentifier nodeId = m_postgresTopologyHelper.getMaintenanceServiceNodeId(m_currentTopology);
        return new DbMaintenanceConnectionInfo(nodeId.getId(), new DatabaseMaintenanceClientProxy(() -> {
            try {
                return connectToDbMaintenanceService(nodeId.getId());
            } catch (Throwable t) {
                // sneakyThrow always throws, so this throw statement is never reached. It is there
                // only so the lambda compiles, and any checked exception from connecting
                // propagates unwrapped.
                throw sneakyThrow(t);
            }
        }), getPgsqlServiceIdentity(nodeId.getId()));
    }

    /**
     * With external Postgres, the result holds only the master entry. Otherwise it holds one entry
     * per node that hosts database maintenance in the required set, for example three entries for
     * three Postgres nodes.
     */
    public DbMaintenanceConnectionInfos getAllDbMaintenanceServiceClients() {
        DbMaintenanceConnectionInfos result = new DbMaintenanceConnectionInfos();
        if (m_postgresTopologyHelper.isExternalPgsqlEnabled()) {
            result.getChildren().add(getMasterDbMaintenanceServiceClient());
            return result;
        }

        TopologyDeployment enabledServices = m_topologyState.getServicesToEnable();
        Collection<String> nodeIds = enabledServices.getNodesPerService().get(ServiceConfiguration.DATABASEMAINTENANCE.getServiceName());
        // nodeId is a fresh variable each iteration, so each lambda captures its own node.
        for (String nodeId : nodeIds) {
            result.getChildren().add(new DbMaintenanceConnectionInfo(nodeId, new DatabaseMaintenanceClientProxy(() -> {
                try {
                    return connectToDbMaintenanceService(nodeId);
                } catch (Throwable t) {
                    throw sneakyThrow(t);
                }
            }), getPgsqlServiceIdentity(nodeId)));
        }

        return result;
    }

    /**
     * Every required service is enabled and awaited before the master client info is built. No
     * socket is opened until the proxy's supplier is used.
     */
    public DbMaintenanceConnectionInfo startAllServicesAndConnectToDbMaintenanceService() throws Exception {
        // enable all services
        startAllServices();

        // connect to database maintenance service
        return getMasterDbMaintenanceServiceClient();
    }

    /**
     * Only database maintenance is enabled here; the rest of the required set stays as it was.
     */
    public void startDbMaintenanceService() throws Exception {
        // only enable database maintenance service
        enableServices(m_jobInfo, m_topologyState,
                service -> service.equals(ServiceConfiguration.DATABASEMAINTENANCE.getServiceName()),
                StepId.EnableMaintenanceApp);
        waitForServicesToEnable(m_jobInfo, m_topologyState, StepId.WaitForMaintenanceAppToStart);
    }

    public void startAllServices() throws Exception {
        enableServices(m_jobInfo, m_topologyState, service -> true, StepId.EnableDatabaseServices);
        waitForServicesToEnable(m_jobInfo, m_topologyState, StepId.WaitForDatabaseServicesToStart);
    }

    /**
     * Gets the node ID for the master pgsql
     * 
     * @return NodeIdentifier for the node that's running the pgsql master
     */
    public NodeIdentifier getMasterNodeId() {
        return m_postgresTopologyHelper.getMaintenanceServiceNodeId(m_currentTopology);
    }

    /**
     * Returns an empty string for external Postgres. Otherwise it searches the required services
     * on that node for one whose base name is pgsql, and throws IllegalStateException if there is
     * none. If several match, findAny may return any one of them.
     */
    private String getPgsqlServiceIdentity(String nodeId) {
        // If external pgsql is enabled pgsql service identity is not needed.
        if (m_postgresTopologyHelper.isExternalPgsqlEnabled()) {
            return "";
        }
        TopologyDeployment enabledServices = m_topologyState.getServicesToEnable();
        Optional<ServiceIdentity> pgsqlServiceIdentity = enabledServices.getServiceIdentities()
                .get(nodeId)
                .stream()
                .filter(identity -> ServiceConfiguration.PGSQL.getServiceName().equals(identity.getBaseName()))
                .findAny();
        if (!pgsqlServiceIdentity.isPresent()) {
                    throw new IllegalStateException(
                            String.format("No pgsql service identity found for nodeId %s and external pgsql is disabled.", nodeId));
                }
        return pgsqlServiceIdentity.get().toString();
    }

    @Override
    public void close() throws Exception {
        // Disabling must come before waiting, because the wait step watches for the disabled
        // services to stop.
        if (m_manageServices && null != m_topologyState) {
            disableServices(m_jobInfo, m_topologyState);
            waitForServicesToDisable(m_jobInfo, m_topologyState);
        }
    }
    
    /**
     * Computes the required Pgsql services for the given topology: the postgres instances plus clustercontroller
     * and dbmaintenance on all pgsql nodes.
     */
    private TopologyDeployment getRequiredServices(TopologyDeployment currentTopology) {
        // Cluster controller and database maintenance are added on every Postgres node, not just
        // the master.
        return new PostgresTopologyBuilder(currentTopology, m_postgresTopologyHelper)
                .withAllPostgresInstances()
                // We need to start ClusterController.
                .withServiceOnAllPostgresNodes(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
                .withServiceOnAllPostgresNodes(ServiceConfiguration.DATABASEMAINTENANCE.getServiceName())
                .build();
    }
    
    /**
     * The step body cannot throw checked exceptions, so they are wrapped in RuntimeException.
     * Unchecked ones are rethrown unchanged.
     */
    private void enableServices(AsyncJobType jobInfo, StatefulTopologyHelper topologyState, Predicate<String> serviceFilter, IJobStep stepId) throws Exception {
            m_stepRunner.runStep(jobInfo, stepId, Collections.emptyList(), () -> {
                try {
                    topologyState.doEnableServices(m_topologyService, serviceFilter);
                } catch (Exception e) {
                    Throwables.throwIfUnchecked(e);
                    throw new RuntimeException(e);
                }
        });
    }
    
    // Waits for the enabled services to start.
    //
    // NOTE: methods in this class that depend on an enabled service must be made to wait for the services to become
    //       available before proceeding.
    private void waitForServicesToEnable(AsyncJobType jobInfo, StatefulTopologyHelper topologyState, IJobStep stepId) throws Exception {
            // Blocks inside the job step until the status watcher reports the enabled services as
            // running.
            m_stepRunner.runStep(jobInfo, stepId, Collections.emptyList(), () -> {
                try {
                        topologyState.doWaitForServices(m_serviceStatusWatcher);
                } catch (Exception e) {
                    Throwables.throwIfUnchecked(e);
                    throw new RuntimeException(e);
                }
        });
    }

    /**
     * The port comes from the primary port entry of database maintenance instance 0 on the node.
     * Optional.get() throws NoSuchElementException if no node info exists for the node. Both
     * timeouts are cast from milliseconds to int.
     */
    private TSocketWithRetry connectToDbMaintenanceService(String nodeId) throws Exception {
        // get primary port of the databasemaintenance service
        int port = getDatabaseMaintenancePort(nodeId);

        // get address of the dbmaintenance node
        String routableAddress = m_nodeInfoService.getNodeInfo(nodeId).get().getAddress();

        // open a thrift connection
        TSocketWithRetry transport = new TSocketWithRetry(
                routableAddress,
                port,
                (int) m_timeoutService.getDatabaseMaintenanceSocketReadTimeout().toMillis(),
                (int) m_timeoutService.getDatabaseMaintenanceConnectionTimeout().toMillis(),
                DATABASE_MAINTENANCE_CONNECTION_RETRY_COUNT,
                m_timeoutService.getSocketConnectionRetryDelay());

        // open() connects before returning, so callers get an already opened transport.
        transport.open();

        return transport;
    }

    private void disableServices(AsyncJobType jobInfo, StatefulTopologyHelper topologyState) throws Exception {
        // Delegates to the shared topology state, which disables the services that state enabled.
        m_stepRunner.runStep(jobInfo, StepId.DisableServices, Collections.emptyList(), () -> {
            try {
                 topologyState.doDisableServices(m_topologyService);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }

    private void waitForServicesToDisable(AsyncJobType jobInfo, StatefulTopologyHelper topologyState) throws Exception {
        m_stepRunner.runStep(jobInfo, StepId.WaitForServicesToDisable, Collections.emptyList(), () -> {
            try {
                // Waits only for the services just disabled to report that they have stopped.
                topologyState.doWaitForDisabledServicesToStop(m_serviceStatusWatcher);
            } catch (Exception e) {
                Throwables.throwIfUnchecked(e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Throws a RuntimeException that names the node if no primary port is registered for instance
     * 0.
     */
    private int getDatabaseMaintenancePort(String nodeId) {
        PortType portType = m_servicePortsService
                .getPortType(nodeId, ServiceConfiguration.DATABASEMAINTENANCE.getServiceName(), 0, "primary")
                .orElseThrow(() -> new RuntimeException(
                        String.format("Unable to retrieve databasemaintenance service port for node: %s", nodeId)));
        return portType.getPort();
    }

    // Rethrows the given throwable unchanged without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates with its own
        // type. The RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
