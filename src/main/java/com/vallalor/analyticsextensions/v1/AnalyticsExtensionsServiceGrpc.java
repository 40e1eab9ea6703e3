/*
 * Holds the client and server wiring for a unary-only RPC service of 22 calls that read and update
 * server and site settings, add, list, fetch, update and delete connections, and attach
 * connections to workbooks or detach them. Each call has a MethodDescriptor that is built on first
 * use and then cached; it carries the call's full name and its protobuf marshallers. Three client
 * stubs (callback, blocking and future) send requests through a Channel using those descriptors.
 * On the server side, AnalyticsExtensionsServiceImplBase.bindService pairs each descriptor with a
 * MethodHandlers instance keyed by a METHODID constant, and MethodHandlers.invoke switches on that
 * id to call the overridable handler. Every lazy cache, the ServiceDescriptor included, is filled
 * under the same class-level monitor, so any thread may call the getters.
 */
package com.vallalor.analyticsextensions.v1;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * <pre>
 * Api specification for Analytics Extensions API Service
 * </pre>
 */
public final class AnalyticsExtensionsServiceGrpc {

  /**
   * Blocks instantiation; every member is static or a nested type, so callers use the static
   * factories and descriptor getters directly.
   */
  private AnalyticsExtensionsServiceGrpc() {}

  /**
   * Service name shared by client and server. Each full method name is this value, a slash, then
   * the method name, so generateFullMethodName(SERVICE_NAME, "getSiteSettingsInternal") gives
   * SERVICE_NAME + "/getSiteSettingsInternal". A server routes an incoming call by that string, so
   * both peers must use the same value or calls are answered as unimplemented.
   */
  public static final String SERVICE_NAME = "tableau.analyticsextensions.v1.AnalyticsExtensionsService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<Empty,
      ServerSettings> getGetAnalyticsExtensionsServerSettingsMethod;

  /**
   * The annotation repeats the full name, message types and UNARY kind as metadata that can be
   * read without calling the method. Its fullMethodName must stay equal to the name passed to
   * generateFullMethodName below, or tools that read it will disagree with the descriptor actually
   * used on the wire.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getAnalyticsExtensionsServerSettings",
      requestType = Empty.class,
      responseType = ServerSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      ServerSettings> getGetAnalyticsExtensionsServerSettingsMethod() {
    // Reading the volatile field once into this local keeps the common path to a single volatile
    // read once the descriptor exists. It also makes the returned value the very one that was
    // null-checked, not a second read.
    io.grpc.MethodDescriptor<Empty, ServerSettings> getGetAnalyticsExtensionsServerSettingsMethod;
    // First check without locking: after the first call, the cached descriptor is returned here
    // and no thread contends for the class monitor.
    if ((getGetAnalyticsExtensionsServerSettingsMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsServerSettingsMethod) == null) {
      // Locks on the class object, the same monitor used by every other getter and by
      // getServiceDescriptor. Java monitors are reentrant, so getServiceDescriptor can call these
      // getters while already holding it without deadlocking.
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        // Second check under the lock: another thread may have built and stored the descriptor
        // between the first check and this thread taking the monitor. Without this re-read, two
        // distinct descriptor objects could be created and handed out.
        if ((getGetAnalyticsExtensionsServerSettingsMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsServerSettingsMethod) == null) {
          // The chained assignment stores the finished descriptor in both the volatile field and
          // the local, and only after build() returns, so readers never see a half-configured
          // object. Marshallers are made from the default instances, which give ProtoUtils the
          // parsers for Empty requests and ServerSettings replies. The schema supplier keeps the
          // bare method name for later reflection lookups.
          AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsServerSettingsMethod = getGetAnalyticsExtensionsServerSettingsMethod =
              io.grpc.MethodDescriptor.<Empty, ServerSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getAnalyticsExtensionsServerSettings"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ServerSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getAnalyticsExtensionsServerSettings"))
              .build();
        }
      }
    }
    // Returns the same instance on every call after the first, so stubs, the server definition and
    // the service descriptor all share one descriptor object per call.
    return getGetAnalyticsExtensionsServerSettingsMethod;
  }

  /**
   * Cache for the getServerSettingsInternal descriptor, null until its getter first runs. It is
   * volatile so that a descriptor written inside the synchronized block is seen fully built by
   * threads that read it without the lock.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      ServerSettings> getGetServerSettingsInternalMethod;

  /**
   * Same message types as getAnalyticsExtensionsServerSettings (Empty in, ServerSettings out) but
   * a distinct full method name, so the server dispatches it to a separate handler with its own
   * METHODID.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getServerSettingsInternal",
      requestType = Empty.class,
      responseType = ServerSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      ServerSettings> getGetServerSettingsInternalMethod() {
    // Same unlocked-read, locked-re-read sequence as the first getter; keeping both reads is what
    // stops two threads from each building and publishing their own descriptor.
    io.grpc.MethodDescriptor<Empty, ServerSettings> getGetServerSettingsInternalMethod;
    if ((getGetServerSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getGetServerSettingsInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetServerSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getGetServerSettingsInternalMethod) == null) {
          // Only the method name differs from the previous descriptor. A new call added by copying
          // this block must change the name in three matching places: generateFullMethodName, the
          // schema supplier and the @RpcMethod annotation.
          AnalyticsExtensionsServiceGrpc.getGetServerSettingsInternalMethod = getGetServerSettingsInternalMethod =
              io.grpc.MethodDescriptor.<Empty, ServerSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getServerSettingsInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ServerSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getServerSettingsInternal"))
              .build();
        }
      }
    }
    // Hands back the cached descriptor; the client stubs call this getter on every request, so
    // after the first call it is a single field read.
    return getGetServerSettingsInternalMethod;
  }

  /**
   * Cache for the updateAnalyticsExtensionsServerSettings descriptor; stays null until first
   * requested, by a stub, bindService or getServiceDescriptor.
   */
  private static volatile io.grpc.MethodDescriptor<ServerSettings,
      ServerSettings> getUpdateAnalyticsExtensionsServerSettingsMethod;

  /**
   * Request and response are both ServerSettings, so both marshallers below come from the same
   * default instance. A caller sends a complete settings message and receives a separate
   * ServerSettings message back.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateAnalyticsExtensionsServerSettings",
      requestType = ServerSettings.class,
      responseType = ServerSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ServerSettings,
      ServerSettings> getUpdateAnalyticsExtensionsServerSettingsMethod() {
    io.grpc.MethodDescriptor<ServerSettings, ServerSettings> getUpdateAnalyticsExtensionsServerSettingsMethod;
    if ((getUpdateAnalyticsExtensionsServerSettingsMethod = AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsServerSettingsMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateAnalyticsExtensionsServerSettingsMethod = AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsServerSettingsMethod) == null) {
          // The build runs at most once, because the write is guarded by the second null check. If
          // build() throws, the field stays null and the next call retries the whole build.
          AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsServerSettingsMethod = getUpdateAnalyticsExtensionsServerSettingsMethod =
              io.grpc.MethodDescriptor.<ServerSettings, ServerSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateAnalyticsExtensionsServerSettings"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ServerSettings.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ServerSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateAnalyticsExtensionsServerSettings"))
              .build();
        }
      }
    }
    return getUpdateAnalyticsExtensionsServerSettingsMethod;
  }

  /**
   * Cache for the updateServerSettingsInternal descriptor; written only inside the synchronized
   * block of its getter.
   */
  private static volatile io.grpc.MethodDescriptor<ServerSettings,
      ServerSettings> getUpdateServerSettingsInternalMethod;

  /**
   * ServerSettings in and out, mirroring updateAnalyticsExtensionsServerSettings under a separate
   * name. A client chooses between the two only by which stub method it calls, and the server by
   * which METHODID the handler carries.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateServerSettingsInternal",
      requestType = ServerSettings.class,
      responseType = ServerSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ServerSettings,
      ServerSettings> getUpdateServerSettingsInternalMethod() {
    io.grpc.MethodDescriptor<ServerSettings, ServerSettings> getUpdateServerSettingsInternalMethod;
    if ((getUpdateServerSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getUpdateServerSettingsInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateServerSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getUpdateServerSettingsInternalMethod) == null) {
          // setType(UNARY) tells the channel and server to expect exactly one request message and
          // one response message. bindService registers this method through asyncUnaryCall to
          // match that kind.
          AnalyticsExtensionsServiceGrpc.getUpdateServerSettingsInternalMethod = getUpdateServerSettingsInternalMethod =
              io.grpc.MethodDescriptor.<ServerSettings, ServerSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateServerSettingsInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ServerSettings.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ServerSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateServerSettingsInternal"))
              .build();
        }
      }
    }
    // Callers may hold on to the returned descriptor; it is immutable and the field is never reset
    // to null once set.
    return getUpdateServerSettingsInternalMethod;
  }

  /**
   * Cache for the getAnalyticsExtensionsSiteSettings descriptor, which returns SiteSettings rather
   * than ServerSettings.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      SiteSettings> getGetAnalyticsExtensionsSiteSettingsMethod;

  /**
   * Takes Empty and returns SiteSettings. The response marshaller is built from
   * SiteSettings.getDefaultInstance(), so the client parses the reply bytes directly into a
   * SiteSettings.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getAnalyticsExtensionsSiteSettings",
      requestType = Empty.class,
      responseType = SiteSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      SiteSettings> getGetAnalyticsExtensionsSiteSettingsMethod() {
    io.grpc.MethodDescriptor<Empty, SiteSettings> getGetAnalyticsExtensionsSiteSettingsMethod;
    if ((getGetAnalyticsExtensionsSiteSettingsMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsSiteSettingsMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetAnalyticsExtensionsSiteSettingsMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsSiteSettingsMethod) == null) {
          // setSchemaDescriptor attaches a supplier that stores only the method name. The protobuf
          // method descriptor is looked up from the file descriptor when it is asked for, not
          // here, so building this gRPC descriptor does not read the proto schema.
          AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsSiteSettingsMethod = getGetAnalyticsExtensionsSiteSettingsMethod =
              io.grpc.MethodDescriptor.<Empty, SiteSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getAnalyticsExtensionsSiteSettings"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SiteSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getAnalyticsExtensionsSiteSettings"))
              .build();
        }
      }
    }
    return getGetAnalyticsExtensionsSiteSettingsMethod;
  }

  /**
   * Cache for the getSiteSettingsInternal descriptor; the same Empty-to-SiteSettings shape as the
   * field above, under its own name.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      SiteSettings> getGetSiteSettingsInternalMethod;

  /**
   * Shares request and response types with getAnalyticsExtensionsSiteSettings. Only the full
   * method name tells the two apart on the wire, so that string must not be changed on one side of
   * the connection alone.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getSiteSettingsInternal",
      requestType = Empty.class,
      responseType = SiteSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      SiteSettings> getGetSiteSettingsInternalMethod() {
    io.grpc.MethodDescriptor<Empty, SiteSettings> getGetSiteSettingsInternalMethod;
    if ((getGetSiteSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getGetSiteSettingsInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetSiteSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getGetSiteSettingsInternalMethod) == null) {
          // The descriptor is stored before the synchronized block exits. Both the monitor release
          // and the volatile write make it visible to later readers on other threads.
          AnalyticsExtensionsServiceGrpc.getGetSiteSettingsInternalMethod = getGetSiteSettingsInternalMethod =
              io.grpc.MethodDescriptor.<Empty, SiteSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getSiteSettingsInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SiteSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getSiteSettingsInternal"))
              .build();
        }
      }
    }
    return getGetSiteSettingsInternalMethod;
  }

  /**
   * Cache for the updateAnalyticsExtensionsSiteSettings descriptor, where SiteSettings is both the
   * request and the response type.
   */
  private static volatile io.grpc.MethodDescriptor<SiteSettings,
      SiteSettings> getUpdateAnalyticsExtensionsSiteSettingsMethod;

  /**
   * A full SiteSettings message goes out and one comes back; neither marshaller accepts any other
   * message type.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateAnalyticsExtensionsSiteSettings",
      requestType = SiteSettings.class,
      responseType = SiteSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<SiteSettings,
      SiteSettings> getUpdateAnalyticsExtensionsSiteSettingsMethod() {
    io.grpc.MethodDescriptor<SiteSettings, SiteSettings> getUpdateAnalyticsExtensionsSiteSettingsMethod;
    if ((getUpdateAnalyticsExtensionsSiteSettingsMethod = AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsSiteSettingsMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateAnalyticsExtensionsSiteSettingsMethod = AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsSiteSettingsMethod) == null) {
          // setSampledToLocalTracing(true) marks calls of this method as eligible for sampling
          // into gRPC's local tracing. Every descriptor in this class sets it the same way.
          AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsSiteSettingsMethod = getUpdateAnalyticsExtensionsSiteSettingsMethod =
              io.grpc.MethodDescriptor.<SiteSettings, SiteSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateAnalyticsExtensionsSiteSettings"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SiteSettings.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SiteSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateAnalyticsExtensionsSiteSettings"))
              .build();
        }
      }
    }
    return getUpdateAnalyticsExtensionsSiteSettingsMethod;
  }

  /**
   * Cache for the updateSiteSettingsInternal descriptor; null until first use.
   */
  private static volatile io.grpc.MethodDescriptor<SiteSettings,
      SiteSettings> getUpdateSiteSettingsInternalMethod;

  /**
   * SiteSettings in and out under a separate full name from updateAnalyticsExtensionsSiteSettings;
   * the server maps it to METHODID_UPDATE_SITE_SETTINGS_INTERNAL.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateSiteSettingsInternal",
      requestType = SiteSettings.class,
      responseType = SiteSettings.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<SiteSettings,
      SiteSettings> getUpdateSiteSettingsInternalMethod() {
    io.grpc.MethodDescriptor<SiteSettings, SiteSettings> getUpdateSiteSettingsInternalMethod;
    if ((getUpdateSiteSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getUpdateSiteSettingsInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateSiteSettingsInternalMethod = AnalyticsExtensionsServiceGrpc.getUpdateSiteSettingsInternalMethod) == null) {
          // generateFullMethodName joins SERVICE_NAME and the method name with a slash. That gives
          // the same string the annotation above builds with SERVICE_NAME + '/' + name, so the two
          // stay consistent as long as the name literals match.
          AnalyticsExtensionsServiceGrpc.getUpdateSiteSettingsInternalMethod = getUpdateSiteSettingsInternalMethod =
              io.grpc.MethodDescriptor.<SiteSettings, SiteSettings>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateSiteSettingsInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SiteSettings.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  SiteSettings.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateSiteSettingsInternal"))
              .build();
        }
      }
    }
    return getUpdateSiteSettingsInternalMethod;
  }

  /**
   * Cache for the addAnalyticsExtensionsConnection descriptor, the first of the connection calls
   * built around ConnectionItem.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionItem,
      ConnectionItem> getAddAnalyticsExtensionsConnectionMethod;

  /**
   * Sends a ConnectionItem and receives a ConnectionItem. The reply is parsed as a new message
   * from the response bytes, so whatever the server returns is seen only in that returned value,
   * never in the request object the caller passed.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "addAnalyticsExtensionsConnection",
      requestType = ConnectionItem.class,
      responseType = ConnectionItem.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionItem,
      ConnectionItem> getAddAnalyticsExtensionsConnectionMethod() {
    io.grpc.MethodDescriptor<ConnectionItem, ConnectionItem> getAddAnalyticsExtensionsConnectionMethod;
    if ((getAddAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getAddAnalyticsExtensionsConnectionMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getAddAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getAddAnalyticsExtensionsConnectionMethod) == null) {
          // Both marshallers use ConnectionItem.getDefaultInstance(), so a reply that does not
          // parse as a ConnectionItem makes the client side fail while decoding the response.
          AnalyticsExtensionsServiceGrpc.getAddAnalyticsExtensionsConnectionMethod = getAddAnalyticsExtensionsConnectionMethod =
              io.grpc.MethodDescriptor.<ConnectionItem, ConnectionItem>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "addAnalyticsExtensionsConnection"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("addAnalyticsExtensionsConnection"))
              .build();
        }
      }
    }
    return getAddAnalyticsExtensionsConnectionMethod;
  }

  /**
   * Cache for the addConnectionInternal descriptor; same ConnectionItem-to-ConnectionItem shape as
   * the one above.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionItem,
      ConnectionItem> getAddConnectionInternalMethod;

  /**
   * Separate full name from addAnalyticsExtensionsConnection with identical message types; in
   * bindService it is bound to METHODID_ADD_CONNECTION_INTERNAL, id 9.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "addConnectionInternal",
      requestType = ConnectionItem.class,
      responseType = ConnectionItem.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionItem,
      ConnectionItem> getAddConnectionInternalMethod() {
    io.grpc.MethodDescriptor<ConnectionItem, ConnectionItem> getAddConnectionInternalMethod;
    if ((getAddConnectionInternalMethod = AnalyticsExtensionsServiceGrpc.getAddConnectionInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getAddConnectionInternalMethod = AnalyticsExtensionsServiceGrpc.getAddConnectionInternalMethod) == null) {
          // Like every getter here, it synchronizes on AnalyticsExtensionsServiceGrpc.class.
          // Building different descriptors therefore never runs in parallel, but each build is
          // short and happens only once.
          AnalyticsExtensionsServiceGrpc.getAddConnectionInternalMethod = getAddConnectionInternalMethod =
              io.grpc.MethodDescriptor.<ConnectionItem, ConnectionItem>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "addConnectionInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("addConnectionInternal"))
              .build();
        }
      }
    }
    return getAddConnectionInternalMethod;
  }

  /**
   * Cache for the getAnalyticsExtensionsConnections descriptor, which returns a ConnectionList for
   * an Empty request.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      ConnectionList> getGetAnalyticsExtensionsConnectionsMethod;

  /**
   * The reply is one ConnectionList message, not a stream. Even a long list arrives in a single
   * response, because the call kind is UNARY and not server streaming.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getAnalyticsExtensionsConnections",
      requestType = Empty.class,
      responseType = ConnectionList.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      ConnectionList> getGetAnalyticsExtensionsConnectionsMethod() {
    io.grpc.MethodDescriptor<Empty, ConnectionList> getGetAnalyticsExtensionsConnectionsMethod;
    if ((getGetAnalyticsExtensionsConnectionsMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsConnectionsMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetAnalyticsExtensionsConnectionsMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsConnectionsMethod) == null) {
          // Request marshaller from Empty, response marshaller from ConnectionList; these are the
          // only two types the server handler for id 10 is cast to.
          AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsConnectionsMethod = getGetAnalyticsExtensionsConnectionsMethod =
              io.grpc.MethodDescriptor.<Empty, ConnectionList>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getAnalyticsExtensionsConnections"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionList.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getAnalyticsExtensionsConnections"))
              .build();
        }
      }
    }
    return getGetAnalyticsExtensionsConnectionsMethod;
  }

  /**
   * Cache for the getConnectionsInternal descriptor; Empty in, ConnectionList out.
   */
  private static volatile io.grpc.MethodDescriptor<Empty,
      ConnectionList> getGetConnectionsInternalMethod;

  /**
   * Same types as getAnalyticsExtensionsConnections. A server that overrides only one of the two
   * leaves the other answering with the UNIMPLEMENTED status from
   * AnalyticsExtensionsServiceImplBase.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getConnectionsInternal",
      requestType = Empty.class,
      responseType = ConnectionList.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<Empty,
      ConnectionList> getGetConnectionsInternalMethod() {
    io.grpc.MethodDescriptor<Empty, ConnectionList> getGetConnectionsInternalMethod;
    if ((getGetConnectionsInternalMethod = AnalyticsExtensionsServiceGrpc.getGetConnectionsInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetConnectionsInternalMethod = AnalyticsExtensionsServiceGrpc.getGetConnectionsInternalMethod) == null) {
          // The local and the static field are assigned together, so the return below sees the new
          // descriptor without another volatile read.
          AnalyticsExtensionsServiceGrpc.getGetConnectionsInternalMethod = getGetConnectionsInternalMethod =
              io.grpc.MethodDescriptor.<Empty, ConnectionList>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getConnectionsInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionList.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getConnectionsInternal"))
              .build();
        }
      }
    }
    return getGetConnectionsInternalMethod;
  }

  /**
   * Cache for the deleteAnalyticsExtensionsConnection descriptor, which takes a ConnectionLuid and
   * returns Empty.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionLuid,
      Empty> getDeleteAnalyticsExtensionsConnectionMethod;

  /**
   * A ConnectionLuid selects the connection and the reply type is Empty. Success is therefore
   * signalled by the call completing with OK status, while failure arrives as an error status
   * rather than as a field in the reply.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "deleteAnalyticsExtensionsConnection",
      requestType = ConnectionLuid.class,
      responseType = Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionLuid,
      Empty> getDeleteAnalyticsExtensionsConnectionMethod() {
    io.grpc.MethodDescriptor<ConnectionLuid, Empty> getDeleteAnalyticsExtensionsConnectionMethod;
    if ((getDeleteAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getDeleteAnalyticsExtensionsConnectionMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getDeleteAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getDeleteAnalyticsExtensionsConnectionMethod) == null) {
          // The request marshaller is built from ConnectionLuid and the response marshaller from
          // Empty, the reverse of the list and settings getters, which take Empty.
          AnalyticsExtensionsServiceGrpc.getDeleteAnalyticsExtensionsConnectionMethod = getDeleteAnalyticsExtensionsConnectionMethod =
              io.grpc.MethodDescriptor.<ConnectionLuid, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "deleteAnalyticsExtensionsConnection"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("deleteAnalyticsExtensionsConnection"))
              .build();
        }
      }
    }
    return getDeleteAnalyticsExtensionsConnectionMethod;
  }

  /**
   * Cache for the updateAnalyticsExtensionsConnection descriptor; ConnectionItem in and out, like
   * the add call.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionItem,
      ConnectionItem> getUpdateAnalyticsExtensionsConnectionMethod;

  /**
   * Shares its message types with addAnalyticsExtensionsConnection; only the full method name
   * decides whether the server handles the call as an add or an update.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateAnalyticsExtensionsConnection",
      requestType = ConnectionItem.class,
      responseType = ConnectionItem.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionItem,
      ConnectionItem> getUpdateAnalyticsExtensionsConnectionMethod() {
    io.grpc.MethodDescriptor<ConnectionItem, ConnectionItem> getUpdateAnalyticsExtensionsConnectionMethod;
    if ((getUpdateAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsConnectionMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsConnectionMethod) == null) {
          // Built once under the class monitor like the rest; its full name is SERVICE_NAME +
          // "/updateAnalyticsExtensionsConnection".
          AnalyticsExtensionsServiceGrpc.getUpdateAnalyticsExtensionsConnectionMethod = getUpdateAnalyticsExtensionsConnectionMethod =
              io.grpc.MethodDescriptor.<ConnectionItem, ConnectionItem>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateAnalyticsExtensionsConnection"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateAnalyticsExtensionsConnection"))
              .build();
        }
      }
    }
    return getUpdateAnalyticsExtensionsConnectionMethod;
  }

  /**
   * Cache for the getAnalyticsExtensionsConnection descriptor, which maps one ConnectionLuid to
   * one ConnectionItem.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionLuid,
      ConnectionItem> getGetAnalyticsExtensionsConnectionMethod;

  /**
   * Same request type as the delete call (ConnectionLuid) but returns a ConnectionItem. Code that
   * switches a client from fetching to deleting must also change the expected reply type.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getAnalyticsExtensionsConnection",
      requestType = ConnectionLuid.class,
      responseType = ConnectionItem.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionLuid,
      ConnectionItem> getGetAnalyticsExtensionsConnectionMethod() {
    io.grpc.MethodDescriptor<ConnectionLuid, ConnectionItem> getGetAnalyticsExtensionsConnectionMethod;
    if ((getGetAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsConnectionMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetAnalyticsExtensionsConnectionMethod = AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsConnectionMethod) == null) {
          // Response marshaller from ConnectionItem.getDefaultInstance(), so the blocking stub
          // returns a ConnectionItem directly.
          AnalyticsExtensionsServiceGrpc.getGetAnalyticsExtensionsConnectionMethod = getGetAnalyticsExtensionsConnectionMethod =
              io.grpc.MethodDescriptor.<ConnectionLuid, ConnectionItem>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getAnalyticsExtensionsConnection"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getAnalyticsExtensionsConnection"))
              .build();
        }
      }
    }
    return getGetAnalyticsExtensionsConnectionMethod;
  }

  /**
   * Cache for the getConnectionInternal descriptor; ConnectionLuid in, ConnectionItem out.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionLuid,
      ConnectionItem> getGetConnectionInternalMethod;

  /**
   * Identical types to getAnalyticsExtensionsConnection under a separate name, dispatched by
   * METHODID_GET_CONNECTION_INTERNAL, id 15.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getConnectionInternal",
      requestType = ConnectionLuid.class,
      responseType = ConnectionItem.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionLuid,
      ConnectionItem> getGetConnectionInternalMethod() {
    io.grpc.MethodDescriptor<ConnectionLuid, ConnectionItem> getGetConnectionInternalMethod;
    if ((getGetConnectionInternalMethod = AnalyticsExtensionsServiceGrpc.getGetConnectionInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetConnectionInternalMethod = AnalyticsExtensionsServiceGrpc.getGetConnectionInternalMethod) == null) {
          // The supplier gets "getConnectionInternal", the same literal as the full method name;
          // if the two differed, schema lookups would describe a different method than the one
          // actually called.
          AnalyticsExtensionsServiceGrpc.getGetConnectionInternalMethod = getGetConnectionInternalMethod =
              io.grpc.MethodDescriptor.<ConnectionLuid, ConnectionItem>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getConnectionInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getConnectionInternal"))
              .build();
        }
      }
    }
    return getGetConnectionInternalMethod;
  }

  /**
   * Cache for the getConnectionOptionsForWorkbook descriptor, the first of the workbook calls
   * keyed by WorkbookLuid.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookLuid,
      ConnectionMetadataList> getGetConnectionOptionsForWorkbookMethod;

  /**
   * Takes a WorkbookLuid and returns a ConnectionMetadataList, a different list type from the
   * ConnectionList that the plain connection listing returns.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getConnectionOptionsForWorkbook",
      requestType = WorkbookLuid.class,
      responseType = ConnectionMetadataList.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookLuid,
      ConnectionMetadataList> getGetConnectionOptionsForWorkbookMethod() {
    io.grpc.MethodDescriptor<WorkbookLuid, ConnectionMetadataList> getGetConnectionOptionsForWorkbookMethod;
    if ((getGetConnectionOptionsForWorkbookMethod = AnalyticsExtensionsServiceGrpc.getGetConnectionOptionsForWorkbookMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetConnectionOptionsForWorkbookMethod = AnalyticsExtensionsServiceGrpc.getGetConnectionOptionsForWorkbookMethod) == null) {
          // Request marshaller from WorkbookLuid, response marshaller from ConnectionMetadataList;
          // handler id 16 casts to exactly these types.
          AnalyticsExtensionsServiceGrpc.getGetConnectionOptionsForWorkbookMethod = getGetConnectionOptionsForWorkbookMethod =
              io.grpc.MethodDescriptor.<WorkbookLuid, ConnectionMetadataList>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getConnectionOptionsForWorkbook"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionMetadataList.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getConnectionOptionsForWorkbook"))
              .build();
        }
      }
    }
    return getGetConnectionOptionsForWorkbookMethod;
  }

  /**
   * Cache for the updateWorkbookWithConnection descriptor, where ConnectionMapping is both request
   * and response.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionMapping,
      ConnectionMapping> getUpdateWorkbookWithConnectionMethod;

  /**
   * A ConnectionMapping goes out and a ConnectionMapping comes back. The mapping is the only
   * message type in this call, so both marshallers below share one default instance.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateWorkbookWithConnection",
      requestType = ConnectionMapping.class,
      responseType = ConnectionMapping.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionMapping,
      ConnectionMapping> getUpdateWorkbookWithConnectionMethod() {
    io.grpc.MethodDescriptor<ConnectionMapping, ConnectionMapping> getUpdateWorkbookWithConnectionMethod;
    if ((getUpdateWorkbookWithConnectionMethod = AnalyticsExtensionsServiceGrpc.getUpdateWorkbookWithConnectionMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateWorkbookWithConnectionMethod = AnalyticsExtensionsServiceGrpc.getUpdateWorkbookWithConnectionMethod) == null) {
          // Stored in the field only after both marshallers and the schema supplier are set and
          // build() has succeeded.
          AnalyticsExtensionsServiceGrpc.getUpdateWorkbookWithConnectionMethod = getUpdateWorkbookWithConnectionMethod =
              io.grpc.MethodDescriptor.<ConnectionMapping, ConnectionMapping>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateWorkbookWithConnection"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionMapping.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionMapping.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateWorkbookWithConnection"))
              .build();
        }
      }
    }
    return getUpdateWorkbookWithConnectionMethod;
  }

  /**
   * Cache for the updateWorkbookWithConnectionInternal descriptor; ConnectionMapping in and out.
   */
  private static volatile io.grpc.MethodDescriptor<ConnectionMapping,
      ConnectionMapping> getUpdateWorkbookWithConnectionInternalMethod;

  /**
   * Same shape as updateWorkbookWithConnection under its own name; the server binds it to
   * METHODID_UPDATE_WORKBOOK_WITH_CONNECTION_INTERNAL, id 18.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "updateWorkbookWithConnectionInternal",
      requestType = ConnectionMapping.class,
      responseType = ConnectionMapping.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<ConnectionMapping,
      ConnectionMapping> getUpdateWorkbookWithConnectionInternalMethod() {
    io.grpc.MethodDescriptor<ConnectionMapping, ConnectionMapping> getUpdateWorkbookWithConnectionInternalMethod;
    if ((getUpdateWorkbookWithConnectionInternalMethod = AnalyticsExtensionsServiceGrpc.getUpdateWorkbookWithConnectionInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getUpdateWorkbookWithConnectionInternalMethod = AnalyticsExtensionsServiceGrpc.getUpdateWorkbookWithConnectionInternalMethod) == null) {
          // Part of the same double-checked sequence: this assignment is reached only by the one
          // thread that finds the field still null while holding the lock.
          AnalyticsExtensionsServiceGrpc.getUpdateWorkbookWithConnectionInternalMethod = getUpdateWorkbookWithConnectionInternalMethod =
              io.grpc.MethodDescriptor.<ConnectionMapping, ConnectionMapping>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "updateWorkbookWithConnectionInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionMapping.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionMapping.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("updateWorkbookWithConnectionInternal"))
              .build();
        }
      }
    }
    return getUpdateWorkbookWithConnectionInternalMethod;
  }

  /**
   * Cache for the getSelectedConnectionForWorkbook descriptor; WorkbookLuid in, ConnectionMetadata
   * out.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookLuid,
      ConnectionMetadata> getGetSelectedConnectionForWorkbookMethod;

  /**
   * Returns a single ConnectionMetadata, while its internal counterpart below returns a
   * ConnectionItem for the same WorkbookLuid request. The two are not interchangeable for callers.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getSelectedConnectionForWorkbook",
      requestType = WorkbookLuid.class,
      responseType = ConnectionMetadata.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookLuid,
      ConnectionMetadata> getGetSelectedConnectionForWorkbookMethod() {
    io.grpc.MethodDescriptor<WorkbookLuid, ConnectionMetadata> getGetSelectedConnectionForWorkbookMethod;
    if ((getGetSelectedConnectionForWorkbookMethod = AnalyticsExtensionsServiceGrpc.getGetSelectedConnectionForWorkbookMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetSelectedConnectionForWorkbookMethod = AnalyticsExtensionsServiceGrpc.getGetSelectedConnectionForWorkbookMethod) == null) {
          // Response marshaller from ConnectionMetadata.getDefaultInstance(), matching the
          // StreamObserver<ConnectionMetadata> that id 19 is cast to.
          AnalyticsExtensionsServiceGrpc.getGetSelectedConnectionForWorkbookMethod = getGetSelectedConnectionForWorkbookMethod =
              io.grpc.MethodDescriptor.<WorkbookLuid, ConnectionMetadata>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getSelectedConnectionForWorkbook"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionMetadata.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getSelectedConnectionForWorkbook"))
              .build();
        }
      }
    }
    return getGetSelectedConnectionForWorkbookMethod;
  }

  /**
   * Cache for the getSelectedConnectionForWorkbookInternal descriptor; WorkbookLuid in,
   * ConnectionItem out.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookLuid,
      ConnectionItem> getGetSelectedConnectionForWorkbookInternalMethod;

  /**
   * Differs from getSelectedConnectionForWorkbook in its response type, ConnectionItem instead of
   * ConnectionMetadata, as well as in its name.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "getSelectedConnectionForWorkbookInternal",
      requestType = WorkbookLuid.class,
      responseType = ConnectionItem.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookLuid,
      ConnectionItem> getGetSelectedConnectionForWorkbookInternalMethod() {
    io.grpc.MethodDescriptor<WorkbookLuid, ConnectionItem> getGetSelectedConnectionForWorkbookInternalMethod;
    if ((getGetSelectedConnectionForWorkbookInternalMethod = AnalyticsExtensionsServiceGrpc.getGetSelectedConnectionForWorkbookInternalMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getGetSelectedConnectionForWorkbookInternalMethod = AnalyticsExtensionsServiceGrpc.getGetSelectedConnectionForWorkbookInternalMethod) == null) {
          // Uses the ConnectionItem marshaller for replies, so a client built against the
          // non-internal call's reply type could not decode this call's response.
          AnalyticsExtensionsServiceGrpc.getGetSelectedConnectionForWorkbookInternalMethod = getGetSelectedConnectionForWorkbookInternalMethod =
              io.grpc.MethodDescriptor.<WorkbookLuid, ConnectionItem>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "getSelectedConnectionForWorkbookInternal"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  ConnectionItem.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("getSelectedConnectionForWorkbookInternal"))
              .build();
        }
      }
    }
    return getGetSelectedConnectionForWorkbookInternalMethod;
  }

  /**
   * Cache for the deleteConnectionFromWorkbook descriptor; WorkbookLuid in, Empty out.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookLuid,
      Empty> getDeleteConnectionFromWorkbookMethod;

  /**
   * Keyed by WorkbookLuid rather than ConnectionLuid, so this call names only the workbook; with
   * an Empty reply, success shows as an OK status.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "deleteConnectionFromWorkbook",
      requestType = WorkbookLuid.class,
      responseType = Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookLuid,
      Empty> getDeleteConnectionFromWorkbookMethod() {
    io.grpc.MethodDescriptor<WorkbookLuid, Empty> getDeleteConnectionFromWorkbookMethod;
    if ((getDeleteConnectionFromWorkbookMethod = AnalyticsExtensionsServiceGrpc.getDeleteConnectionFromWorkbookMethod) == null) {
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        if ((getDeleteConnectionFromWorkbookMethod = AnalyticsExtensionsServiceGrpc.getDeleteConnectionFromWorkbookMethod) == null) {
          // The last of the 22 descriptors; getServiceDescriptor and bindService both list it
          // after getSelectedConnectionForWorkbookInternal, matching METHODID 21.
          AnalyticsExtensionsServiceGrpc.getDeleteConnectionFromWorkbookMethod = getDeleteConnectionFromWorkbookMethod =
              io.grpc.MethodDescriptor.<WorkbookLuid, Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "deleteConnectionFromWorkbook"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookLuid.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  Empty.getDefaultInstance()))
              .setSchemaDescriptor(new AnalyticsExtensionsServiceMethodDescriptorSupplier("deleteConnectionFromWorkbook"))
              .build();
        }
      }
    }
    // Returns the single cached instance, the same object that was registered in the service
    // descriptor.
    return getDeleteConnectionFromWorkbookMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static AnalyticsExtensionsServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory lets AbstractStub.newStub create the stub with default CallOptions.
    // The stub's build() override is what the with... methods, such as withDeadlineAfter, use to
    // derive copies with changed options.
    io.grpc.stub.AbstractStub.StubFactory<AnalyticsExtensionsServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyticsExtensionsServiceStub>() {
        @java.lang.Override
        public AnalyticsExtensionsServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          // Goes through the private constructor, so this factory and the stub's build() are the
          // only ways to obtain an instance.
          return new AnalyticsExtensionsServiceStub(channel, callOptions);
        }
      };
    // The returned stub is bound to the given channel; closing or shutting down that channel is
    // left to the caller.
    return AnalyticsExtensionsServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports all types of calls on the service
   */
  public static AnalyticsExtensionsServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern as newStub; the blocking stub's calls run on the calling thread and
    // wait for the reply before returning.
    io.grpc.stub.AbstractStub.StubFactory<AnalyticsExtensionsServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyticsExtensionsServiceBlockingStub>() {
        @java.lang.Override
        public AnalyticsExtensionsServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AnalyticsExtensionsServiceBlockingStub(channel, callOptions);
        }
      };
    // Each call to newBlockingStub yields a fresh stub with default CallOptions; deadlines must be
    // added through the stub's with... methods.
    return AnalyticsExtensionsServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static AnalyticsExtensionsServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Same factory pattern again, producing a stub whose calls return ListenableFuture values
    // immediately.
    io.grpc.stub.AbstractStub.StubFactory<AnalyticsExtensionsServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<AnalyticsExtensionsServiceFutureStub>() {
        @java.lang.Override
        public AnalyticsExtensionsServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new AnalyticsExtensionsServiceFutureStub(channel, callOptions);
        }
      };
    // The future stub shares the channel passed in; several stub kinds can use one channel at
    // once.
    return AnalyticsExtensionsServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Api specification for Analytics Extensions API Service
   * </pre>
   */
  public static abstract class AnalyticsExtensionsServiceImplBase implements io.grpc.BindableService {

    /**
     * Default handler: it replies with an UNIMPLEMENTED status through asyncUnimplementedUnaryCall
     * instead of throwing, so a server that binds a subclass without overriding this method still
     * answers the call. An override must finish by calling onNext once and then onCompleted, or
     * onError, on responseObserver.
     */
    public void getAnalyticsExtensionsServerSettings(Empty request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetAnalyticsExtensionsServerSettingsMethod(), responseObserver);
    }

    /**
     * Not overridden here, so it reports UNIMPLEMENTED for the descriptor returned by
     * getGetServerSettingsInternalMethod; overriding it is what makes the call work on a server.
     */
    public void getServerSettingsInternal(Empty request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetServerSettingsInternalMethod(), responseObserver);
    }

    /**
     * The request is the ServerSettings the client sent; the handler answers with a ServerSettings
     * through the observer, or ends the call with onError.
     */
    public void updateAnalyticsExtensionsServerSettings(ServerSettings request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateAnalyticsExtensionsServerSettingsMethod(), responseObserver);
    }

    /**
     * Reached through MethodHandlers with id 3; the default answers UNIMPLEMENTED.
     */
    public void updateServerSettingsInternal(ServerSettings request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateServerSettingsInternalMethod(), responseObserver);
    }

    /**
     * Answers UNIMPLEMENTED until overridden; an override receives an Empty request and must reply
     * with one SiteSettings.
     */
    public void getAnalyticsExtensionsSiteSettings(Empty request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetAnalyticsExtensionsSiteSettingsMethod(), responseObserver);
    }

    /**
     * Same request and reply types as getAnalyticsExtensionsSiteSettings; each must be overridden
     * separately for both calls to work.
     */
    public void getSiteSettingsInternal(Empty request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetSiteSettingsInternalMethod(), responseObserver);
    }

    /**
     * An override receives SiteSettings and replies with SiteSettings; if it returns without
     * touching the observer, the client is left waiting until its deadline.
     */
    public void updateAnalyticsExtensionsSiteSettings(SiteSettings request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateAnalyticsExtensionsSiteSettingsMethod(), responseObserver);
    }

    /**
     * Bound to METHODID_UPDATE_SITE_SETTINGS_INTERNAL, id 7; the default answers UNIMPLEMENTED.
     */
    public void updateSiteSettingsInternal(SiteSettings request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateSiteSettingsInternalMethod(), responseObserver);
    }

    /**
     * Receives a ConnectionItem and is expected to reply with one; the default answers
     * UNIMPLEMENTED.
     */
    public void addAnalyticsExtensionsConnection(ConnectionItem request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAddAnalyticsExtensionsConnectionMethod(), responseObserver);
    }

    /**
     * Id 9 in MethodHandlers; same ConnectionItem types as addAnalyticsExtensionsConnection.
     */
    public void addConnectionInternal(ConnectionItem request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAddConnectionInternalMethod(), responseObserver);
    }

    /**
     * <pre>
     * Get all connections
     * </pre>
     */
    public void getAnalyticsExtensionsConnections(Empty request,
        io.grpc.stub.StreamObserver<ConnectionList> responseObserver) {
      // The default does not produce an empty ConnectionList; it ends the call with UNIMPLEMENTED,
      // which clients see as an error, not as a list with no entries.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetAnalyticsExtensionsConnectionsMethod(), responseObserver);
    }

    /**
     * Id 11; Empty in, ConnectionList out. Answers UNIMPLEMENTED unless overridden.
     */
    public void getConnectionsInternal(Empty request,
        io.grpc.stub.StreamObserver<ConnectionList> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetConnectionsInternalMethod(), responseObserver);
    }

    /**
     * An override signals completion with an Empty reply or an error status; the default's
     * UNIMPLEMENTED reaches clients as a failed call.
     */
    public void deleteAnalyticsExtensionsConnection(ConnectionLuid request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteAnalyticsExtensionsConnectionMethod(), responseObserver);
    }

    /**
     * Receives the ConnectionItem to apply and replies with a ConnectionItem; bound to id 13.
     */
    public void updateAnalyticsExtensionsConnection(ConnectionItem request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateAnalyticsExtensionsConnectionMethod(), responseObserver);
    }

    /**
     * <pre>
     * Get a connection by its LUID, independent of any workbook
     * </pre>
     */
    public void getAnalyticsExtensionsConnection(ConnectionLuid request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      // Receives a ConnectionLuid and must reply with one ConnectionItem; the default responds
      // UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetAnalyticsExtensionsConnectionMethod(), responseObserver);
    }

    /**
     * Id 15; same ConnectionLuid-to-ConnectionItem shape as getAnalyticsExtensionsConnection.
     */
    public void getConnectionInternal(ConnectionLuid request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetConnectionInternalMethod(), responseObserver);
    }

    /**
     * <pre>
     * Get a list of connection options for a given workbook
     * </pre>
     */
    public void getConnectionOptionsForWorkbook(WorkbookLuid request,
        io.grpc.stub.StreamObserver<ConnectionMetadataList> responseObserver) {
      // Receives a WorkbookLuid; the reply type is ConnectionMetadataList. The default answers
      // UNIMPLEMENTED.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetConnectionOptionsForWorkbookMethod(), responseObserver);
    }

    /**
     * Receives and returns a ConnectionMapping; bound to id 17.
     */
    public void updateWorkbookWithConnection(ConnectionMapping request,
        io.grpc.stub.StreamObserver<ConnectionMapping> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateWorkbookWithConnectionMethod(), responseObserver);
    }

    /**
     * Id 18; same ConnectionMapping types as updateWorkbookWithConnection, answering UNIMPLEMENTED
     * by default.
     */
    public void updateWorkbookWithConnectionInternal(ConnectionMapping request,
        io.grpc.stub.StreamObserver<ConnectionMapping> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUpdateWorkbookWithConnectionInternalMethod(), responseObserver);
    }

    /**
     * <pre>
     * For a given workbook get which connection is currently selected (if there is any)
     * </pre>
     */
    public void getSelectedConnectionForWorkbook(WorkbookLuid request,
        io.grpc.stub.StreamObserver<ConnectionMetadata> responseObserver) {
      // Replies with a ConnectionMetadata for the given WorkbookLuid; the default ends the call
      // with UNIMPLEMENTED instead.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetSelectedConnectionForWorkbookMethod(), responseObserver);
    }

    /**
     * Id 20; the reply is a ConnectionItem, not the ConnectionMetadata of the non-internal
     * variant.
     */
    public void getSelectedConnectionForWorkbookInternal(WorkbookLuid request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetSelectedConnectionForWorkbookInternalMethod(), responseObserver);
    }

    /**
     * <pre>
     * Delete mapping without deleting the underlying connection
     * </pre>
     */
    public void deleteConnectionFromWorkbook(WorkbookLuid request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      // The default answers UNIMPLEMENTED; an override replies with Empty once the workbook's
      // mapping is handled.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getDeleteConnectionFromWorkbookMethod(), responseObserver);
    }

    /**
     * Final so subclasses cannot change the registration. It builds a ServerServiceDefinition on
     * getServiceDescriptor and adds one handler per descriptor. The builder checks that every
     * method in the service descriptor is bound exactly once, so a descriptor listed there without
     * a matching addMethod here makes build() fail.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Each MethodHandlers gets this instance and a METHODID, and its invoke later switches on
      // that id. The id paired with a descriptor must be the one for the same call, or a request
      // would be cast to the message type of a different call.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetAnalyticsExtensionsServerSettingsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                ServerSettings>(
                  this, METHODID_GET_ANALYTICS_EXTENSIONS_SERVER_SETTINGS)))
          .addMethod(
            getGetServerSettingsInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                ServerSettings>(
                  this, METHODID_GET_SERVER_SETTINGS_INTERNAL)))
          .addMethod(
            getUpdateAnalyticsExtensionsServerSettingsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ServerSettings,
                ServerSettings>(
                  this, METHODID_UPDATE_ANALYTICS_EXTENSIONS_SERVER_SETTINGS)))
          .addMethod(
            getUpdateServerSettingsInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ServerSettings,
                ServerSettings>(
                  this, METHODID_UPDATE_SERVER_SETTINGS_INTERNAL)))
          .addMethod(
            getGetAnalyticsExtensionsSiteSettingsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                SiteSettings>(
                  this, METHODID_GET_ANALYTICS_EXTENSIONS_SITE_SETTINGS)))
          .addMethod(
            getGetSiteSettingsInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                SiteSettings>(
                  this, METHODID_GET_SITE_SETTINGS_INTERNAL)))
          .addMethod(
            getUpdateAnalyticsExtensionsSiteSettingsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SiteSettings,
                SiteSettings>(
                  this, METHODID_UPDATE_ANALYTICS_EXTENSIONS_SITE_SETTINGS)))
          .addMethod(
            getUpdateSiteSettingsInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                SiteSettings,
                SiteSettings>(
                  this, METHODID_UPDATE_SITE_SETTINGS_INTERNAL)))
          .addMethod(
            getAddAnalyticsExtensionsConnectionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionItem,
                ConnectionItem>(
                  this, METHODID_ADD_ANALYTICS_EXTENSIONS_CONNECTION)))
          .addMethod(
            getAddConnectionInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionItem,
                ConnectionItem>(
                  this, METHODID_ADD_CONNECTION_INTERNAL)))
          .addMethod(
            getGetAnalyticsExtensionsConnectionsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                ConnectionList>(
                  this, METHODID_GET_ANALYTICS_EXTENSIONS_CONNECTIONS)))
          .addMethod(
            getGetConnectionsInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                Empty,
                ConnectionList>(
                  this, METHODID_GET_CONNECTIONS_INTERNAL)))
          .addMethod(
            getDeleteAnalyticsExtensionsConnectionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionLuid,
                Empty>(
                  this, METHODID_DELETE_ANALYTICS_EXTENSIONS_CONNECTION)))
          .addMethod(
            getUpdateAnalyticsExtensionsConnectionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionItem,
                ConnectionItem>(
                  this, METHODID_UPDATE_ANALYTICS_EXTENSIONS_CONNECTION)))
          .addMethod(
            getGetAnalyticsExtensionsConnectionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionLuid,
                ConnectionItem>(
                  this, METHODID_GET_ANALYTICS_EXTENSIONS_CONNECTION)))
          .addMethod(
            getGetConnectionInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionLuid,
                ConnectionItem>(
                  this, METHODID_GET_CONNECTION_INTERNAL)))
          .addMethod(
            getGetConnectionOptionsForWorkbookMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookLuid,
                ConnectionMetadataList>(
                  this, METHODID_GET_CONNECTION_OPTIONS_FOR_WORKBOOK)))
          .addMethod(
            getUpdateWorkbookWithConnectionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionMapping,
                ConnectionMapping>(
                  this, METHODID_UPDATE_WORKBOOK_WITH_CONNECTION)))
          .addMethod(
            getUpdateWorkbookWithConnectionInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                ConnectionMapping,
                ConnectionMapping>(
                  this, METHODID_UPDATE_WORKBOOK_WITH_CONNECTION_INTERNAL)))
          .addMethod(
            getGetSelectedConnectionForWorkbookMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookLuid,
                ConnectionMetadata>(
                  this, METHODID_GET_SELECTED_CONNECTION_FOR_WORKBOOK)))
          .addMethod(
            getGetSelectedConnectionForWorkbookInternalMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookLuid,
                ConnectionItem>(
                  this, METHODID_GET_SELECTED_CONNECTION_FOR_WORKBOOK_INTERNAL)))
          .addMethod(
            getDeleteConnectionFromWorkbookMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookLuid,
                Empty>(
                  this, METHODID_DELETE_CONNECTION_FROM_WORKBOOK)))
          .build();
    }
  }

  /**
   * <pre>
   * Api specification for Analytics Extensions API Service
   * </pre>
   */
  public static final class AnalyticsExtensionsServiceStub extends io.grpc.stub.AbstractAsyncStub<AnalyticsExtensionsServiceStub> {
    /**
     * Private; instances come only from newStub's factory and from build(), which keeps every stub
     * tied to a channel and call options.
     */
    private AnalyticsExtensionsServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by AbstractStub's with... methods to make a new stub on the same channel with changed
     * CallOptions; an existing stub never changes after construction.
     */
    @java.lang.Override
    protected AnalyticsExtensionsServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyticsExtensionsServiceStub(channel, callOptions);
    }

    /**
     * Returns at once. getChannel().newCall creates a fresh ClientCall for this descriptor and the
     * stub's options, and asyncUnaryCall sends the single request, half-closes, and reports the
     * reply through onNext and onCompleted, or a failure through onError.
     */
    public void getAnalyticsExtensionsServerSettings(Empty request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsServerSettingsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * The observer's callbacks run on the channel's executor, not on the caller's thread, so code
     * in them must not rely on state local to the caller's thread.
     */
    public void getServerSettingsInternal(Empty request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetServerSettingsInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * A new ClientCall is made on every invocation and never reused, so concurrent invocations
     * from several threads each get their own call.
     */
    public void updateAnalyticsExtensionsServerSettings(ServerSettings request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateAnalyticsExtensionsServerSettingsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Uses the stub's current CallOptions; a deadline set with withDeadlineAfter on this stub
     * applies to this call.
     */
    public void updateServerSettingsInternal(ServerSettings request,
        io.grpc.stub.StreamObserver<ServerSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateServerSettingsInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * The SiteSettings reply is delivered to responseObserver.onNext exactly once on success,
     * followed by onCompleted.
     */
    public void getAnalyticsExtensionsSiteSettings(Empty request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsSiteSettingsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Like the other methods of this stub, it throws nothing for server errors; they arrive as
     * onError with the call's status.
     */
    public void getSiteSettingsInternal(Empty request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetSiteSettingsInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Sends the SiteSettings request as-is through the SiteSettings marshaller from the
     * descriptor.
     */
    public void updateAnalyticsExtensionsSiteSettings(SiteSettings request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateAnalyticsExtensionsSiteSettingsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Same calling pattern; the request and the reply are both SiteSettings.
     */
    public void updateSiteSettingsInternal(SiteSettings request,
        io.grpc.stub.StreamObserver<SiteSettings> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateSiteSettingsInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Sends the ConnectionItem and hands the server's ConnectionItem to the observer; the request
     * object itself is not modified.
     */
    public void addAnalyticsExtensionsConnection(ConnectionItem request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAddAnalyticsExtensionsConnectionMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * Routed by its full name to the server handler with id 9.
     */
    public void addConnectionInternal(ConnectionItem request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getAddConnectionInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Get all connections
     * </pre>
     */
    public void getAnalyticsExtensionsConnections(Empty request,
        io.grpc.stub.StreamObserver<ConnectionList> responseObserver) {
      // The whole ConnectionList arrives as one onNext call, since the method is unary.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsConnectionsMethod(), getCallOptions()), request, responseObserver);
    }

    public void getConnectionsInternal(Empty request,
        io.grpc.stub.StreamObserver<ConnectionList> responseObserver) {
      // Same pattern, Empty in, ConnectionList out, under the internal name.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetConnectionsInternalMethod(), getCallOptions()), request, responseObserver);
    }

    public void deleteAnalyticsExtensionsConnection(ConnectionLuid request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      // On success the observer receives an Empty message and then onCompleted; the Empty carries
      // no result beyond the OK status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteAnalyticsExtensionsConnectionMethod(), getCallOptions()), request, responseObserver);
    }

    public void updateAnalyticsExtensionsConnection(ConnectionItem request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      // Sends the updated ConnectionItem and receives the server's ConnectionItem through the
      // observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateAnalyticsExtensionsConnectionMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Get a connection by its LUID, independent of any workbook
     * </pre>
     */
    public void getAnalyticsExtensionsConnection(ConnectionLuid request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      // The ConnectionLuid is the only input; the matching ConnectionItem arrives through onNext.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsConnectionMethod(), getCallOptions()), request, responseObserver);
    }

    public void getConnectionInternal(ConnectionLuid request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      // Same shape, routed to the internal handler with id 15.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetConnectionInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Get a list of connection options for a given workbook
     * </pre>
     */
    public void getConnectionOptionsForWorkbook(WorkbookLuid request,
        io.grpc.stub.StreamObserver<ConnectionMetadataList> responseObserver) {
      // The ConnectionMetadataList is delivered in a single onNext call.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetConnectionOptionsForWorkbookMethod(), getCallOptions()), request, responseObserver);
    }

    public void updateWorkbookWithConnection(ConnectionMapping request,
        io.grpc.stub.StreamObserver<ConnectionMapping> responseObserver) {
      // Sends a ConnectionMapping and receives one back through the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateWorkbookWithConnectionMethod(), getCallOptions()), request, responseObserver);
    }

    public void updateWorkbookWithConnectionInternal(ConnectionMapping request,
        io.grpc.stub.StreamObserver<ConnectionMapping> responseObserver) {
      // Same ConnectionMapping types, under the internal full name.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getUpdateWorkbookWithConnectionInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * For a given workbook get which connection is currently selected (if there is any)
     * </pre>
     */
    public void getSelectedConnectionForWorkbook(WorkbookLuid request,
        io.grpc.stub.StreamObserver<ConnectionMetadata> responseObserver) {
      // The reply type here is ConnectionMetadata; the internal variant below delivers a
      // ConnectionItem instead.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetSelectedConnectionForWorkbookMethod(), getCallOptions()), request, responseObserver);
    }

    public void getSelectedConnectionForWorkbookInternal(WorkbookLuid request,
        io.grpc.stub.StreamObserver<ConnectionItem> responseObserver) {
      // Delivers a ConnectionItem for the given WorkbookLuid.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetSelectedConnectionForWorkbookInternalMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Delete mapping without deleting the underlying connection
     * </pre>
     */
    public void deleteConnectionFromWorkbook(WorkbookLuid request,
        io.grpc.stub.StreamObserver<Empty> responseObserver) {
      // Completes with an Empty reply on success, or onError with the failing status.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getDeleteConnectionFromWorkbookMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * Api specification for Analytics Extensions API Service
   * </pre>
   */
  public static final class AnalyticsExtensionsServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<AnalyticsExtensionsServiceBlockingStub> {
    /**
     * Private like the other stubs; created by newBlockingStub's factory or by build().
     */
    private AnalyticsExtensionsServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Lets with... methods return a new blocking stub carrying updated CallOptions on the same
     * channel.
     */
    @java.lang.Override
    protected AnalyticsExtensionsServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyticsExtensionsServiceBlockingStub(channel, callOptions);
    }

    /**
     * Waits on the calling thread until the server replies. A non-OK status is thrown as a
     * StatusRuntimeException rather than returned, and a deadline in the stub's CallOptions bounds
     * how long it waits.
     */
    public ServerSettings getAnalyticsExtensionsServerSettings(Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetAnalyticsExtensionsServerSettingsMethod(), getCallOptions(), request);
    }

    /**
     * Blocks like the method above; the reply is the ServerSettings parsed by the descriptor's
     * response marshaller.
     */
    public ServerSettings getServerSettingsInternal(Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetServerSettingsInternalMethod(), getCallOptions(), request);
    }

    /**
     * Returns the ServerSettings the server sent back, which is a different object from the
     * request passed in.
     */
    public ServerSettings updateAnalyticsExtensionsServerSettings(ServerSettings request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateAnalyticsExtensionsServerSettingsMethod(), getCallOptions(), request);
    }

    /**
     * Same blocking behaviour; an UNIMPLEMENTED reply from a server that did not override the
     * handler surfaces as a StatusRuntimeException.
     */
    public ServerSettings updateServerSettingsInternal(ServerSettings request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateServerSettingsInternalMethod(), getCallOptions(), request);
    }

    /**
     * Blocks until a SiteSettings arrives or the call fails.
     */
    public SiteSettings getAnalyticsExtensionsSiteSettings(Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetAnalyticsExtensionsSiteSettingsMethod(), getCallOptions(), request);
    }

    /**
     * Same types as getAnalyticsExtensionsSiteSettings, sent under the internal full name.
     */
    public SiteSettings getSiteSettingsInternal(Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetSiteSettingsInternalMethod(), getCallOptions(), request);
    }

    /**
     * Returns the server's SiteSettings; the caller's request message is left as it was.
     */
    public SiteSettings updateAnalyticsExtensionsSiteSettings(SiteSettings request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateAnalyticsExtensionsSiteSettingsMethod(), getCallOptions(), request);
    }

    /**
     * Blocking update under the internal name; failures are thrown, not returned.
     */
    public SiteSettings updateSiteSettingsInternal(SiteSettings request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateSiteSettingsInternalMethod(), getCallOptions(), request);
    }

    /**
     * Returns the ConnectionItem from the reply, not the one passed in.
     */
    public ConnectionItem addAnalyticsExtensionsConnection(ConnectionItem request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAddAnalyticsExtensionsConnectionMethod(), getCallOptions(), request);
    }

    /**
     * Blocking form of addConnectionInternal; same types as the public add.
     */
    public ConnectionItem addConnectionInternal(ConnectionItem request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAddConnectionInternalMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Get all connections
     * </pre>
     */
    public ConnectionList getAnalyticsExtensionsConnections(Empty request) {
      // The full ConnectionList is returned in one message once the call completes.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetAnalyticsExtensionsConnectionsMethod(), getCallOptions(), request);
    }

    public ConnectionList getConnectionsInternal(Empty request) {
      // Same blocking list call under the internal name.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetConnectionsInternalMethod(), getCallOptions(), request);
    }

    /**
     * Returns an Empty on success; the useful signal is that no exception was thrown.
     */
    public Empty deleteAnalyticsExtensionsConnection(ConnectionLuid request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteAnalyticsExtensionsConnectionMethod(), getCallOptions(), request);
    }

    public ConnectionItem updateAnalyticsExtensionsConnection(ConnectionItem request) {
      // Returns the server's ConnectionItem for the update.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateAnalyticsExtensionsConnectionMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Get a connection by its LUID, independent of any workbook
     * </pre>
     */
    public ConnectionItem getAnalyticsExtensionsConnection(ConnectionLuid request) {
      // Returns one ConnectionItem for the ConnectionLuid, or throws StatusRuntimeException on an
      // error status.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetAnalyticsExtensionsConnectionMethod(), getCallOptions(), request);
    }

    public ConnectionItem getConnectionInternal(ConnectionLuid request) {
      // Internal form of the lookup above with identical types.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetConnectionInternalMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Get a list of connection options for a given workbook
     * </pre>
     */
    public ConnectionMetadataList getConnectionOptionsForWorkbook(WorkbookLuid request) {
      // Returns the ConnectionMetadataList for the workbook in one message.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetConnectionOptionsForWorkbookMethod(), getCallOptions(), request);
    }

    public ConnectionMapping updateWorkbookWithConnection(ConnectionMapping request) {
      // Returns the ConnectionMapping the server sent back.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateWorkbookWithConnectionMethod(), getCallOptions(), request);
    }

    public ConnectionMapping updateWorkbookWithConnectionInternal(ConnectionMapping request) {
      // Same ConnectionMapping round trip under the internal name.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getUpdateWorkbookWithConnectionInternalMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * For a given workbook get which connection is currently selected (if there is any)
     * </pre>
     */
    public ConnectionMetadata getSelectedConnectionForWorkbook(WorkbookLuid request) {
      // Returns a ConnectionMetadata, unlike the internal variant, which returns a ConnectionItem.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetSelectedConnectionForWorkbookMethod(), getCallOptions(), request);
    }

    public ConnectionItem getSelectedConnectionForWorkbookInternal(WorkbookLuid request) {
      // Returns a ConnectionItem for the WorkbookLuid.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetSelectedConnectionForWorkbookInternalMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Delete mapping without deleting the underlying connection
     * </pre>
     */
    public Empty deleteConnectionFromWorkbook(WorkbookLuid request) {
      // Returns Empty on success; any failure is thrown as StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getDeleteConnectionFromWorkbookMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * Api specification for Analytics Extensions API Service
   * </pre>
   */
  public static final class AnalyticsExtensionsServiceFutureStub extends io.grpc.stub.AbstractFutureStub<AnalyticsExtensionsServiceFutureStub> {
    /**
     * Private; created only by newFutureStub's factory or by build().
     */
    private AnalyticsExtensionsServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Used by with... methods to produce future stubs with other CallOptions on the same channel.
     */
    @java.lang.Override
    protected AnalyticsExtensionsServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AnalyticsExtensionsServiceFutureStub(channel, callOptions);
    }

    /**
     * Returns a ListenableFuture at once. A failed call completes the future exceptionally with
     * the status exception, and cancelling the future cancels the underlying call.
     */
    public com.google.common.util.concurrent.ListenableFuture<ServerSettings> getAnalyticsExtensionsServerSettings(
        Empty request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsServerSettingsMethod(), getCallOptions()), request);
    }

    /**
     * Each invocation starts its own ClientCall; the future completes when the single
     * ServerSettings reply arrives.
     */
    public com.google.common.util.concurrent.ListenableFuture<ServerSettings> getServerSettingsInternal(
        Empty request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetServerSettingsInternalMethod(), getCallOptions()), request);
    }

    /**
     * Completes with the server's ServerSettings or fails with the call's status.
     */
    public com.google.common.util.concurrent.ListenableFuture<ServerSettings> updateAnalyticsExtensionsServerSettings(
        ServerSettings request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateAnalyticsExtensionsServerSettingsMethod(), getCallOptions()), request);
    }

    /**
     * Same future pattern under the internal name.
     */
    public com.google.common.util.concurrent.ListenableFuture<ServerSettings> updateServerSettingsInternal(
        ServerSettings request) {
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateServerSettingsInternalMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<SiteSettings> getAnalyticsExtensionsSiteSettings(
        Empty request) {
      // The future's value is the SiteSettings reply.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsSiteSettingsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<SiteSettings> getSiteSettingsInternal(
        Empty request) {
      // Same as above, routed to the internal handler.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetSiteSettingsInternalMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<SiteSettings> updateAnalyticsExtensionsSiteSettings(
        SiteSettings request) {
      // Completes with the SiteSettings sent back by the server.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateAnalyticsExtensionsSiteSettingsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<SiteSettings> updateSiteSettingsInternal(
        SiteSettings request) {
      // Internal update; the future fails if the server answers with a non-OK status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateSiteSettingsInternalMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionItem> addAnalyticsExtensionsConnection(
        ConnectionItem request) {
      // The future yields the server's ConnectionItem after the add.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getAddAnalyticsExtensionsConnectionMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionItem> addConnectionInternal(
        ConnectionItem request) {
      // Internal add with the same ConnectionItem types.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getAddConnectionInternalMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Get all connections
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ConnectionList> getAnalyticsExtensionsConnections(
        Empty request) {
      // The future yields the whole ConnectionList once the single reply arrives.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsConnectionsMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionList> getConnectionsInternal(
        Empty request) {
      // Same list call under the internal name.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetConnectionsInternalMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<Empty> deleteAnalyticsExtensionsConnection(
        ConnectionLuid request) {
      // The future's Empty value only confirms that the call finished with OK status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteAnalyticsExtensionsConnectionMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionItem> updateAnalyticsExtensionsConnection(
        ConnectionItem request) {
      // The future yields the ConnectionItem returned for the update.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateAnalyticsExtensionsConnectionMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Get a connection by its LUID, independent of any workbook
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ConnectionItem> getAnalyticsExtensionsConnection(
        ConnectionLuid request) {
      // The future yields the ConnectionItem for the given ConnectionLuid.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAnalyticsExtensionsConnectionMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionItem> getConnectionInternal(
        ConnectionLuid request) {
      // Internal form with the same request and reply types.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetConnectionInternalMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Get a list of connection options for a given workbook
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ConnectionMetadataList> getConnectionOptionsForWorkbook(
        WorkbookLuid request) {
      // The future yields a ConnectionMetadataList.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetConnectionOptionsForWorkbookMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionMapping> updateWorkbookWithConnection(
        ConnectionMapping request) {
      // The future yields the ConnectionMapping sent back.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateWorkbookWithConnectionMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionMapping> updateWorkbookWithConnectionInternal(
        ConnectionMapping request) {
      // Internal form of the mapping update.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getUpdateWorkbookWithConnectionInternalMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * For a given workbook get which connection is currently selected (if there is any)
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<ConnectionMetadata> getSelectedConnectionForWorkbook(
        WorkbookLuid request) {
      // The future's value is a ConnectionMetadata.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetSelectedConnectionForWorkbookMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<ConnectionItem> getSelectedConnectionForWorkbookInternal(
        WorkbookLuid request) {
      // The future's value is a ConnectionItem, not a ConnectionMetadata.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetSelectedConnectionForWorkbookInternalMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Delete mapping without deleting the underlying connection
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<Empty> deleteConnectionFromWorkbook(
        WorkbookLuid request) {
      // The future completes with Empty on success or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getDeleteConnectionFromWorkbookMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dense ids 0 to 21, one per call, in the same order that bindService and getServiceDescriptor
   * list the descriptors. They serve only as switch keys in MethodHandlers.invoke and are private,
   * so each must be unique but none is sent on the wire.
   */
  private static final int METHODID_GET_ANALYTICS_EXTENSIONS_SERVER_SETTINGS = 0;
  private static final int METHODID_GET_SERVER_SETTINGS_INTERNAL = 1;
  private static final int METHODID_UPDATE_ANALYTICS_EXTENSIONS_SERVER_SETTINGS = 2;
  private static final int METHODID_UPDATE_SERVER_SETTINGS_INTERNAL = 3;
  private static final int METHODID_GET_ANALYTICS_EXTENSIONS_SITE_SETTINGS = 4;
  private static final int METHODID_GET_SITE_SETTINGS_INTERNAL = 5;
  private static final int METHODID_UPDATE_ANALYTICS_EXTENSIONS_SITE_SETTINGS = 6;
  private static final int METHODID_UPDATE_SITE_SETTINGS_INTERNAL = 7;
  private static final int METHODID_ADD_ANALYTICS_EXTENSIONS_CONNECTION = 8;
  private static final int METHODID_ADD_CONNECTION_INTERNAL = 9;
  private static final int METHODID_GET_ANALYTICS_EXTENSIONS_CONNECTIONS = 10;
  private static final int METHODID_GET_CONNECTIONS_INTERNAL = 11;
  private static final int METHODID_DELETE_ANALYTICS_EXTENSIONS_CONNECTION = 12;
  private static final int METHODID_UPDATE_ANALYTICS_EXTENSIONS_CONNECTION = 13;
  private static final int METHODID_GET_ANALYTICS_EXTENSIONS_CONNECTION = 14;
  private static final int METHODID_GET_CONNECTION_INTERNAL = 15;
  /**
   * Example: id 16 routes to getConnectionOptionsForWorkbook, whose request is a WorkbookLuid and
   * whose reply is a ConnectionMetadataList.
   */
  private static final int METHODID_GET_CONNECTION_OPTIONS_FOR_WORKBOOK = 16;
  private static final int METHODID_UPDATE_WORKBOOK_WITH_CONNECTION = 17;
  private static final int METHODID_UPDATE_WORKBOOK_WITH_CONNECTION_INTERNAL = 18;
  private static final int METHODID_GET_SELECTED_CONNECTION_FOR_WORKBOOK = 19;
  private static final int METHODID_GET_SELECTED_CONNECTION_FOR_WORKBOOK_INTERNAL = 20;
  /**
   * Highest id. A new call needs a new id here, a case in invoke, an addMethod in bindService and
   * one in getServiceDescriptor.
   */
  private static final int METHODID_DELETE_CONNECTION_FROM_WORKBOOK = 21;

  /**
   * Implements all four ServerCalls handler interfaces so that one class can back any call kind.
   * bindService uses only asyncUnaryCall, so only the unary invoke is reached for these 22 calls.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service whose overridable methods receive the requests; one handler object exists per
     * call, all sharing this instance.
     */
    private final AnalyticsExtensionsServiceImplBase serviceImpl;
    /**
     * Chooses which serviceImpl method invoke calls; set once from a METHODID constant in
     * bindService.
     */
    private final int methodId;

    MethodHandlers(AnalyticsExtensionsServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Dispatches a unary request by methodId. The unchecked casts hold because bindService pairs
     * each id with the descriptor whose marshallers produce exactly those types. Example: id 16
     * casts the request to WorkbookLuid and the observer to
     * StreamObserver<ConnectionMetadataList>, then calls getConnectionOptionsForWorkbook.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_ANALYTICS_EXTENSIONS_SERVER_SETTINGS:
          serviceImpl.getAnalyticsExtensionsServerSettings((Empty) request,
              (io.grpc.stub.StreamObserver<ServerSettings>) responseObserver);
          break;
        case METHODID_GET_SERVER_SETTINGS_INTERNAL:
          serviceImpl.getServerSettingsInternal((Empty) request,
              (io.grpc.stub.StreamObserver<ServerSettings>) responseObserver);
          break;
        case METHODID_UPDATE_ANALYTICS_EXTENSIONS_SERVER_SETTINGS:
          serviceImpl.updateAnalyticsExtensionsServerSettings((ServerSettings) request,
              (io.grpc.stub.StreamObserver<ServerSettings>) responseObserver);
          break;
        case METHODID_UPDATE_SERVER_SETTINGS_INTERNAL:
          serviceImpl.updateServerSettingsInternal((ServerSettings) request,
              (io.grpc.stub.StreamObserver<ServerSettings>) responseObserver);
          break;
        case METHODID_GET_ANALYTICS_EXTENSIONS_SITE_SETTINGS:
          serviceImpl.getAnalyticsExtensionsSiteSettings((Empty) request,
              (io.grpc.stub.StreamObserver<SiteSettings>) responseObserver);
          break;
        case METHODID_GET_SITE_SETTINGS_INTERNAL:
          serviceImpl.getSiteSettingsInternal((Empty) request,
              (io.grpc.stub.StreamObserver<SiteSettings>) responseObserver);
          break;
        case METHODID_UPDATE_ANALYTICS_EXTENSIONS_SITE_SETTINGS:
          serviceImpl.updateAnalyticsExtensionsSiteSettings((SiteSettings) request,
              (io.grpc.stub.StreamObserver<SiteSettings>) responseObserver);
          break;
        case METHODID_UPDATE_SITE_SETTINGS_INTERNAL:
          serviceImpl.updateSiteSettingsInternal((SiteSettings) request,
              (io.grpc.stub.StreamObserver<SiteSettings>) responseObserver);
          break;
        case METHODID_ADD_ANALYTICS_EXTENSIONS_CONNECTION:
          serviceImpl.addAnalyticsExtensionsConnection((ConnectionItem) request,
              (io.grpc.stub.StreamObserver<ConnectionItem>) responseObserver);
          break;
        case METHODID_ADD_CONNECTION_INTERNAL:
          serviceImpl.addConnectionInternal((ConnectionItem) request,
              (io.grpc.stub.StreamObserver<ConnectionItem>) responseObserver);
          break;
        case METHODID_GET_ANALYTICS_EXTENSIONS_CONNECTIONS:
          serviceImpl.getAnalyticsExtensionsConnections((Empty) request,
              (io.grpc.stub.StreamObserver<ConnectionList>) responseObserver);
          break;
        case METHODID_GET_CONNECTIONS_INTERNAL:
          serviceImpl.getConnectionsInternal((Empty) request,
              (io.grpc.stub.StreamObserver<ConnectionList>) responseObserver);
          break;
        case METHODID_DELETE_ANALYTICS_EXTENSIONS_CONNECTION:
          serviceImpl.deleteAnalyticsExtensionsConnection((ConnectionLuid) request,
              (io.grpc.stub.StreamObserver<Empty>) responseObserver);
          break;
        case METHODID_UPDATE_ANALYTICS_EXTENSIONS_CONNECTION:
          serviceImpl.updateAnalyticsExtensionsConnection((ConnectionItem) request,
              (io.grpc.stub.StreamObserver<ConnectionItem>) responseObserver);
          break;
        case METHODID_GET_ANALYTICS_EXTENSIONS_CONNECTION:
          serviceImpl.getAnalyticsExtensionsConnection((ConnectionLuid) request,
              (io.grpc.stub.StreamObserver<ConnectionItem>) responseObserver);
          break;
        case METHODID_GET_CONNECTION_INTERNAL:
          serviceImpl.getConnectionInternal((ConnectionLuid) request,
              (io.grpc.stub.StreamObserver<ConnectionItem>) responseObserver);
          break;
        case METHODID_GET_CONNECTION_OPTIONS_FOR_WORKBOOK:
          serviceImpl.getConnectionOptionsForWorkbook((WorkbookLuid) request,
              (io.grpc.stub.StreamObserver<ConnectionMetadataList>) responseObserver);
          break;
        case METHODID_UPDATE_WORKBOOK_WITH_CONNECTION:
          serviceImpl.updateWorkbookWithConnection((ConnectionMapping) request,
              (io.grpc.stub.StreamObserver<ConnectionMapping>) responseObserver);
          break;
        case METHODID_UPDATE_WORKBOOK_WITH_CONNECTION_INTERNAL:
          serviceImpl.updateWorkbookWithConnectionInternal((ConnectionMapping) request,
              (io.grpc.stub.StreamObserver<ConnectionMapping>) responseObserver);
          break;
        case METHODID_GET_SELECTED_CONNECTION_FOR_WORKBOOK:
          serviceImpl.getSelectedConnectionForWorkbook((WorkbookLuid) request,
              (io.grpc.stub.StreamObserver<ConnectionMetadata>) responseObserver);
          break;
        case METHODID_GET_SELECTED_CONNECTION_FOR_WORKBOOK_INTERNAL:
          serviceImpl.getSelectedConnectionForWorkbookInternal((WorkbookLuid) request,
              (io.grpc.stub.StreamObserver<ConnectionItem>) responseObserver);
          break;
        case METHODID_DELETE_CONNECTION_FROM_WORKBOOK:
          serviceImpl.deleteConnectionFromWorkbook((WorkbookLuid) request,
              (io.grpc.stub.StreamObserver<Empty>) responseObserver);
          break;
        // An id outside 0 to 21 can only come from a handler built with a wrong constant, so it
        // fails with AssertionError instead of leaving the call without a reply.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls. The switch has no cases because
     * every call here is unary, so any call that reaches it throws AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Provides the protobuf FileDescriptor from AnalyticsExtensionsServiceOuterClass and finds the
   * service in it, so tools such as server reflection can describe the service's schema.
   */
  private static abstract class AnalyticsExtensionsServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    AnalyticsExtensionsServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // The file descriptor is fetched on each call rather than stored in this object.
      return com.vallalor.analyticsextensions.v1.AnalyticsExtensionsServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName takes the simple name "AnalyticsExtensionsService", not SERVICE_NAME,
      // because the lookup is scoped to the file. It returns null if the file declares no such
      // service.
      return getFileDescriptor().findServiceByName("AnalyticsExtensionsService");
    }
  }

  /**
   * Attached to the ServiceDescriptor as its schema descriptor. It adds nothing to the base, but
   * its type marks the service-level supplier apart from the per-method ones.
   */
  private static final class AnalyticsExtensionsServiceFileDescriptorSupplier
      extends AnalyticsExtensionsServiceBaseDescriptorSupplier {
    AnalyticsExtensionsServiceFileDescriptorSupplier() {}
  }

  /**
   * Per-method schema supplier; each of the 22 descriptors gets its own instance holding that
   * method's bare name.
   */
  private static final class AnalyticsExtensionsServiceMethodDescriptorSupplier
      extends AnalyticsExtensionsServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Bare method name, for example "getConnectionInternal". It is matched against the proto
     * service's methods and must equal the name used in the descriptor's full method name.
     */
    private final String methodName;

    /**
     * Stores only the name; no schema lookup happens until getMethodDescriptor is called.
     */
    AnalyticsExtensionsServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up on every call rather than caching it; findMethodByName returns null
      // for a name the service does not declare.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cache for the service-wide descriptor; null until getServiceDescriptor first runs and never
   * reset afterwards.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Called by bindService and open to callers; it returns one descriptor listing all 22 calls
   * under SERVICE_NAME.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Single volatile read into a local, so the fast path and the return use the same value.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Same class monitor as the method-descriptor getters; those getters, called below while it
      // is held, re-enter it without blocking.
      synchronized (AnalyticsExtensionsServiceGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Builds the descriptor from SERVICE_NAME, the file-level schema supplier and all 22
          // method descriptors, calling each getter so any not yet built are created here under
          // the same lock. ServiceDescriptor checks that each method's full name belongs to
          // SERVICE_NAME and that no name repeats.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new AnalyticsExtensionsServiceFileDescriptorSupplier())
              .addMethod(getGetAnalyticsExtensionsServerSettingsMethod())
              .addMethod(getGetServerSettingsInternalMethod())
              .addMethod(getUpdateAnalyticsExtensionsServerSettingsMethod())
              .addMethod(getUpdateServerSettingsInternalMethod())
              .addMethod(getGetAnalyticsExtensionsSiteSettingsMethod())
              .addMethod(getGetSiteSettingsInternalMethod())
              .addMethod(getUpdateAnalyticsExtensionsSiteSettingsMethod())
              .addMethod(getUpdateSiteSettingsInternalMethod())
              .addMethod(getAddAnalyticsExtensionsConnectionMethod())
              .addMethod(getAddConnectionInternalMethod())
              .addMethod(getGetAnalyticsExtensionsConnectionsMethod())
              .addMethod(getGetConnectionsInternalMethod())
              .addMethod(getDeleteAnalyticsExtensionsConnectionMethod())
              .addMethod(getUpdateAnalyticsExtensionsConnectionMethod())
              .addMethod(getGetAnalyticsExtensionsConnectionMethod())
              .addMethod(getGetConnectionInternalMethod())
              .addMethod(getGetConnectionOptionsForWorkbookMethod())
              .addMethod(getUpdateWorkbookWithConnectionMethod())
              .addMethod(getUpdateWorkbookWithConnectionInternalMethod())
              .addMethod(getGetSelectedConnectionForWorkbookMethod())
              .addMethod(getGetSelectedConnectionForWorkbookInternalMethod())
              .addMethod(getDeleteConnectionFromWorkbookMethod())
              .build();
        }
      }
    }
    // Every caller after the first gets this same instance, which is what the
    // ServerServiceDefinition in bindService is built around.
    return result;
  }
}
