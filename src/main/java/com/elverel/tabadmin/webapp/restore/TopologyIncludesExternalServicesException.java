/*
 * Unchecked exception raised when external services are configured, carrying a flag that says
 * whether the current configuration or the backup triggered it.
 */
package com.elverel.tabadmin.webapp.restore;

public class TopologyIncludesExternalServicesException extends RuntimeException {

    boolean m_currentConfigurationHasExternalService = false;

    public TopologyIncludesExternalServicesException(String message, boolean currentConfigHasExternal) {
        super(message);
        m_currentConfigurationHasExternalService = currentConfigHasExternal;
    }

    /**
     * True means the live server configuration had external services; false means the backup
     * configuration did.
     */
    public boolean currentConfigHasExternalService() {
        return m_currentConfigurationHasExternalService;
    }
}
