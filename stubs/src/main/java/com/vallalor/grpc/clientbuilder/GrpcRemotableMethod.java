// Stand-in for GrpcRemotableMethod of the gRPC client builder library (com.vallalor.grpc.clientbuilder).
package com.vallalor.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface method that calls a unary method of the gRPC service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GrpcRemotableMethod
{
    /**
     * The gRPC method, in lower camel case as in the generated get&lt;Name&gt;Method(); by default the
     * interface method's name.
     */
    String requestName() default "";

    /**
     * A static method of the interface that builds the request from the method's arguments; by
     * default the request is built from the {@link GrpcRemotableParam} arguments by field name.
     */
    String requestConverterFunctionName() default "";

    /**
     * A static method of the interface that turns the response into the return value; by default
     * "from" followed by the response message's name, if the interface has it, else the response
     * itself is returned.
     */
    String responseConverterFunctionName() default "";
}
