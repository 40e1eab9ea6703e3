/*
 * Checks that the user configuration at a given version matches the pending configuration stored
 * under version "0", ignoring config.timestamp. If any key differs, it throws an exception that
 * lists the changed keys. ConfigurationChanges holds the two configurations and recomputes their
 * differences on every query, so hasChanges and toString each run the comparison again.
 */
package com.elverel.tabadmin.webapp.init;

import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validation logic for requested config changes
 */
@Component
public class VerifyNoPendingConfigurationChanges
{
    private final ConfigurationService m_configurationService;

    final class ConfigurationChanges
    {
        /**
         * Excluded from the comparison, so a difference in the timestamp alone does not count as a
         * change.
         */
        private final Set<String> m_ignoredKeys = Collections.singleton("config.timestamp");

        IClusterConfiguration m_requested;
        IClusterConfiguration m_pending;

        private ConfigurationChanges(IClusterConfiguration requested, IClusterConfiguration pending)
        {
            m_requested = requested;
            m_pending = pending;
        }

        /**
         * Are there any changes between requested and pending
         */
        public boolean hasChanges()
        {
            return !getChangedKeys().isEmpty();
        }

        /**
         * If there are changes, the keys that are changed
         */
        private Set<String> getChangedKeys()
        {
            return IClusterConfiguration.findDifferences(m_requested, m_pending, m_ignoredKeys, false);
        }

        @Override
        public String toString()
        {
            return "Changed keys: " + getChangedKeys();
        }
    }

    @Autowired
    public VerifyNoPendingConfigurationChanges(ConfigurationService configurationService)
    {
        m_configurationService = configurationService;
    }

    /**
     * Requires both versions to resolve; the requested one becomes the left side of the comparison
     * and the pending one the right.
     */
    public ConfigurationChanges configurationChanges(String configVersion) throws Exception
    {
        IClusterConfiguration configToCompare = m_configurationService.getUserConfiguration(configVersion).get();
        IClusterConfiguration pendingConfig = m_configurationService.getUserConfiguration("0").get();

        return new ConfigurationChanges(configToCompare, pendingConfig);
    }

    /**
     * The default requested configuration is treated as the configuration to compare against
     */
    public void validateConfiguration() throws Exception {
        validateConfiguration(m_configurationService.getRequestedVersion());
    }

    /**
     * A valid configuration version is used as the configuration to compare against
     */
    public void validateConfiguration(String configVersion) throws Exception
    {
        ConfigurationChanges changes = configurationChanges(configVersion);

        if (changes.hasChanges()) {
            // The message names the changed keys, which toString computes a second time.
            throw new Exception("Configuration changed: " + changes.toString());
        }
    }
}
