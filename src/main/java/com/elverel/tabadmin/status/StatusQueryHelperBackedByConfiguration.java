/*
 * Answers port and identifier questions for status queries by reading a workgroup configuration,
 * except for the ZooKeeper client port, which is parsed from the instance's zoo.cfg. Each port
 * lookup builds a fresh PortConfigurationExtractor over the same settings, so nothing is cached
 * between calls. Missing data is reported as an empty Optional or a default value. The exception
 * is getGatewayHosts, which does not catch a missing port.
 */
package com.elverel.tabadmin.status;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;
import com.elverel.tabadmin.configuration.PortConfigurationMissingException;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;

import org.apache.zookeeper.server.quorum.QuorumPeerConfig;

/**
 * Default StatusQueryHelper implementation that retrieves values from a configuration instance.
 */
public class StatusQueryHelperBackedByConfiguration implements IStatusQueryHelper
{
    /**
     * Workgroup settings consulted by every lookup.
     */
    private final IConfigurationSettings m_workgroupYml;

    public StatusQueryHelperBackedByConfiguration(IConfigurationSettings workgroupYml)
    {
        m_workgroupYml = workgroupYml;
    }

    @Override
    public Optional<Integer> getStatusPort(ServiceEnvironment environment)
    {
        PortConfigurationExtractor portConfigurationExtractor = new PortConfigurationExtractor(m_workgroupYml);
        try
        {
            // Keyed by service base name and instance id; a missing entry throws
            // PortConfigurationMissingException, which is turned into an empty Optional below.
            final int assignedPort = portConfigurationExtractor.getPrimaryPortForServiceInstance(environment.getBaseName(), environment.getInstanceId());
            return Optional.of(assignedPort);
        }
        catch (PortConfigurationMissingException exc)
        {
            return Optional.empty();
        }
    }

    @Override
    public String getTargetId(ServiceEnvironment environment)
    {
        // Example: base name "search" and instance id 2 give the key
        // "discovery.local.search.instance2.instanceId".
        final String key = "discovery.local." + environment.getBaseName() + ".instance" + environment.getInstanceId() + ".instanceId";
        // Falls back to "1:0" when the key is absent; a stored value that is not a String fails
        // the cast with ClassCastException.
        return (String) m_workgroupYml.getOrDefault(key, "1:0");
    }

    @Override
    public List<String> getGatewayHosts()
    {
        PortConfigurationExtractor portConfigurationExtractor = new PortConfigurationExtractor(m_workgroupYml);
        int port = portConfigurationExtractor.getPrimaryPortForServiceInstance(ServiceConfiguration.GATEWAY.getServiceName());
        // we don't have a port report for the gateway so hook into our config
        return ImmutableList.of("http://localhost:" + String.valueOf(port));
    }

    @Override
    public Optional<Integer> getPort(ServiceEnvironment environment, final String portType)
    {
        PortConfigurationExtractor portConfigurationExtractor = new PortConfigurationExtractor(m_workgroupYml);
        try
        {
            // Unlike getStatusPort, picks the port of the named type, such as grpc_health_check,
            // rather than the primary one.
            final int port = portConfigurationExtractor.getPortForServiceInstance(environment.getBaseName(), portType, environment.getInstanceId());
            return Optional.of(port);
        }
        catch (PortConfigurationMissingException exc)
        {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Integer> getZookeeperClientPort(ServiceEnvironment environment, boolean useSecure)
    {
        // Read the client port (secure or plain) from the zookeeper configuration file
        String zkCfgPath = environment.getConfigDir().resolve("zoo.cfg").toString();
        try
        {
            QuorumPeerConfig config = new QuorumPeerConfig();
            // A missing or unreadable file surfaces as ConfigException, which is caught below.
            config.parse(zkCfgPath);

            InetSocketAddress portAddr = useSecure ? config.getSecureClientPortAddress() : config.getClientPortAddress();
            if (portAddr == null)
            {
                // Null when zoo.cfg configures no client port of the requested kind.
                return Optional.empty();
            }
            return Optional.of(portAddr.getPort());
        }
        catch (QuorumPeerConfig.ConfigException e)
        {
            // We couldn't read the port file - this can happen if the service hasn't run configure yet, which is
            // fine.  Just return that we don't have a port.
            return Optional.empty();
        }
    }
}
