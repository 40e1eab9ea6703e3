/*
 * Looks up the configuration version identifier recorded on a node's Host entry in the server node
 * store, and turns it into generated settings through the configuration reader. The local-host
 * variants use the lowercased unique node identifier and return null where the per-host methods
 * return an empty Optional.
 */
package com.elverel.tabadmin.webapp.config;

import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.Host;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationVersionHelper
{
    private static Logger s_logger = LoggerFactory.getLogger(ConfigurationVersionHelper.class);

    private final ServerNodeStore m_serverNodeStore;

    private final IGeneratedConfigurationReader m_generatedConfigurationReader;

    private final NodeInfoProvider m_nodeInfo;

    @Autowired
    public ConfigurationVersionHelper(ServerNodeStore serverNodeStore,
                                      NodeInfoProvider nodeInfoProvider,
                                      IGeneratedConfigurationReader generatedConfigurationReader)
    {
        m_serverNodeStore = serverNodeStore;
        m_generatedConfigurationReader = generatedConfigurationReader;
        m_nodeInfo = nodeInfoProvider;
    }

    public String getConfigurationVersionIdentifierOnLocalHost()
    {
        return getConfigurationVersionIdentifierOnHost(m_nodeInfo.getUniqueNodeIdentifier().toLowerCase()).orElse(null);
    }

    /**
     * Throws IllegalArgumentException when the node is not in the store. Returns empty when the
     * node exists but its Host has no configuration version.
     */
    public Optional<String> getConfigurationVersionIdentifierOnHost(String nodeId)
    {
        Optional<ZNode<Host>> node = m_serverNodeStore.getServerNode(nodeId);
        if (!node.isPresent())
        {
            throw new IllegalArgumentException("Node " + nodeId + " doesn't exist.");
        }

        Host host = node.get().getData();
        if (host.getConfigurationVersion() != null)
        {
            return Optional.of(host.getConfigurationVersion());
        }
        return Optional.empty();
    }

    public IConfigurationSettings getConfigurationVersionOnLocalHost() throws Exception
    {
        return getConfigurationVersionOnHost(m_nodeInfo.getUniqueNodeIdentifier().toLowerCase()).orElse(null);
    }

    public Optional<IConfigurationSettings> getConfigurationVersionOnHost(String nodeId) throws Exception
    {
        Optional<String> configVersion = getConfigurationVersionIdentifierOnHost(nodeId);
        // The Optional itself is logged, so an absent version shows as an empty Optional.
        s_logger.debug("Reading configuration version {} for node {}.", configVersion, nodeId);
        if (!configVersion.isPresent())
        {
            return Optional.empty();
        }
        // The result is empty if the reader returns null for a version missing from the store.
        return Optional.ofNullable(m_generatedConfigurationReader.readGeneratedConfig(configVersion.get()));
    }
}
