/*
 * Builds a gRPC proxy client factory from beans in the Spring context. Each call fetches the
 * channel pair factory and property resolver and creates a service discovery and channel cache
 * from them.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.vallalor.grpc.discovery.ServiceDiscoveryFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

@Component("MetadataServiceGrpcClientFactory")
public class MetadataServiceGrpcClientFactory {

    private ApplicationContext m_applicationContext;

    @Autowired
    public MetadataServiceGrpcClientFactory(ApplicationContext applicationContext) {
        m_applicationContext = applicationContext;
    }

    /**
     * Looks up the beans when called rather than in the constructor. Each call builds a new
     * ChannelCache, so separate calls share no cache.
     */
    protected ProxyClientFactory createProxyClientFactory() {

        IManagedChannelPairFactory managedChannelPairFactory = m_applicationContext.getBean(IManagedChannelPairFactory.class);
        PropertyResolver propertyResolver = m_applicationContext.getBean(PropertyResolver.class);
        ServiceDiscoveryFactory serviceDiscoveryFactory = new ServiceDiscoveryFactory(propertyResolver, managedChannelPairFactory);

        return new ProxyClientFactory(
                new ChannelCache(managedChannelPairFactory, serviceDiscoveryFactory.getIServiceDiscovery()),
                propertyResolver);
    }
}
