/*
 * Backup step that asks the backup-restore service on the local node to tag the external
 * repository and storage. It passes the snapshot metadata path and the includingPgBackup flag. The
 * base class receives the TagSnapshots step constant. backup opens a Thrift transport to this node
 * for each run and closes it afterwards, and the size estimate is a fixed zero.
 */
package com.elverel.tabadmin.webapp.backup;

import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateBackupSteps;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

public final class TagSnapshotsAction extends AbstractBackupAction
{
    protected TagSnapshotsAction(final ServicePortsService servicePortsService,
                              final NodeInfoService nodeInfoService,
                              final NodeInfoProvider nodeInfoProvider,
                              String snapshotMetadataPath,
                              boolean includingPgBackup,
                              IConfiguration configuration)
    {
        super(GenerateBackupSteps.TagSnapshots);
        m_serverPortsService = servicePortsService;
        m_nodeInfoService = nodeInfoService;
        m_nodeInfoProvider = nodeInfoProvider;
        m_snapshotMetadataPath = snapshotMetadataPath;
        m_includingPgBackup = includingPgBackup;
        // Lowercased with the root locale so the estimate's key does not depend on the default
        // locale; for example, a Turkish locale would otherwise turn "I" into a dotless "ı".
        m_thisNode = nodeInfoProvider.getUniqueNodeIdentifier().toLowerCase(Locale.ROOT);
        m_configuration = configuration;
    }

    @Override
    protected void backup(TopologyDeployment newTopology, GenerateBackupJobParam param, List<String> messageData)
    {
        // Here the identifier is used as returned, without lowercasing, to address the transport.
        String thisNode = m_nodeInfoProvider.getUniqueNodeIdentifier();
        // try-with-resources closes the transport after the call or on failure, so no transport
        // outlives a single backup run.
        try(TTransport transport = BackupRestoreHelper.buildBackupRestoreTransport(m_serverPortsService, m_nodeInfoService, new NodeIdentifier(thisNode), m_configuration))
        {
            BackupRestore.Client backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(transport));
            backupRestoreClient.tagExternalRepositoryAndStorage(m_snapshotMetadataPath,
                                                                m_includingPgBackup);
        }
        catch(Exception e)
        {
            // Every failure, from transport setup to the Thrift call, surfaces as one unchecked
            // exception with the original as its cause.
            throw new RuntimeException("failed to tag snapshots", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology)
    {
        // Contributes a fixed zero estimate keyed by the lowercased local node id, so summing it
        // with other actions' estimates leaves that node's total unchanged.
        return Collections.singletonMap(new NodeIdentifier(m_thisNode), 0L);
    }

    private final ServicePortsService m_serverPortsService;
    private final NodeInfoService m_nodeInfoService;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final String m_snapshotMetadataPath;
    private final boolean m_includingPgBackup;
    private final String m_thisNode;
    private final IConfiguration m_configuration;
}
