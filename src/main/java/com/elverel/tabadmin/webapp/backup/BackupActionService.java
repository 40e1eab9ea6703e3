/*
 * Package-private helper shared by the backup actions one factory builds. It answers node-level
 * questions for them: the current node's id, a Thrift transport to the backup/restore service on a
 * node, and the single instance of a service on a given node. It also finishes a service backup.
 * It moves the archives that the colocated backup/restore service staged under its temp directory
 * into the controller's data-directory backup_staging, then deletes the emptied transfer
 * directory.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BackupActionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupActionService.class);

    private final ServiceEnvironment m_controllerEnvironment;

    private final NodeInfoProvider m_nodeInfoProvider;

    private final NodeInfoService m_nodeInfoService;

    private final ServicePortsService m_servicePortsService;

    private final IConfiguration m_configuration;

    BackupActionService(
            ServiceEnvironment controllerEnvironment,
            NodeInfoProvider nodeInfoProvider,
            NodeInfoService nodeInfoService,
            ServicePortsService servicePortsService,
            IConfiguration configuration) {
        m_controllerEnvironment = controllerEnvironment;
        m_nodeInfoProvider = nodeInfoProvider;
        m_nodeInfoService = nodeInfoService;
        m_servicePortsService = servicePortsService;
        m_configuration = configuration;
    }

    NodeIdentifier getCurrentNodeId() {
        return new NodeIdentifier(m_nodeInfoProvider.getUniqueNodeIdentifier());
    }

    TTransport openBackupRestoreTTransport(NodeIdentifier nodeId) throws Exception {

        // Create transport for talking to backup/restore thrift server.
        int brsPort = BackupRestoreHelper.getBackupRestorePort(m_servicePortsService, nodeId);
        // Port and address are both looked up for the given node, so the transport targets that
        // node and not the current one. The caller owns the returned transport.
        String thriftHostname = m_nodeInfoService.getNodeInfo(nodeId).get().getAddress();

        return BackupRestoreHelper.getBackupRestoreClientTransport(thriftHostname, brsPort, m_configuration);
    }

    public ServiceIdentity getServiceIdentity(ServiceConfiguration serviceConfig, TopologyDeployment clusterTopology,
                                               NodeIdentifier preferredNode) {
        TopologyDeployment deployedInstances =
                clusterTopology.filterByServiceName(serviceConfig.getServiceName());

        // Find all the instances of this service that are deployed on
        // the given node; exactly one is expected.
        List<ControllerRequestedService> servicesOnNode =
                deployedInstances.getServicesOnNode(preferredNode);

        // Zero instances throw IllegalStateException, and so do two instances of the same service
        // on one node; the method never picks one.
        if (servicesOnNode.size() != 1) {
            throw new IllegalStateException(
                    String.format("Did not find exactly one instance of service %s on node %s.",
                            serviceConfig.getServiceName(),
                            preferredNode.toString()));
        }

        return servicesOnNode.get(0).getServiceIdentity();
    }

    public void moveServiceBackupFromBackupRestoreToStagingDirectory(ServiceIdentity serviceToBackup, TopologyDeployment clusterTopology) throws IOException {
        Path stagingDir = m_controllerEnvironment
                .getDataDir()
                .resolve("backup_staging");

        // The transfer directory comes from the backup/restore instance on the current node, so
        // this expects the service's archives to have been staged on this node.
        Path transferDir = getColocatedTransferDir(serviceToBackup, clusterTopology);

        LOGGER.info("Moving files from colocated transfer directory {} to controller's backup staging directory {}.", transferDir, stagingDir);

        moveToDirectory(transferDir, stagingDir);

        // deleteQuietly raises nothing if the directory is already gone or cannot be removed. It
        // therefore also runs harmlessly after moveToDirectory skipped a missing source.
        FileUtils.deleteQuietly(transferDir.toFile());
    }

    @VisibleForTesting
    Path getColocatedTransferDir(ServiceIdentity serviceToBackup, TopologyDeployment clusterTopology) {
        // Backup restore (BRS) is looked up on the current node.  Figure out
        // its service directory, which sits next to the controller's.
        ServiceIdentity backupRestoreId = getServiceIdentity(ServiceConfiguration.BACKUPRESTORE, clusterTopology, new NodeIdentifier(m_nodeInfoProvider.getUniqueNodeIdentifier()));
        // The backup/restore service directory is resolved as a sibling of the controller's. With
        // a service dir of services/controller, the result is services/<backup/restore identity>.
        Path backupRestoreServicePath = m_controllerEnvironment.getServiceDir().resolveSibling(backupRestoreId.toString());
        ServiceEnvironment backupRestoreEnvironment = ServiceEnvironment.newEnvironmentFromDirectory(backupRestoreServicePath);

        // Archives for the service are staged under BRS's temp directory.
        return backupRestoreEnvironment.getTempDir().resolve("backup_staging").resolve(serviceToBackup.toString());
    }

    @VisibleForTesting
    void moveToDirectory(Path sourceDir, Path destDir) throws IOException {
        // A missing source is logged and skipped, not treated as a failure.
        if (Files.isDirectory(sourceDir)) {
            try (Stream<Path> paths = Files.list(sourceDir)) {
                paths.forEach(path -> {
                    try {
                        // Only top-level entries are listed, and each subdirectory moves whole.
                        // The true flag creates destDir if it is absent. IOException is wrapped
                        // because the lambda cannot throw it, and the first failure stops the loop
                        // with earlier entries already moved.
                        FileUtils.moveToDirectory(path.toFile(), destDir.toFile(), true);
                    }
                    catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                });
            }
        }
        else {
            LOGGER.info("{} is not a directory. Skipping file move (this is not always an error).", sourceDir);
        }
    }
}
