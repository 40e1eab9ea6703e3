/*
 * Decides whether pending topology and configuration changes, measured against given versions,
 * need a server restart or can be applied hot. pendingChangesRequireRestart reads the server's
 * running state, builds a topology diff and a set of changed config keys, then asks HotTopology
 * and HotConfiguration to classify each. The answers are packed into a PendingChangeRulesResults
 * value. The class keeps no mutable state of its own; each call reads fresh from the injected
 * services.
 */
package com.elverel.tabadmin.webapp.util;

import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.HotTopology;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.HotConfiguration;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PendingChangesRules
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PendingChangesRules.class);
    private final ConfigurationService m_configurationService;
    private final TopologyService m_topologyService;
    private final HotTopology m_hotTopology;
    private final HotConfiguration m_hotConfiguration;
    /**
     * Consulted only for whether the server is running; no service statuses are read here.
     */
    private final ServiceStatusWatcher m_statusWatcher;

    /**
     * A non-hot change alone does not mean a restart; the server must also be running.
     */
    public static class PendingChangeRulesResults {
        private boolean m_configRequiresRestart;
        private boolean m_topologyRequiresRestart;
        private boolean m_serverStarted;
        /**
         * Both hot sets are stored as passed in, so the getters hand back the same set instances
         * the caller supplied.
         */
        private Set<String> m_hotConfigKeys;
        private Set<String> m_hotServiceNames;

        public PendingChangeRulesResults(boolean configRequiresRestart, boolean topologyRequiresRestart,
                                         boolean serverStarted,
                                         Set<String> hotConfigKeys, Set<String> hotServices)
        {
            m_configRequiresRestart = configRequiresRestart;
            m_topologyRequiresRestart = topologyRequiresRestart;
            m_serverStarted = serverStarted;
            m_hotConfigKeys = hotConfigKeys;
            m_hotServiceNames = hotServices;
        }

        public boolean nonHotChange()
        {
            // The hot sets play no part here; config false and topology true gives true even when
            // both hot sets are non-empty.
            return m_configRequiresRestart || m_topologyRequiresRestart;
        }

        /**
         * With the server stopped, pending changes apply at the next start, so no restart is
         * requested.
         */
        public boolean requiresRestart()
        {
            // Example: config restart true, server stopped gives false; the same change with the
            // server running gives true.
            return nonHotChange() && m_serverStarted;
        }

        public boolean configRequiresRestart()
        {
            return m_configRequiresRestart;
        }

        public boolean topologyRequiresRestart()
        {
            return m_topologyRequiresRestart;
        }

        public Set<String> getHotConfigKeys()
        {
            return m_hotConfigKeys;
        }

        public Set<String> getHotServiceNames()
        {
            return m_hotServiceNames;
        }

        public boolean serverStarted()
        {
            return m_serverStarted;
        }
    }

    public PendingChangesRules(ConfigurationService configurationService,
                               TopologyService topologyService,
                               HotTopology hotTopology,
                               HotConfiguration hotConfiguration,
                               ServiceStatusWatcher serviceStatusWatcher)
    {
        m_configurationService = configurationService;
        m_topologyService = topologyService;
        m_hotTopology = hotTopology;
        m_statusWatcher = serviceStatusWatcher;
        m_hotConfiguration = hotConfiguration;
    }

    /**
     * Compares pending topology and configuration against the given versions and sorts the changes
     * into hot updates and restart-triggering ones.
     */
    public PendingChangeRulesResults pendingChangesRequireRestart(String topologyVersion, String configVersion)
        throws Exception
    {
        // The running state is read first and used as a snapshot, so a start or stop during the
        // diff work below is not reflected in the result.
        boolean serverStarted = needsStartServer();

        // An unknown topology version throws here, before any configuration keys are read.
        TopologyDeployment topologyDiff = getTopologyDiff(topologyVersion);
        // The restart decision for topology rests entirely on HotTopology's judgement of this
        // diff.
        boolean topologyRestart = topologyRequiresRestart(topologyDiff);

        Set<String> configDiffs = getConfigDiffs(configVersion);
        // The hot key set is computed even when configRestart is true, so callers get both.
        Set<String> hotConfigSet = m_hotConfiguration.getHotChanges(configDiffs);
        // Uses the same changed-key set as the hot set above, so both answers describe one
        // snapshot of the configuration.
        boolean configRestart = m_hotConfiguration.isRestartNeeded(configDiffs);

        // Each ternary supplies an empty string or "not ", so the message reads "do trigger" or
        // "do not trigger".
        LOGGER.debug("Topology changes do {}trigger restart; config changes do {}trigger restart; server state is {}",
          topologyRestart ? "" : "not ", configRestart ? "" : "not ", serverStarted ? "started": "stopped");

        // Hot service names come from the same topologyDiff that decided topologyRestart, keeping
        // the two consistent.
        return new PendingChangeRulesResults(configRestart, topologyRestart,
            serverStarted, hotConfigSet, m_hotTopology.getHotServicesBeingUpdated(topologyDiff));
    }

    private Set<String> getConfigDiffs(String configVersion) throws Exception
    {
        // The changed keys are everything AsyncJobUtils reports as differing between configVersion
        // and the configuration service's state.
        return AsyncJobUtils.getChangedKeys(configVersion, m_configurationService);
    }

    /**
     * Throws IllegalArgumentException for an unknown version instead of treating it as no change.
     */
    private TopologyDeployment getTopologyDiff(String topologyVersion) throws Exception
    {
        Optional<VersionedTopology> initialRequestedTopologyOptional = m_topologyService.getTopology(topologyVersion);
        // orElseThrow turns an empty Optional into the exception; a present topology is unwrapped.
        VersionedTopology initialRequestedTopology = initialRequestedTopologyOptional.orElseThrow(() -> {
            return new IllegalArgumentException("Could not find topology version " + topologyVersion);
        });

        // We have to compare the deployment of the previous topology vs the current topology.
        return TopologyDeployment.between(
            m_topologyService.getCurrentTopologyIncludingExternal(),
            initialRequestedTopology.getUnversionedClusterNodes(),
            true);
    }

    private boolean topologyRequiresRestart(TopologyDeployment deployment) throws Exception
    {
        return m_hotTopology.isClusterRestartNeeded(deployment);
    }

    /**
     * Despite the name, this reports whether the server is running now.
     */
    private boolean needsStartServer()
    {
        return m_statusWatcher.isServerRunning();
    }
}
