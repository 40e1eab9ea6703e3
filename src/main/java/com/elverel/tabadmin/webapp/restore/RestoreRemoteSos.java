/*
 * Restores the backup's BackupRestore object content through a Thrift RPC, with supporting
 * services started before the call and stopped after it. The filter replaces the whole topology
 * with one entry for the local service instance. Commit takes that single node and enables
 * filestore, every postgres instance and the cluster controller on each postgres node, then waits
 * for them. It calls restoreSos with the absolute backup path, and in a finally block disables the
 * same services and closes the transport. The predicate built when enabling is kept in a field and
 * reused when disabling, so enabling must run first. Begin and rollback do nothing.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RestoreSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyBuilder;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.function.BiPredicate;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * To restore our {@link BackupRestore} content, we need to enable postgres and filestore services.
 * Entry point: {@link #commit}.
 */
@Component
public class RestoreRemoteSos extends AbstractRestoreActions {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreRemoteSos.class);

    /**
     * Matches filestore on any node: the node name is ignored and only the service base name is
     * compared.
     */
    private static final String FILESTORE_SERVICE_NAME = ServiceConfiguration.FILESTORE.getServiceName();
    private static final BiPredicate<String, ServiceIdentity> FILESTORE_PREDICATE =
        (nodeName, serviceIdentity) -> FILESTORE_SERVICE_NAME.equals(serviceIdentity.getBaseName());

    /**
     * Set by enableFilestoreAndPgsql and read by disableFilestoreAndPgsql. It stays null until
     * enabling first reaches its assignment.
     */
    private BiPredicate<String, ServiceIdentity> m_filestoreAndPgsqlPredicate;

    private final ServiceEnvironment m_serviceEnvironment;
    private final String m_localUniqueHostIdentifier;
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final PostgresTopologyHelper m_pgsqlTopologyHelper;
    private final RestoreServiceInstalls m_serviceInstalls;
    private final IConfiguration m_configuration;

    @Autowired
    public RestoreRemoteSos(ServiceEnvironment serviceEnvironment, TopologyService topologyService,
        ServiceStatusWatcher statusWatcher, ServicePortsHelper serverPortsHelper, RestoreMultiNode restoreMultiNode,
        NodeInfoProvider nodeInfoProvider, PostgresTopologyHelper pgsqlTopologyHelper,
        RestoreServiceInstalls serviceInstalls, IConfiguration configuration) {
        super(RestoreSteps.RestoreObjects, RestoreSteps.CommitObjects, RestoreSteps.RollbackObjects, serverPortsHelper,
            restoreMultiNode);
        this.m_serviceEnvironment = serviceEnvironment;
        // The local node identifier is read once at construction, and filter uses it on every
        // call.
        this.m_localUniqueHostIdentifier = nodeInfoProvider.getUniqueNodeIdentifier();
        this.m_topologyService = topologyService;
        this.m_statusWatcher = statusWatcher;
        this.m_pgsqlTopologyHelper = pgsqlTopologyHelper;
        this.m_serviceInstalls = serviceInstalls;
        this.m_configuration = configuration;
    }

    @Override
    protected TopologyDeployment filter(TopologyDeployment allServicesPerNode) {
        // The input topology is ignored entirely. The result always holds one service, the local
        // service environment's base name, instance id and version, on the local node.
        TopologyDeployment filtered =
            new TopologyDeployment().addService(m_localUniqueHostIdentifier, m_serviceEnvironment.getBaseName(),
                m_serviceEnvironment.getInstanceId(), m_serviceEnvironment.getVersion());
        LOGGER.debug("Filtered services to {}", filtered);
        return filtered;
    }

    @Override
    public void commit(TopologyDeployment servicesPerNode, RestoreJobParam params) {
        // Filter yields exactly one node, and only the first node is read below, so a larger
        // deployment is rejected here.
        Preconditions.checkArgument(servicesPerNode.size() == 1);

        // Step 1, enable postgres and filestore services.
        final String nodeId = servicesPerNode.getNodes().iterator().next();
        // Enabling runs outside the try block. If it throws, neither the RPC nor the disabling in
        // the finally block runs.
        enableFilestoreAndPgsql();

        // Step 2 - invoke the restoreSos RPC.
        TTransport transport = null;
        // Made absolute against the local JVM's working directory before being sent as a plain
        // string to the remote endpoint.
        final String backupFile = params.getTsbakPath().toAbsolutePath().toString();
        try {
            // The port and machine address both come from the node id, using helpers from the
            // superclass.
            int serverPort = getBackupRestorePort(nodeId);
            String remoteAddress = m_restoreMultiNode.getMachineAddressFromNodeId(nodeId);

            LOGGER.debug("backuprestore address:port on node {}: {}:{}", remoteAddress, remoteAddress, serverPort);
            // Kept in the outer variable so the finally block can close it on both success and
            // failure.
            transport = BackupRestoreHelper.getBackupRestoreClientTransport(remoteAddress, serverPort, m_configuration);
            BackupRestore.Client client = new BackupRestore.Client(new TBinaryProtocol(transport));

            LOGGER.debug("Starting 'restoreSos' call on node {}, backup '{}'", nodeId, backupFile);
            // Call the remote 'restoreSos' RPC.
            if (!client.restoreSos(backupFile)) {
                // Throw with a high-level detail.
                throw new RuntimeException(
                    "The 'restoreSos' call on node " + nodeId + ", backup '" + backupFile + "' returned false");
            }
        } catch (Exception e) {
            // This also catches the RuntimeException thrown for a false result, so every failure
            // is logged once here. Checked exceptions are then wrapped and unchecked ones
            // rethrown.
            LOGGER.error("Exception while running 'restoreSos' on node " + nodeId, e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            // Step 3 - disable services.
            disableFilestoreAndPgsql();
            // If disabling throws, this log line and the transport close are skipped, and its
            // exception replaces any exception coming from the try block.
            LOGGER.debug("Finished 'restoreSos' call on node {}, backup '{}'", nodeId, backupFile);
            // The transport is null when the failure happened before the helper returned it.
            if (transport != null) {
                transport.close();
            }
        }
    }

    private void enableFilestoreAndPgsql() {
        try {
            // Built from the service installs on all nodes, external ones included. It covers
            // every postgres instance plus the cluster controller on each node that hosts
            // postgres.
            final TopologyDeployment postgresAndCC = new PostgresTopologyBuilder(
                m_serviceInstalls.enumerateServicesOnNodesIncludingExternal(), m_pgsqlTopologyHelper)
                    .withAllPostgresInstances()
                    .withServiceOnAllPostgresNodes(
                        ServiceConfiguration.CLUSTERCONTROLLER.getServiceName())
                    .build();

            // A service is selected if it is filestore on any node or if it appears in the
            // postgres-and-controller deployment.
            m_filestoreAndPgsqlPredicate = FILESTORE_PREDICATE.or(postgresAndCC.getServicePredicate());

            LOGGER.info("Enabling the following services: {}, {}", FILESTORE_SERVICE_NAME, postgresAndCC);
            m_topologyService.enableServiceInstances(m_filestoreAndPgsqlPredicate);

            LOGGER.info("Waiting for {} and {} services to respond.", FILESTORE_SERVICE_NAME, postgresAndCC);
            // The wait uses the same predicate, so it blocks only on the services that were just
            // enabled.
            m_statusWatcher.getBuilder().withServiceFilter(m_filestoreAndPgsqlPredicate).waitForServices();
        } catch (Exception e) {
            LOGGER.error("Failed to enable postgres and filestore", e);
            Throwables.throwIfUnchecked(e);
            // Checked exceptions are wrapped in RuntimeException and unchecked ones are rethrown
            // unchanged, so commit aborts before the RPC.
            throw new RuntimeException(e);
        }
    }

    private void disableFilestoreAndPgsql() {
        try {
            LOGGER.info("Disabling pgsql and filestore(s).");
            // Disables exactly the set chosen by the last enabling call, through the shared field.
            m_topologyService.disableServiceInstances(m_filestoreAndPgsqlPredicate);

            LOGGER.info("Waiting for pgsql and filestore(s) to go down.");
            // The same status wait as when enabling, applied to the same predicate, now used to
            // wait for those services to go down.
            m_statusWatcher.getBuilder().withServiceFilter(m_filestoreAndPgsqlPredicate).waitForServices();
        } catch (Exception e) {
            LOGGER.error("Failed to disable pgsql and filestore services", e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void begin(TopologyDeployment servicesPerNode, RestoreJobParam params) {
        // nothing to do here.
    }

    @Override
    public void rollback(TopologyDeployment servicesPerNode, RestoreJobParam params) {
        // nothing to do here.
    }
}
