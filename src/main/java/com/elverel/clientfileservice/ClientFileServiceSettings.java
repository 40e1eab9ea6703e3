package com.elverel.clientfileservice;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.cfs.ClientServiceCFSSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * The file store settings of the controller's own file store client: the client file service
 * settings of {@link ClientServiceCFSSettings}, taken from the controller's configuration.
 */
public class ClientFileServiceSettings extends ClientServiceCFSSettings {

    /**
     * @param configuration the controller's configuration, read once here
     * @param serviceEnvironment the controller's folders
     */
    public ClientFileServiceSettings(IConfiguration configuration, ServiceEnvironment serviceEnvironment) {
        // toSettings is static because it has to run before the superclass constructor.
        super(toSettings(configuration), serviceEnvironment);
    }

    /**
     * Takes a snapshot of every key and its value at construction. Later changes to the
     * configuration are not seen, and a key with a null value is kept as a null entry.
     */
    private static IConfigurationSettings toSettings(IConfiguration configuration) {
        Map<String, Object> values = new HashMap<>();
        configuration.keySet().forEach(key -> values.put(key, configuration.getProperty(key)));
        return ConfigurationSettingsImpl.newConfigurationSettings(values);
    }
}
