package com.elverel.tabadmin.configuration;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.exceptions.ConfigurationException;
import com.elverel.tabadmin.firewall.Firewall;
import com.elverel.tabadmin.firewall.IFirewall;

import java.io.IOException;

/**
 * Facade class for accessing the Firewall to open or close ports.
 */
public final class AppFirewallManager
{
    //Hidden configuration key -- set this to 'true' to allow the initialization to continue
    public static final String INSTALL_FIREWALL_ALLOWEDPROGRAMS_MANAGE = "install.firewall.allowedprograms.manage";
    /**
     * Name of the feature key for firewall management.
     */
    public static final String TSM_FIREWALL_MANAGEMENT_FEATURE = "features.TsmFirewallManagement";

    private final IFirewall m_firewall;
    private final TabServiceEnvironment m_tabServiceEnvironment;

    /** Create a new AppFirewallManager instance. This will throw a ConfigurationException if invoked
     *  without the necessary configuration set.*/
    public static AppFirewallManager newInstance(IConfigurationSettings appConfig,
                                                 TabServiceEnvironment environment)
    {
        return new AppFirewallManager(new Firewall(), appConfig, environment);
    }

    private AppFirewallManager(IFirewall firewall,
                               IConfigurationSettings appConfig,
                               TabServiceEnvironment environment)
    {
        // Both checks are needed: the key has to be present and also set to true, otherwise
        // creation fails.
        if (appConfig.containsKey(INSTALL_FIREWALL_ALLOWEDPROGRAMS_MANAGE) &&
            appConfig.getBoolean(INSTALL_FIREWALL_ALLOWEDPROGRAMS_MANAGE))
        {
            m_firewall = firewall;
            m_tabServiceEnvironment = environment;
        }
        else
        {
            // Throwing here means no instance exists without the opt-in, so every method below can
            // assume management is allowed.
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_OPEN_FIREWALL, "Configuring server firewall rules is not permitted for this deployment");
        }
    }

    /**
     * Opens the firewall for the service environment, from the local subnet.
     * @throws Exception any problems with updating the settings
     */
    public void open() throws Exception
    {
        // The rules opened here are limited to the local subnet, not every address.
        m_firewall.open(m_tabServiceEnvironment, Firewall.FirewallScope.LOCALSUBNET);
    }

    /**
     * Reverts the firewall to it's state prior to being opened.
     * @throws IOException any problems with updating the settings
     */
    public void close() throws IOException
    {
        m_firewall.close(m_tabServiceEnvironment);
    }

    /**
     * Open communication over all protocols for the specified port
     * @param port the port to open
     * @throws Exception if opening the port failed.
     */
    public void openPort(int port) throws Exception
    {
        // The port is opened for every protocol, not only TCP.
        m_firewall.openPort(m_tabServiceEnvironment, port, Firewall.FirewallProtocol.ALL);
    }

    /**
     * Close communication over all protocols for the specified port
     * @param port the port to close
     * @throws Exception if closing the port failed.
     */
    public void closePort(int port) throws Exception
    {
        m_firewall.closePort(m_tabServiceEnvironment, port, Firewall.FirewallProtocol.ALL);
    }

    /**
     * Clean up the firewall rules created by this system.
     * @throws IOException thrown on errors communicating to the firewall.
     */
    public void cleanup() throws IOException
    {
        m_firewall.cleanup(m_tabServiceEnvironment);
    }
}
