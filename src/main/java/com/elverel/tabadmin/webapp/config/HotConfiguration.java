package com.elverel.tabadmin.webapp.config;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decides whether a set of changed configuration keys can be applied without a restart. Only keys
 * in the two sets below count as hot; anything else is cold.
 */
@Component
public class HotConfiguration
{
    private static final Logger LOGGER = LoggerFactory.getLogger(HotConfiguration.class);
    private final IConfiguration m_configuration;

    /*
     * Hot configuration keys that are exposed publicly.
     */
    private static final Set<String> PUBLIC_HOT_CONFIG_KEYS = ImmutableSet.of(
        "tsm.log.level",
        "tsm.controlapp.log.level",
        "vizportal.log.level",
        "vizqlserver.log.level",
        "basefilepath.backuprestore",
        "tabadmincontroller.auth.expiration.minutes",
        "basefilepath.site_import.exports",
        "filestore.log.level",
        "tomcatcontainer.log.level",
        "basefilepath.site_export.exports",
        "tdsservice.log.level",
        "dataserver.log.level",
        "backgrounder.log.level",
        "clustercontroller.log.level",
        "gateway.log.level",
        "backup.zstd.thread_count");

    /**
     * Hot keys that are not returned by getPublicHotConfigurationKeys but are still treated as hot
     * by the checks below.
     */
    private static final Set<String> PRIVATE_HOT_CONFIG_KEYS = ImmutableSet.of(
        "service_discovery.log.level",
        "grpc.request_tracing.log.level",
        "tomcatcontainer.spring.log.level",
        "vizportal.log.http.level",
        "hibernate_sql.log.level",
        "vizqlserver.trustedticket.log_level",
        "features.PreflightCheck",
        "service.norestart",
        "topology.validation_disabled",
        "backuprestore.jdbc.wg.connections",
        "backuprestore.jdbc.wg.idle_connections",
        "backuprestore.startup.timeout_in_seconds",
        "tabadminagent.statuswriter.delay.seconds",
        "tabadminagent.externalservice.status.delay.seconds",
        "tabadmincontroller.stalled_job_timeout.minutes",
        "tabadmincontroller.csrf_protection.enabled",
        "tabadmincontroller.content_security_policy.enabled",
        "tabadmincontroller.ssl.min_cert_validity",
        "basefilepath.site_import.overrides",
        "basefilepath.site_import.working",
        "K8s.ServiceRegistry",
        "ExternalServices.ServiceRegistry",
        "features.ZstdBackupCompression");

    /**
     * Does this deployment support hot config changes
     */
    private boolean isHotConfigurationEnabled()
    {
        // Defaults to false when the property is absent, so hot configuration is opt-in.
        return m_configuration.getProperty("features.HotConfiguration", Boolean.class, false);
    }

    /**
     * Constructs the HotConfiguration
     *
     * @param configuration configuration instance
     */
    @Autowired
    public HotConfiguration(IConfiguration configuration)
    {
        m_configuration = configuration;
    }

    /**
     * Gets a list of cold config changes and determines if a restart is required
     *
     * @param configDiff the diff in the configuration between the current version and the last version
     * @return true if a restart is needed; false otherwise.
     */
    public boolean isRestartNeeded(Set<String> configDiff)
    {
        // With the feature off every change needs a restart, including an empty diff.
        if (isHotConfigurationEnabled())
        {
            List<String> coldConfigChanges = configDiff.stream()
                .filter(key -> !PRIVATE_HOT_CONFIG_KEYS.contains(key) && !PUBLIC_HOT_CONFIG_KEYS.contains(key))
                .collect(Collectors.toList());

            // With the feature on, an empty diff yields false, meaning no restart.
            if (coldConfigChanges.size() > 0)
            {
                LOGGER.info("Found {} cold config changes: {}", coldConfigChanges.size(), coldConfigChanges);
                return true;
            }
            LOGGER.info("Only hot config changes found.  No restart is required.");
            return false;
        }
        return true;
    }

    /**
     * Gets all configuration changes that are considered hot.
     *
     * @param configDiffs the key differences in the config diff
     * @return a set of hot config changes.
     */
    public Set<String> getHotChanges(Set<String> configDiffs)
    {
        // With the feature off no change counts as hot, matching isRestartNeeded returning true.
        if (!isHotConfigurationEnabled())
        {
            return new HashSet<>();
        }

        return configDiffs.stream()
                .filter(key -> PRIVATE_HOT_CONFIG_KEYS.contains(key) || PUBLIC_HOT_CONFIG_KEYS.contains(key))
                .collect(Collectors.toSet());
    }

    /**
     * Returns the set of public hot configuration keys.
     */
    public Set<String> getPublicHotConfigurationKeys()
    {
        // ImmutableSet, so callers cannot alter the hot key list through this reference.
        return PUBLIC_HOT_CONFIG_KEYS;
    }
}
