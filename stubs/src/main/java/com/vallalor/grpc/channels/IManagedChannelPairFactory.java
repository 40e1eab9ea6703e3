// Stand-in for IManagedChannelPairFactory of the gRPC channels library (com.vallalor.grpc.channels).
package com.vallalor.grpc.channels;

import io.grpc.ManagedChannel;

/**
 * Opens gRPC channels to service instances.
 */
public interface IManagedChannelPairFactory
{
    /**
     * Returns a new channel to the instance at host and port.
     */
    ManagedChannel createManagedChannel(String host, int port);
}
