/*
 * Supplies the ZooKeeper connection for control app port handling, deciding whether it is secure
 * from earlier settings. The incoming configuration is copied into a new settings map. When the
 * previous configuration is non-null and non-empty, its features.ZkMTLS value overwrites the
 * incoming one. The adjusted copy is then passed to the inherited m_zkConnection to create the
 * connection.
 */
package com.elverel.tabadmin.configuration.ports;

import com.elverel.service.ServiceConfiguration;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;

import java.util.HashMap;

/**
 * This class represents Zookeeper specific implementation for the
 * {@link ControlAppPortsHelper}.
 *
 */
public final class ZookeeperControlAppPortsHelper extends ControlAppPortsHelper {

    // Matches the secure client port key of each zookeeper instance
    private static final String ZOOKEEPER_SECURE_CLIENT_PORT_REGEX =
        String.format("%s_[0-9].%s.port", ServiceConfiguration.ZOOKEEPER, "secure_client");
    /**
     * May be null or empty; in either case the incoming mTLS flag is used unchanged.
     */
    private final IConfigurationSettings m_previousConfiguration;

    public ZookeeperControlAppPortsHelper(final TabServiceEnvironment tabServiceEnvironment,
                                          final IConfigurationSettings previousConfiguration) {
        super(tabServiceEnvironment);
        m_previousConfiguration = previousConfiguration;
    }

    @Override
    protected ZooKeeperConnection getZooKeeperConnection(final IConfiguration incomingConfig) {
        // Working on a HashMap copy keeps the override below from changing the caller's
        // configuration.
        final IConfigurationSettings incomingConfigCopy = ConfigurationSettingsImpl.newConfigurationSettings(new
                HashMap<>(incomingConfig.toMap()));

        /*
             When a previous configuration exists, its zk mTLS flag decides whether
             the zk connection is created as a secure one.
            */
        if (m_previousConfiguration != null && !m_previousConfiguration.isEmpty()) {
            // Overrides any incoming value, so a change to the mTLS flag in the new configuration
            // takes no effect here while a previous configuration exists.
            incomingConfigCopy.put(
                "features.ZkMTLS", isZookeeperMTLSEnabled(m_previousConfiguration)
            );
        }
        // The adapter exposes the adjusted settings in the IConfiguration form that the connection
        // factory expects.
        return m_zkConnection.getZooKeeperConnection(new IConfigurationSettingsAdapter(incomingConfigCopy));
    }

    private boolean isZookeeperMTLSEnabled(final IConfigurationSettings config) {
        return config.getBoolean("features.ZkMTLS");
    }
}
