/*
 * Spring component that builds the individual backup actions and helpers for a backup job. It
 * keeps the injected services and, at construction, creates one BackupActionService and one
 * BackupEstimationSosHelper that every action it builds shares. Each get method returns a new
 * instance, combining these shared dependencies with per-call arguments such as the filestore
 * host, source and target paths, or the Postgres result holder. Two builders do lookup work when
 * called: getPreventReapHelper resolves the database maintenance node and its address, and
 * getFilestoreReapDelayer builds a backup/restore transport to the filestore's node.
 */
package com.elverel.tabadmin.webapp.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.backup.BackupEstimationSosHelper;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.config.IConfigurationStore;
import com.elverel.tabadmin.webapp.config.VersionedCryptoProviderHolder;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.restore.RestoreMultiNode;
import com.elverel.tabadmin.webapp.restore.RestoreServiceInstalls;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.nio.file.Path;
import java.time.Duration;

import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupActionFactory {
    private static Logger s_logger = LoggerFactory.getLogger(BackupActionFactory.class);

    private final IConfiguration m_configuration;
    private final IConfigurationStore m_userConfigurationStore;
    private final ServerNodeStore m_serverNodeStore;
    private final ServicePortsService m_servicePortsService;
    private final PostgresTopologyHelper m_pghelper;
    private final ServiceEnvironment m_serviceEnvironment;
    private final ObjectMapper m_mapper;
    private final RestoreMultiNode m_restoreMultiNode;
    private final NodeInfoService m_nodeInfoService;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final NetworkAddressProvider m_netAddressProvider;
    private final RestoreServiceInstalls m_serviceInstalls;
    private final VersionedCryptoProviderHolder m_versionedCryptoProviderHolder;
    private final AssetKeysService m_assetKeysService;
    private final BackupActionService m_backupActionService;
    private final BackupEstimationSosHelper m_backupEstimationSosHelper;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;

    @Autowired
    public BackupActionFactory(
            ServicePortsService servicePortsService,
            PostgresTopologyHelper postgresHelper,
            IConfiguration configuration,
            IConfigurationStore userConfigurationStore,
            ServerNodeStore serverNodeStore,
            ServiceEnvironment serviceEnvironment,
            ObjectMapper mapper,
            RestoreMultiNode restoreMultiNode,
            NodeInfoService nodeInfoService,
            NetworkAddressProvider netAddressProvider,
            RestoreServiceInstalls serviceInstalls,
            VersionedCryptoProviderHolder versionedCryptoProviderHolder,
            AssetKeysService assetKeysService,
            NodeInfoProvider nodeInfoProvider,
            ExternalPostgresConfiguration externalPostgresConfiguration
    ){
        m_servicePortsService = servicePortsService;
        m_pghelper = postgresHelper;
        m_configuration = configuration;
        m_userConfigurationStore = userConfigurationStore;
        m_serverNodeStore = serverNodeStore;
        m_serviceEnvironment = serviceEnvironment;
        m_mapper = mapper;
        m_restoreMultiNode = restoreMultiNode;
        m_nodeInfoService = nodeInfoService;
        m_nodeInfoProvider = nodeInfoProvider;
        m_netAddressProvider = netAddressProvider;
        m_serviceInstalls = serviceInstalls;
        m_versionedCryptoProviderHolder = versionedCryptoProviderHolder;
        m_assetKeysService = assetKeysService;
        // Built here rather than injected, so its lifetime matches this factory and all actions it
        // returns share it.
        m_backupActionService = new BackupActionService(
            serviceEnvironment, nodeInfoProvider, nodeInfoService, servicePortsService, configuration);
        // One estimation helper, read from the same configuration, is shared by every
        // BackupDataEngine built below.
        m_backupEstimationSosHelper = new BackupEstimationSosHelper(configuration);
        m_externalPostgresConfiguration = externalPostgresConfiguration;
    }

    /**
     * A new engine per call. The filestore host is the only per-call input.
     */
    public BackupDataEngine getBackupDataEngineAction(FilestoreHost filestore) {
        return new BackupDataEngine(
            m_backupActionService, m_serviceEnvironment, m_mapper,
            m_restoreMultiNode, filestore, m_backupEstimationSosHelper, m_nodeInfoProvider);
    }

    public BackupConfiguration getBackupConfiguration() {
        return new BackupConfiguration(
            m_backupActionService, m_serviceEnvironment, m_configuration,
            m_userConfigurationStore, m_serverNodeStore, m_versionedCryptoProviderHolder);
    }

    public BackupAssetKeys getBackupAssetKeys() {
        return new BackupAssetKeys(m_backupActionService, m_serviceEnvironment, m_assetKeysService);
    }

    /**
     * The passed result holder is given to the new BackupPostgres as is.
     */
    public BackupPostgres getBackupPostgres(BackupPostgres.BackupPostgresResult backupPostgresResult) {
        return new BackupPostgres(
            m_backupActionService, m_pghelper, m_serviceEnvironment,
            m_mapper, m_restoreMultiNode, m_netAddressProvider, m_nodeInfoService,
            m_configuration, m_externalPostgresConfiguration, m_nodeInfoProvider, backupPostgresResult);
    }

    /**
     * Unlike the other actions, this one receives the services directly and not the shared
     * BackupActionService.
     */
    public TagSnapshotsAction getTagSnapshotsAction(String snapshotIdPath, boolean includingPgBackup){
        return new TagSnapshotsAction(
                m_servicePortsService, m_nodeInfoService, m_nodeInfoProvider,
                snapshotIdPath, includingPgBackup, m_configuration);
    }

    /**
     * @param source - source directory location
     * @param target - path directory location to transfer contents to
     * @return a CopyDataAction object
     */
    public CopyDataAction getCopyDataAction(FilestoreHost filestoreHost, Path source, Path target) {
        // The service list is enumerated on each call, external services included, so the action
        // sees the installs as they are when it is created.
        return new CopyDataAction(
            m_backupActionService, filestoreHost, source, target, m_serviceInstalls.enumerateServicesOnNodesIncludingExternal(), m_mapper);
    }

    public PreventReapHelper getPreventReapHelper(boolean isForSnapshotBackup) {
        // The maintenance topology must name exactly one node. getOnlyElement throws
        // NoSuchElementException if it is empty and IllegalArgumentException if it holds more than
        // one.
        TopologyDeployment dbMaintenanceTopology = BackupPostgres.getDatabaseMaintenanceTopology(m_pghelper, m_serviceInstalls.enumerateServicesOnNodesIncludingExternal());
        NodeIdentifier dbMaintenanceNodeId = Iterables.getOnlyElement(dbMaintenanceTopology.getNodeIdentifiers());
        String dbMaintenanceHostname;
        try {
            // Checked exceptions from resolving the address are wrapped in RuntimeException, and
            // unchecked ones are rethrown unchanged.
            dbMaintenanceHostname = m_nodeInfoService.getCanonicalAddressForNodeId(dbMaintenanceNodeId).get();
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        String dbMaintenanceNodeIdString = dbMaintenanceNodeId.getId();

        // The extra holdoff applies only to snapshot backups. With the property set to 30, a
        // snapshot backup gets 30 minutes, and a missing property gives 0. Other backups always
        // get zero, whatever the property says.
        Duration snapshotPreventReapHoldoff = isForSnapshotBackup
            ? Duration.ofMinutes(m_configuration.getProperty(
                "nats.snapshot.reap_holdoff.minutes",
                Long.class,
                0L))
            : Duration.ZERO;

        s_logger.debug(
                "Constructing prevent reap helper with nodeID {}, hostname {}, and additional holdoff {} minutes",
                dbMaintenanceNodeIdString, dbMaintenanceHostname, snapshotPreventReapHoldoff.toMinutes());

        return new PreventReapHelper(
            dbMaintenanceNodeIdString,
            dbMaintenanceHostname, m_servicePortsService,
            snapshotPreventReapHoldoff,
            m_configuration);
    }

    public FilestoreReapDelayer getFilestoreReapDelayer(FilestoreHost filestore) throws Exception {
        // The transport goes straight into the delayer and this method does not close it. Any
        // failure while building it propagates through the throws clause.
        TTransport transport =
            BackupRestoreHelper.buildBackupRestoreTransport(
                m_servicePortsService, m_nodeInfoService, filestore.getNodeIdentifier(), m_configuration);
        return new FilestoreReapDelayer(transport, filestore);
    }
}
