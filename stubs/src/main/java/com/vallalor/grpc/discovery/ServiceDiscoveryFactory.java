// Stand-in for ServiceDiscoveryFactory of the gRPC discovery library (com.vallalor.grpc.discovery).
// It finds service instances in the service discovery entries of the configuration rather than
// asking a discovery service.
package com.vallalor.grpc.discovery;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.service.discovery.StandardPort;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.env.PropertyResolver;

/**
 * Makes the service discovery that gRPC clients use. The instances of a service are read from
 * the configuration's discovery entries, "discovery.&lt;service&gt;.instance&lt;N&gt;.host" and
 * "discovery.&lt;service&gt;.instance&lt;N&gt;.port.primary", for N = 0, 1, ... until a host is missing.
 */
public class ServiceDiscoveryFactory
{
    private static final String KEY_FORMAT = "discovery.%s.instance%d.%s";

    private final PropertyResolver m_propertyResolver;

    /**
     * @param propertyResolver the configuration holding the discovery entries
     * @param managedChannelPairFactory the channels' factory; this stand-in asks no discovery
     *        service, so it opens no channel of its own
     */
    public ServiceDiscoveryFactory(PropertyResolver propertyResolver, IManagedChannelPairFactory managedChannelPairFactory)
    {
        m_propertyResolver = Preconditions.checkNotNull(propertyResolver, "propertyResolver is null");
        Preconditions.checkNotNull(managedChannelPairFactory, "managedChannelPairFactory is null");
    }

    /**
     * Returns the service discovery over the configuration, read anew on every lookup.
     */
    public IServiceDiscovery getIServiceDiscovery()
    {
        return serviceName -> {
            List<HostAndPort> instances = new ArrayList<>();
            for (int i = 0; ; i++)
            {
                String host = m_propertyResolver.getProperty(String.format(KEY_FORMAT, serviceName, i, "host"));
                Integer port = m_propertyResolver.getProperty(
                        String.format(KEY_FORMAT, serviceName, i, "port." + StandardPort.PRIMARY.getName()), Integer.class);
                if (host == null)
                {
                    return instances;
                }
                if (port != null)
                {
                    instances.add(HostAndPort.fromParts(host, port));
                }
            }
        };
    }
}
