// Stand-in for GrpcRemotableService of the gRPC client builder library (com.vallalor.grpc.clientbuilder).
package com.vallalor.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface that {@link ProxyClientFactory} turns into a client of a gRPC service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GrpcRemotableService
{
    /**
     * The name under which service discovery finds the service's instances.
     */
    String serviceName();

    /**
     * The generated *Grpc class of the service, which holds its method descriptors.
     */
    Class<?> grpcServiceClass();
}
