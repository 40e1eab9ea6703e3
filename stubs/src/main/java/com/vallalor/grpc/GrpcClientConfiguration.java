// Stand-in for the Spring configuration of the gRPC client libraries (com.vallalor.grpc, which
// the controller's component scan covers): the channel factory and the proxy client factory beans.
package com.vallalor.grpc;

import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.vallalor.grpc.discovery.ServiceDiscoveryFactory;

import io.grpc.ManagedChannelBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Provides the gRPC client beans: plaintext channels to the instances that service discovery
 * finds in the configuration.
 */
@Configuration
public class GrpcClientConfiguration
{
    /**
     * Opens plaintext channels.
     */
    @Bean
    public IManagedChannelPairFactory managedChannelPairFactory()
    {
        return (host, port) -> ManagedChannelBuilder.forAddress(host, port).usePlaintext().build();
    }

    /**
     * Builds clients whose channels go to the instances found in the configuration.
     */
    @Bean
    public ProxyClientFactory proxyClientFactory(IManagedChannelPairFactory managedChannelPairFactory,
                                                 Environment environment)
    {
        ServiceDiscoveryFactory serviceDiscoveryFactory = new ServiceDiscoveryFactory(environment, managedChannelPairFactory);
        return new ProxyClientFactory(new ChannelCache(managedChannelPairFactory, serviceDiscoveryFactory.getIServiceDiscovery()),
                environment);
    }
}
