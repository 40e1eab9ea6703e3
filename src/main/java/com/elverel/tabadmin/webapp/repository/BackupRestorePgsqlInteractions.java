/*
 * Gives an async job a Thrift client to the backup/restore service on a Postgres node, wrapping
 * each stage as a named job step run through JobStepRunner. startServicesAndConnect enumerates the
 * current topology and builds a target of every Postgres instance plus the cluster-controller and
 * backup/restore services on each Postgres node. It then enables that target, waits for it, and
 * opens the connection. connect skips the enabling and only opens the transport. close undoes
 * both: it closes the transport, and it disables and waits out the services only if
 * startServicesAndConnect had recorded a topology state.
 */
package com.elverel.tabadmin.webapp.repository;

import com.google.common.base.Throwables;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestorePgsqlInteractionsSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyBuilder;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.PortType;

import java.util.Collections;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

public class BackupRestorePgsqlInteractions implements AutoCloseable
{
    private final AsyncJobType m_jobInfo;
    private final JobStepRunner m_stepRunner;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final IConfiguration m_configuration;

    /**
     * Set by connectInternal and closed in close; it stays null until a connection attempt
     * succeeds.
     */
    private TTransport m_transport;
    /**
     * Non-null only after startServicesAndConnect. close uses it to decide whether services this
     * object enabled must be disabled again.
     */
    private StatefulTopologyHelper m_topologyState;

    public BackupRestorePgsqlInteractions(
        AsyncJobType jobInfo,
        JobStepRunner stepRunner,
        PostgresTopologyHelper topologyHelper,
        TopologyStore topologyStore,
        ServerNodeStore serverNodeStore,
        ServicePortsService servicePortsService,
        NodeInfoService nodeInfoService,
        TopologyService topologyService,
        ServiceStatusWatcher serviceStatusWatcher,
        IConfiguration configuration)
    {
        m_jobInfo = jobInfo;
        m_stepRunner = stepRunner;
        m_postgresTopologyHelper = topologyHelper;
        m_topologyStore = topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_servicePortsService = servicePortsService;
        m_nodeInfoService = nodeInfoService;
        m_topologyService = topologyService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_configuration = configuration;
    }


    public BackupRestore.Client startServicesAndConnect() throws Exception
    {
        TopologyDeployment currentTopology =
            TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);

        // The target is layered onto the enumerated topology: all Postgres instances first, then
        // the two named services added on every node that hosts Postgres.
        TopologyDeployment requiredServices =
            new PostgresTopologyBuilder(currentTopology, m_postgresTopologyHelper)
                .withAllPostgresInstances()
                .withServiceOnAllPostgresNodes(ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
                .withServiceOnAllPostgresNodes(ServiceConfiguration.BACKUPRESTORE.getServiceName())
                .build();

        // The state is stored before enabling starts. If enabling or waiting throws, a later close
        // still runs the disable steps for this target.
        m_topologyState = new StatefulTopologyHelper(requiredServices);
        enableServices(m_jobInfo, m_topologyState);
        waitForServicesToEnable(m_jobInfo, m_topologyState);


        // The node is resolved from the topology enumerated before the enable steps ran, not from
        // requiredServices.
        return connectInternal(currentTopology);
    }

    /**
     * Opens the transport without touching service state, so close after this only closes the
     * transport.
     */
    public BackupRestore.Client connect() throws Exception
    {
        TopologyDeployment currentTopology =
            TopologyDeployment.enumerateServicesOnNodesIncludingExternal(m_serverNodeStore, m_topologyStore);

        return connectInternal(currentTopology);
    }


    private BackupRestore.Client connectInternal(TopologyDeployment currentTopology) throws Exception
    {
        m_transport = connectToBackupRestoreService(m_jobInfo, currentTopology);
        // Binary protocol over the transport kept in m_transport. The client is only usable until
        // close shuts that transport.
        return new BackupRestore.Client(new TBinaryProtocol(m_transport));
    }

    @Override
    public void close() throws Exception
    {
        // The transport is closed before the disable steps, so the connection is released ahead of
        // the services it talks to being taken down.
        if (m_transport != null)
        {
            m_transport.close();
        }

        if (m_topologyState != null)
        {
            disableServices(m_jobInfo, m_topologyState);
            waitForServicesToDisable(m_jobInfo, m_topologyState);
        }
    }

    /**
     * Runs as the EnableServices job step with an empty argument list. The three other void steps
     * below follow the same wrapping pattern.
     */
    private void enableServices(AsyncJobType jobInfo, StatefulTopologyHelper topologyState) throws Exception
    {
        m_stepRunner.runStep(
            jobInfo,
            BackupRestorePgsqlInteractionsSteps.EnableServices,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> {
                try
                {
                    topologyState.doEnableServices(m_topologyService);
                }
                catch (Exception ex)
                {
                    // Unchecked exceptions pass through unchanged. Checked ones reach runStep
                    // wrapped in a RuntimeException, so callers see the original only as its
                    // cause.
                    Throwables.throwIfUnchecked(ex);
                    throw new RuntimeException(ex);
                }
            }
        );
    }

    /**
     * Blocks the job in the WaitForServicesToEnable step until the status watcher reports the
     * enabled services. Only after that does connecting start.
     */
    private void waitForServicesToEnable(AsyncJobType jobInfo, StatefulTopologyHelper topologyState) throws Exception
    {
        m_stepRunner.runStep(
            jobInfo,
            BackupRestorePgsqlInteractionsSteps.WaitForServicesToEnable,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> {
                try
                {
                    topologyState.doWaitForServices(m_serviceStatusWatcher);
                }
                catch (Exception ex)
                {
                    Throwables.throwIfUnchecked(ex);
                    throw new RuntimeException(ex);
                }
            }
        );
    }

    /**
     * Runs as a supplier step, so runStep hands back the transport it produced. That result comes
     * back as a plain object and is cast to TTransport here.
     */
    private TTransport connectToBackupRestoreService(AsyncJobType jobInfo, TopologyDeployment currentTopology)
        throws Exception
    {

        return (TTransport) m_stepRunner.runStep(
            jobInfo,
            BackupRestorePgsqlInteractionsSteps.ConnectToBackupRestoreService,
            Collections.emptyList(),
            (ISupplierThatThrows) () -> {

                try
                {

                    // The helper picks the maintenance node from the topology. Both the port
                    // lookup and the address lookup key on this same node identifier.
                    NodeIdentifier masterNodeId = m_postgresTopologyHelper.getMaintenanceServiceNodeId(currentTopology);
                    int port = getBackupRestorePort(masterNodeId);
                    // The service's address is taken from node info rather than from the topology,
                    // and is paired with the port registered for that node.
                    String routableAddress = m_nodeInfoService.getNodeInfo(masterNodeId).get().getAddress();

                    return BackupRestoreHelper
                        .getBackupRestoreClientTransport(routableAddress, port, m_configuration);
                }
                catch (Throwable ex)
                {
                    // Unlike the other steps, any Throwable, checked or not, leaves the lambda
                    // with its original type, because rethrow throws it as is.
                    throw rethrow(ex);
                }
            }
        );
    }


    /**
     * Used only from close, and only when enabling was attempted. A failure here propagates out of
     * close and skips the following wait step.
     */
    private void disableServices(AsyncJobType jobInfo, StatefulTopologyHelper topologyState) throws Exception
    {
        m_stepRunner.runStep(
            jobInfo,
            BackupRestorePgsqlInteractionsSteps.DisableServices,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> {
                try
                {
                    topologyState.doDisableServices(m_topologyService);
                }
                catch (Exception ex)
                {
                    Throwables.throwIfUnchecked(ex);
                    throw new RuntimeException(ex);
                }
            }
        );
    }

    private void waitForServicesToDisable(AsyncJobType jobInfo, StatefulTopologyHelper topologyState) throws Exception
    {
        m_stepRunner.runStep(
            jobInfo,
            BackupRestorePgsqlInteractionsSteps.WaitForServicesToDisable,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> {
                try
                {
                    // Waits for the services that doDisableServices turned off to stop, as
                    // reported by the status watcher.
                    topologyState.doWaitForDisabledServicesToStop(m_serviceStatusWatcher);
                }
                catch (Exception ex)
                {
                    Throwables.throwIfUnchecked(ex);
                    throw new RuntimeException(ex);
                }
            }
        );
    }


    /**
     * Looks up the registered backup/restore port for the node. An empty result becomes a
     * RuntimeException naming the node, which aborts the connect step.
     */
    private int getBackupRestorePort(NodeIdentifier nodeId)
    {
        PortType portType = m_servicePortsService
            .getPortType(
                nodeId.getId(),
                ServiceConfiguration.BACKUPRESTORE.getServiceName(),
                0,
                "primary"
            )
            .orElseThrow(() -> new RuntimeException(String.format("Unable to retrieve backuprestore service port for node: %s", nodeId)));
        // Only the port number is used from the port record.
        return portType.getPort();
    }

    // Rethrows any throwable unchanged without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to the type parameter is erased, so no check happens at runtime and the
        // original throwable propagates. The declared RuntimeException return type lets callers
        // write "throw rethrow(ex)", so the compiler sees the path end there.
        throw (T) thrown;
    }

}
