/*
 * Supplies the timeouts, retry delay and retry count used by admin operations, each read from
 * m_configuration under its own property key and most wrapped as a Duration. Nothing is cached, so
 * every call queries the configuration afresh. A few values are derived: two add a fixed margin to
 * other configured timeouts, and two pass getProperty a default computed from the current cluster
 * topology from TopologyService. Durations are in minutes except the connection retry delay, which
 * is in seconds.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Throwables;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.time.Duration;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimeoutService {
    private final static Logger LOGGER = LoggerFactory.getLogger(TimeoutService.class);
    private final TopologyService m_topologyService;
    private final IConfiguration m_configuration;

    /**
     * Both dependencies are injected once; the topology is consulted only by the two
     * topology-derived timeouts.
     */
    @Autowired
    public TimeoutService(final TopologyService topologyService, final IConfiguration configuration) {
        m_topologyService = topologyService;
        m_configuration = configuration;
    }

    public Duration getSocketConnectionRetryDelay() {
        // Seconds, unlike every other Duration here, which is built with ofMinutes.
        return Duration.ofSeconds(m_configuration.getRequiredProperty("socket.connection_retry_delay_in_seconds", Long.class));
    }

    public int getRestoreConnectionRetryCount() {
        // A plain count rather than a Duration.
        return m_configuration.getRequiredProperty("restore.connection_retry_count", Integer.class);
    }

    public Duration getPreTSMServerInitializationTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("initialize.pretsm.timeout_in_minutes", Long.class));
    }

    public Duration getServerInitializationTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("initialize.server.timeout_in_minutes", Long.class));
    }

    public Duration getStartServerTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("start.server.timeout_in_minutes", Long.class));
    }

    public Duration getRestartServerTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("restart.server.timeout_in_minutes", Long.class));
    }

    public Duration getStopServerTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("stop.server.timeout_in_minutes", Long.class));
    }

    public Duration getServiceConfigurationTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("service.configuration.timeout_in_minutes", Long.class));
    }

    public Duration getPgsqlInteractionsTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("pgsql.interactions.timeout_in_minutes", Long.class));
    }

    public Duration getUpdateRepositoryUsersTimeout() {
        // Sum of a fixed 5 minutes and two configured timeouts; for example 10 and 15 configured
        // gives 30 minutes. Each call rereads both properties.
        return Duration.ofMinutes(5).plus(getServiceConfigurationTimeout()).plus(getPgsqlInteractionsTimeout());
    }

    public Duration getDatabaseMaintenanceConnectionTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty(
            "database_maintenance.connection.timeout_in_minutes", Long.class));
    }

    /**
     * Connection and socket-read limits for database maintenance come from separate keys, so each
     * can be tuned on its own.
     */
    public Duration getDatabaseMaintenanceSocketReadTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty(
            "database_maintenance.socket_read.timeout_in_minutes", Long.class));
    }

    public Duration getZipLogsTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("ziplogs.timeout_in_minutes", Long.class));
    }

    public Duration getSendlogsTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("sendlogs.timeout_in_minutes", Long.class));
    }

    public Duration getGenerateBackupTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("generate_backup.timeout_in_minutes", Long.class));
    }

    public Duration getPrepareForSnapshotTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("snapshot.prepare.timeout_in_minutes", Long.class));
    }

    public Duration getCompleteSnapshotBackupTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("snapshot.complete.timeout_in_minutes", Long.class));
    }

    public Duration getUpgradeProcessTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("upgrade.complete.timeout_in_minutes", Long.class));
    }

    public Duration getSiteExportTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("site.export.timeout_in_minutes", Long.class));
    }

    public Duration getSiteResourceValidationTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("site.resource_validation.timeout_in_minutes", Long.class));
    }

    public Duration getSiteImportTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("site.import.timeout_in_minutes", Long.class));
    }

    public Duration getSiteUnlockTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("site.unlock.timeout_in_minutes", Long.class));
    }

    public Duration getDecommissionFilestoreTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("filestore.decommission.timeout_in_minutes", Long.class));
    }

    public Duration getRegenInternalTokensTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("regenerate_internal_tokens.timeout_in_minutes", Long.class));
    }

    public Duration getRepositoryFailoverTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("repository.failover.timeout_in_minutes", Long.class));
    }

    /**
     * Default for the topology update timeout: the largest per-node service count taken as
     * minutes, at least 10, plus 5 minutes per node beyond the first, capped at 60.
     */
    private long getDefaultUpdateServerTopologyTimeout() {
        Map<String, ClusterNode> topologies = null;
        try {
            topologies = m_topologyService.getCurrentTopology();
        } catch (Exception e) {
            // Unchecked exceptions are rethrown as they are; checked ones are wrapped in
            // RuntimeException so callers need not declare them.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        long maxServiceCount = 0;
        for (Entry<String, ClusterNode> entry : topologies.entrySet()) {
            ClusterNode node = entry.getValue();
            // A null node adds no services but is still counted in nodeCount below.
            if (node == null) {
                continue;
            }
            long serviceCount = node.getServices().size();
            maxServiceCount = Math.max(serviceCount, maxServiceCount);
        }
        long timeoutMinutes = 0;
        // timeout based on the largest number of services
        timeoutMinutes = Math.max(maxServiceCount, 10);
        // extend timeout for additional nodes
        long nodeCount = topologies.size();
        timeoutMinutes += nodeCount > 1 ? 5 * (nodeCount - 1) : 0;
        // The cap matters on large clusters: 12 nodes with 20 services each would come to 20 + 55
        // = 75, cut to 60.
        timeoutMinutes = Math.min(timeoutMinutes, 60);
        LOGGER.debug("Calculated timeout for updating server topology:{} minutes for node count = {} and largest topology = {} services.",
            timeoutMinutes, nodeCount, maxServiceCount);
        return timeoutMinutes;
    }

    public Duration getUpdateServerTopologyTimeout() {
        // The default is an argument, so it is computed, and the topology fetched, on every call
        // even when the property is set; a topology failure throws here either way.
        return Duration.ofMinutes(m_configuration.getProperty("update_server_topology.timeout_in_minutes", Long.class,
                                    getDefaultUpdateServerTopologyTimeout()));
    }

    public Duration getRegenerateEncryptionKeysTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("regenerate_encryption_keys.timeout_in_minutes", Long.class));
    }

    public Duration getCleanupTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("cleanup.timeout_in_minutes", Long.class));
    }

    public Duration getConfigureSearchServerJobTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("searchserver.configure_job.timeout_in_minutes", Long.class));
    }

    public Duration getExternalStorageJobTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("external_storage.job.timeout_in_minutes", Long.class));
    }

    public Duration getRebuildSearchIndexTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("rebuild.search_index.timeout_in_minutes", Long.class));
    }

    public Duration getGenerateCredentialsTimeout() {
        // A fixed 3 minutes on top of the service configuration timeout; 10 configured gives 13
        // minutes.
        return Duration.ofMinutes(3).plus(getServiceConfigurationTimeout());
    }

    public Duration getPostUpgradeJobTimeout() {
        Map<String, ClusterNode> topologies = null;
        // Same exception handling as the topology update default: checked exceptions are wrapped,
        // unchecked ones rethrown.
        try {
            topologies = m_topologyService.getCurrentTopology();
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
        long nodeCount = topologies.size();
        // Default is 10 minutes per node, so 4 nodes give 40 and an empty topology gives 0; as
        // above, the topology is fetched even when the property is set.
        return Duration.ofMinutes(m_configuration.getProperty("post_upgrade_job.timeout_in_minutes", Long.class, 10 * nodeCount));
    }

    public Duration getElasticServerInitTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("elasticserver.initialize.timeout_in_minutes", Long.class));
    }

    public Duration getKmsChangeModeTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("kms.change_mode.timeout_in_minutes", Long.class));
    }

    /**
     * Independent gateway jobs and disabling them read separate keys, so each has its own limit.
     */
    public Duration getIndependentGatewaysJobTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("independent_gateways_job.timeout_in_minutes", Long.class));
    }

    public Duration getDisableIndependentGatewaysTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("disable_independent_gateways_job.timeout_in_minutes", Long.class));
    }

    public Duration getIndexAndSearchServerInitTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("indexandsearchserver.initialize.timeout_in_minutes", Long.class));
    }

    public Duration getUpdateJmxTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("update_jmx_job.timeout_in_minutes", Long.class));
    }

    public Duration getRotateZookeeperSecretsJobTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("rotate_zookeeper_secrets.timeout_in_minutes", Long.class));
    }

    public Duration getFinalizeZookeeperTruststoreJobTimeout() {
        return Duration.ofMinutes(m_configuration.getRequiredProperty("finalize_zookeeper_truststore.timeout_in_minutes", Long.class));
    }
}
