package com.elverel.service.external;

import com.google.common.collect.ImmutableMap;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.service.external.services.IExternalServiceConfiguration;
import com.elverel.service.external.services.StandaloneGatewayConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Knows which services can run outside the server (the repository, the file store and the
 * independent gateways) and which of them the configuration makes external.
 */
@Component
public class ExternalServiceConfigurationManager {

    private final ExternalPostgresConfiguration m_pgsqlConfiguration;
    private final Map<String, IExternalServiceConfiguration> m_configurationsByServiceName;

    /**
     * @param pgsqlConfiguration the external repository's settings
     * @param storageConfiguration the external file storage's settings
     * @param gatewayConfiguration the independent gateways' settings
     */
    @Autowired
    public ExternalServiceConfigurationManager(ExternalPostgresConfiguration pgsqlConfiguration,
                                               ExternalStorageConfiguration storageConfiguration,
                                               StandaloneGatewayConfiguration gatewayConfiguration) {
        m_pgsqlConfiguration = pgsqlConfiguration;
        // ImmutableMap.of rejects duplicate keys and null values, so construction fails if two
        // services share a name or a configuration is missing; iteration keeps this order.
        m_configurationsByServiceName = ImmutableMap.of(
                ServiceConfiguration.PGSQL.getServiceName(), pgsqlConfiguration,
                ServiceConfiguration.FILESTORE.getServiceName(), storageConfiguration,
                ServiceConfiguration.GATEWAY.getServiceName(), gatewayConfiguration);
    }

    /**
     * @return the names of the services the configuration makes external
     */
    public Set<String> getConfiguredExternalServiceNames() {
        // Checked again on every call, so the result follows the current configuration; each call
        // returns a new set.
        return m_configurationsByServiceName.entrySet().stream()
                .filter(e -> e.getValue().isEnabled())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * @param serviceName a service name
     * @return whether the configuration makes the service external; false for services that are
     *         never external
     */
    public boolean isServiceExternal(String serviceName) {
        // A name with no entry gives false, as does a known service whose configuration is off.
        IExternalServiceConfiguration configuration = m_configurationsByServiceName.get(serviceName);
        return configuration != null && configuration.isEnabled();
    }

    /**
     * @return the external repository's settings
     */
    public ExternalPostgresConfiguration getPgsqlConfiguration() {
        return m_pgsqlConfiguration;
    }

    /**
     * @param configuration a configuration other than the applied one, e.g. one from a backup
     * @return whether it makes any service external
     */
    public boolean configurationEnablesAnyExternalService(IConfiguration configuration) {
        // Builds new readers over the given configuration, so the applied configuration plays no
        // part; only the repository and the file storage are checked.
        return new ExternalPostgresConfiguration(configuration).isEnabled()
                || new ExternalStorageConfiguration(configuration).isEnabled();
    }
}
