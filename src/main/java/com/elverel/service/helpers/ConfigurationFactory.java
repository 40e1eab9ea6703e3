package com.elverel.service.helpers;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

/**
 * Makes the configuration deployers of a service environment.
 */
public final class ConfigurationFactory {
    private final TabServiceEnvironment m_environment;

    /**
     * Private, so factories come only from getInstance.
     */
    private ConfigurationFactory(TabServiceEnvironment environment) {
        m_environment = environment;
    }

    /**
     * @param environment the service environment
     * @return the factory for that environment
     */
    public static ConfigurationFactory getInstance(TabServiceEnvironment environment) {
        // Makes a new factory on every call; none is shared.
        return new ConfigurationFactory(environment);
    }

    /**
     * @param config the service's configuration
     * @return the deployer of the service's log4j2 configurations
     */
    public Log4j2ConfigurationDeployer getLog4j2ConfigurationDeployer(IConfigurationSettings config) {
        return new Log4j2ConfigurationDeployer(m_environment);
    }
}
