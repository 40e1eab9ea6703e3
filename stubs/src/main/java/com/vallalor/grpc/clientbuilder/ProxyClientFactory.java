// Stand-in for ProxyClientFactory of the gRPC client builder library (com.vallalor.grpc.clientbuilder):
// turns an interface annotated with GrpcRemotableService into a client whose methods make unary
// gRPC calls over io.grpc.
package com.vallalor.grpc.clientbuilder;

import com.google.common.base.Preconditions;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.context.v1.ProtobufActor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientInterceptors;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.env.PropertyResolver;

/**
 * Builds clients of gRPC services from annotated interfaces. Each {@link GrpcRemotableMethod} of
 * the interface becomes a blocking unary call of the method of the same name (or its requestName)
 * on the service's channel, which is looked up when the call is made. The actor of the current
 * {@link ActorV1Context} goes in the call's headers.
 */
public class ProxyClientFactory
{
    private final ChannelCache m_channelCache;

    /**
     * @param channelCache gives the channel to each service
     * @param propertyResolver the configuration; this stand-in reads no setting from it
     */
    public ProxyClientFactory(ChannelCache channelCache, PropertyResolver propertyResolver)
    {
        m_channelCache = Preconditions.checkNotNull(channelCache, "channelCache is null");
        Preconditions.checkNotNull(propertyResolver, "propertyResolver is null");
    }

    /**
     * Returns a client of the service the interface describes.
     *
     * @throws IllegalArgumentException if the interface or one of its methods cannot be bound to
     *         the service
     */
    public <T> T createClient(Class<T> serviceInterface)
    {
        GrpcRemotableService service = serviceInterface.getAnnotation(GrpcRemotableService.class);
        Preconditions.checkArgument(service != null, "%s has no @GrpcRemotableService", serviceInterface.getName());

        Map<Method, RemoteCall> calls = new HashMap<>();
        for (Method method : serviceInterface.getMethods())
        {
            GrpcRemotableMethod remotable = method.getAnnotation(GrpcRemotableMethod.class);
            if (remotable != null)
            {
                calls.put(method, new RemoteCall(serviceInterface, service, method, remotable));
            }
        }

        Object proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
                (self, method, args) -> {
                    RemoteCall call = calls.get(method);
                    if (call != null)
                    {
                        return call.invoke(args == null ? new Object[0] : args);
                    }
                    if (method.getDeclaringClass() == Object.class)
                    {
                        return method.getName().equals("equals") ? self == args[0]
                                : method.getName().equals("hashCode") ? System.identityHashCode(self)
                                : serviceInterface.getName() + " client of " + service.serviceName();
                    }
                    throw new UnsupportedOperationException(method + " is not a @GrpcRemotableMethod");
                });
        return serviceInterface.cast(proxy);
    }

    /**
     * One interface method bound to its gRPC method.
     */
    private final class RemoteCall
    {
        private final String m_serviceName;
        private final MethodDescriptor<Message, Message> m_descriptor;
        private final Message m_requestPrototype;
        private final Method m_requestConverter;
        private final FieldDescriptor[] m_requestFields;
        private final Method m_responseConverter;

        RemoteCall(Class<?> serviceInterface, GrpcRemotableService service, Method method, GrpcRemotableMethod remotable)
        {
            m_serviceName = service.serviceName();
            String rpcName = remotable.requestName().isEmpty() ? method.getName() : remotable.requestName();
            m_descriptor = findDescriptor(service.grpcServiceClass(), rpcName);
            m_requestPrototype = prototype(m_descriptor.getRequestMarshaller());
            Class<?> responseType = prototype(m_descriptor.getResponseMarshaller()).getClass();

            if (remotable.requestConverterFunctionName().isEmpty())
            {
                m_requestConverter = null;
                m_requestFields = new FieldDescriptor[method.getParameterCount()];
                for (int i = 0; i < m_requestFields.length; i++)
                {
                    GrpcRemotableParam param = method.getParameters()[i].getAnnotation(GrpcRemotableParam.class);
                    Preconditions.checkArgument(param != null, "parameter %s of %s has no @GrpcRemotableParam", i, method);
                    m_requestFields[i] = m_requestPrototype.getDescriptorForType().findFieldByName(param.value());
                    Preconditions.checkArgument(m_requestFields[i] != null, "%s has no field %s",
                            m_requestPrototype.getDescriptorForType().getFullName(), param.value());
                }
            }
            else
            {
                m_requestConverter = findStatic(serviceInterface, remotable.requestConverterFunctionName(),
                        method.getParameterTypes());
                m_requestFields = null;
                Preconditions.checkArgument(m_requestConverter != null, "%s has no request converter %s",
                        serviceInterface.getName(), remotable.requestConverterFunctionName());
            }

            String responseConverterName = remotable.responseConverterFunctionName().isEmpty()
                    ? "from" + responseType.getSimpleName() : remotable.responseConverterFunctionName();
            m_responseConverter = findStatic(serviceInterface, responseConverterName, responseType);
            Preconditions.checkArgument(m_responseConverter != null
                            || (remotable.responseConverterFunctionName().isEmpty()
                                    && method.getReturnType().isAssignableFrom(responseType)),
                    "%s has no response converter %s", serviceInterface.getName(), responseConverterName);
        }

        Object invoke(Object[] args) throws Throwable
        {
            Message request;
            if (m_requestConverter != null)
            {
                request = (Message) invokeStatic(m_requestConverter, args);
            }
            else
            {
                Message.Builder builder = m_requestPrototype.newBuilderForType();
                for (int i = 0; i < args.length; i++)
                {
                    // An unset proto3 field reads as its default, so a null argument is left unset.
                    if (args[i] != null)
                    {
                        builder.setField(m_requestFields[i], args[i]);
                    }
                }
                request = builder.build();
            }

            Channel channel = m_channelCache.getChannel(m_serviceName);
            ProtobufActor actor = ActorV1Context.current();
            if (actor != null)
            {
                Metadata headers = new Metadata();
                headers.put(ProtoUtils.keyForProto(actor), actor);
                channel = ClientInterceptors.intercept(channel, MetadataUtils.newAttachHeadersInterceptor(headers));
            }
            Message response = ClientCalls.blockingUnaryCall(channel, m_descriptor, CallOptions.DEFAULT, request);
            return m_responseConverter == null ? response : invokeStatic(m_responseConverter, response);
        }
    }

    @SuppressWarnings("unchecked")
    private static MethodDescriptor<Message, Message> findDescriptor(Class<?> grpcServiceClass, String rpcName)
    {
        String getter = "get" + Character.toUpperCase(rpcName.charAt(0)) + rpcName.substring(1) + "Method";
        try
        {
            MethodDescriptor<Message, Message> descriptor =
                    (MethodDescriptor<Message, Message>) grpcServiceClass.getMethod(getter).invoke(null);
            Preconditions.checkArgument(descriptor.getType() == MethodDescriptor.MethodType.UNARY,
                    "%s is not a unary method", descriptor.getFullMethodName());
            return descriptor;
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalArgumentException(grpcServiceClass.getName() + " has no method " + rpcName, e);
        }
    }

    private static Message prototype(MethodDescriptor.Marshaller<Message> marshaller)
    {
        Preconditions.checkArgument(marshaller instanceof MethodDescriptor.PrototypeMarshaller,
                "not a protobuf marshaller: %s", marshaller);
        return ((MethodDescriptor.PrototypeMarshaller<Message>) marshaller).getMessagePrototype();
    }

    private static Method findStatic(Class<?> type, String name, Class<?>... parameterTypes)
    {
        try
        {
            Method method = type.getMethod(name, parameterTypes);
            return Modifier.isStatic(method.getModifiers()) ? method : null;
        }
        catch (NoSuchMethodException e)
        {
            return null;
        }
    }

    private static Object invokeStatic(Method method, Object... args) throws Throwable
    {
        try
        {
            return method.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }
    }
}
