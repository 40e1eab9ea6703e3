// Stand-in for ChannelCache of the gRPC channels library (com.vallalor.grpc.channels).
package com.vallalor.grpc.channels;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.vallalor.grpc.discovery.IServiceDiscovery;

import io.grpc.ManagedChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one gRPC channel per service, opened to the first instance that service discovery lists
 * when the service is first asked for.
 */
public class ChannelCache
{
    private static final Logger s_logger = LoggerFactory.getLogger(ChannelCache.class);

    private final IManagedChannelPairFactory m_channelFactory;
    private final IServiceDiscovery m_serviceDiscovery;
    private final Map<String, ManagedChannel> m_channels = new ConcurrentHashMap<>();

    /**
     * @param channelFactory opens the channels
     * @param serviceDiscovery finds the services' instances
     */
    public ChannelCache(IManagedChannelPairFactory channelFactory, IServiceDiscovery serviceDiscovery)
    {
        m_channelFactory = Preconditions.checkNotNull(channelFactory, "channelFactory is null");
        m_serviceDiscovery = Preconditions.checkNotNull(serviceDiscovery, "serviceDiscovery is null");
    }

    /**
     * Returns the channel to the service, opening it on first use.
     *
     * @throws IllegalStateException if service discovery knows no instance of the service
     */
    public ManagedChannel getChannel(String serviceName)
    {
        return m_channels.computeIfAbsent(serviceName, name -> {
            List<HostAndPort> instances = m_serviceDiscovery.findInstances(name);
            if (instances.isEmpty())
            {
                throw new IllegalStateException("Service discovery knows no instance of service " + name);
            }
            HostAndPort instance = instances.get(0);
            s_logger.info("Opening gRPC channel to {} at {}", name, instance);
            return m_channelFactory.createManagedChannel(instance.getHost(), instance.getPort());
        });
    }
}
