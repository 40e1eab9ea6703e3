package com.elverel.service.external;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.service.external.services.StandaloneGatewayConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExternalServiceConfigurationManagerTest {

    @Test
    void enabledIndependentGatewaysMakeTheGatewayExternal() {
        // Only the standalone gateway flag is set, so Postgres and storage stay internal.
        IConfiguration configuration = new IConfigurationSettingsAdapter(
                new ConfigurationSettingsImpl(Map.of(StandaloneGatewayConfiguration.SG_ENABLED, true)));
        // All three configurations read the same settings.
        ExternalServiceConfigurationManager manager = new ExternalServiceConfigurationManager(
                new ExternalPostgresConfiguration(configuration), new ExternalStorageConfiguration(configuration),
                new StandaloneGatewayConfiguration(configuration));

        assertEquals(Set.of("gateway"), manager.getConfiguredExternalServiceNames());
    }
}
