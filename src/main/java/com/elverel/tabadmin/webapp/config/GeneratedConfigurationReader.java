/*
 * Produces read-only, fully resolved application settings for one stored configuration version.
 * Bootstrap settings are built once in the constructor. Each read then combines them with the
 * cluster configuration resolved with its overrides ignored, and with port settings resolved from
 * the service ports registry and each node's address.
 */
package com.elverel.tabadmin.webapp.config;

import com.google.common.base.Throwables;
import com.elverel.service.NodeInfoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.CryptoProviderFactory;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.configuration.ports.PortConfigurationResolver;
import com.elverel.tabadmin.service.registry.IServicePortsRegistry;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ReadOnlyConfigurationSettings;

import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GeneratedConfigurationReader implements IGeneratedConfigurationReader
{
    private final IConfigurationSettings m_baseSettings;
    private final IConfigurationStore m_configurationStore;
    private final IServicePortsRegistry m_servicePortsRegistry;
    private final NodeInfoService m_nodeInfoService;
    private final ServiceEnvironment m_serviceEnvironment;

    @Autowired
    public GeneratedConfigurationReader(IConfigurationStore configurationStore,
                                        IServicePortsRegistry servicePortsRegistry,
                                        NodeInfoService nodeInfoService,
                                        ServiceEnvironment serviceEnvironment)
    {
        m_configurationStore = configurationStore;
        m_servicePortsRegistry = servicePortsRegistry;
        m_nodeInfoService = nodeInfoService;
        try
        {
            // Bootstrap settings are computed once per reader and reused for every version read.
            m_baseSettings = new BootstrapConfigurationBuilder(TabServiceEnvironment.newEnvironment(serviceEnvironment)).build();
        }
        catch (Exception e)
        {
            // Unchecked exceptions are rethrown unchanged, and checked ones are wrapped, because
            // the constructor declares no checked exceptions.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

        m_serviceEnvironment = serviceEnvironment;
    }

    @Override
	public IConfigurationSettings readGeneratedConfig(String version) throws Exception {
        IClusterConfiguration clusterConfig = m_configurationStore.readConfig(version);
        // Returns null for a version missing from the store, in line with readConfig's contract.
        if (clusterConfig == null) {
            return null;
        }
        IConfigurationSettings defaultClusterConfig = clusterConfig.createResolvedConfigurationIgnoringOverrides();
        // Builds a map from node id to address. Collectors.toMap throws NullPointerException if
        // any node reports a null address.
        Map<String, String> nodeIdToHostnameMap = m_nodeInfoService.getAllNodeInfo().entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getAddress()));
        PortConfigurationResolver portResolver = new PortConfigurationResolver(
            m_servicePortsRegistry,
            nodeIdToHostnameMap,
            new NodeInfoProvider(m_serviceEnvironment));
        AppConfigurationBuilder appConfigurationBuilder = new AppConfigurationBuilder(m_serviceEnvironment);
        IConfigurationSettings appConfigSettings = appConfigurationBuilder.build(
            m_baseSettings,
            portResolver.getPortConfiguration(),
            defaultClusterConfig,
            false,
            true,
            CryptoProviderFactory.constructConfigurationCryptoProviderFromBootstrapConfiguration(m_baseSettings));
        // Wrapped so that callers receive the settings through a read-only view.
        return new ReadOnlyConfigurationSettings(appConfigSettings);
    }
}
