// Stand-in for IServiceDiscovery of the gRPC discovery library (com.vallalor.grpc.discovery).
package com.vallalor.grpc.discovery;

import com.google.common.net.HostAndPort;

import java.util.List;

/**
 * Finds where the instances of a service listen.
 */
public interface IServiceDiscovery
{
    /**
     * Returns the address of each known instance of the service, empty if none is known.
     */
    List<HostAndPort> findInstances(String serviceName);
}
