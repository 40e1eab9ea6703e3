// Stand-in for GrpcRemotableParam of the gRPC client builder library (com.vallalor.grpc.clientbuilder).
package com.vallalor.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the request message field that an argument of a {@link GrpcRemotableMethod} sets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface GrpcRemotableParam
{
    /**
     * The request field's name as in the .proto file, e.g. "page_size".
     */
    String value();
}
