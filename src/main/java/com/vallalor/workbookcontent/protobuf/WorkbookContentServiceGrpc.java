/*
 * Describes a remote service with eight calls and gives both client and server what they need to
 * use it over gRPC. Each descriptor getter builds its MethodDescriptor once, under one class-wide
 * lock, and caches it in a volatile field. The three client stubs, the server's bindService and
 * getServiceDescriptor all fetch descriptors through these getters, so every caller shares the
 * same path names and protobuf marshallers. On the server, bindService pairs each descriptor with
 * a MethodHandlers instance holding an integer id, and MethodHandlers.invoke switches on that id
 * to call the matching overridable method. The service descriptor gathers all eight method
 * descriptors and attaches a supplier that resolves the protobuf schema.
 */
package com.vallalor.workbookcontent.protobuf;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * Holds only static members and nested classes. The descriptor caches declared here are shared by
 * every stub and server binding in the process.
 */
public final class WorkbookContentServiceGrpc {

  /**
   * Private, so the class cannot be instantiated; everything is reached through its static
   * members.
   */
  private WorkbookContentServiceGrpc() {}

  /**
   * Fully qualified service name, used as the prefix of every method path and as the name of the
   * service descriptor. For example, SERVICE_NAME plus "/ListViews" is the path peers route on. It
   * must match the package and service name in the protobuf schema, or calls fail to find a
   * handler on the other side.
   */
  public static final String SERVICE_NAME = "com.vallalor.workbookcontent.protobuf.WorkbookContentService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookRequest,
      WorkbookContentServiceOuterClass.Workbook> getGetWorkbookMethod;

  /**
   * The annotation's fullMethodName must equal the string built below. For example,
   * "com.vallalor.workbookcontent.protobuf.WorkbookContentService" + '/' + "GetWorkbook" gives
   * "com.vallalor.workbookcontent.protobuf.WorkbookContentService/GetWorkbook". Clients and servers
   * route calls by this exact path, so renaming either part breaks calls from peers that still use
   * the old name.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetWorkbook",
      requestType = WorkbookContentServiceOuterClass.GetWorkbookRequest.class,
      responseType = WorkbookContentServiceOuterClass.Workbook.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookRequest,
      WorkbookContentServiceOuterClass.Workbook> getGetWorkbookMethod() {
    // Copies the volatile field into a local, so the fast path reads the field only once. The
    // method then returns the local rather than reading the field again.
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookRequest, WorkbookContentServiceOuterClass.Workbook> getGetWorkbookMethod;
    // First check, without the lock. Once the descriptor exists, every later call returns here
    // with no synchronization cost.
    if ((getGetWorkbookMethod = WorkbookContentServiceGrpc.getGetWorkbookMethod) == null) {
      // Locks on the class object. Every descriptor getter and getServiceDescriptor share this
      // monitor, so at most one of them builds at a time.
      synchronized (WorkbookContentServiceGrpc.class) {
        // Second check under the lock. Another thread may have built and stored the descriptor
        // while this one waited, and without this check a second, distinct descriptor object would
        // replace it.
        if ((getGetWorkbookMethod = WorkbookContentServiceGrpc.getGetWorkbookMethod) == null) {
          // Stores the descriptor in both the field and the local. The volatile write publishes a
          // fully built descriptor to other threads. The builder uses UNARY type, the full path
          // from generateFullMethodName, and marshallers that parse with the message types'
          // default instances. The schema supplier looks the method up by the literal
          // "GetWorkbook", which must equal the method name in the protobuf service.
          WorkbookContentServiceGrpc.getGetWorkbookMethod = getGetWorkbookMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.GetWorkbookRequest, WorkbookContentServiceOuterClass.Workbook>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetWorkbook"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.GetWorkbookRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.Workbook.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("GetWorkbook"))
              .build();
        }
      }
    }
    // Returns the local, which is never null at this point: either the first read found a cached
    // value or this thread (or one before it under the lock) built one.
    return getGetWorkbookMethod;
  }

  /**
   * Lazily built cache for the GetWorkbookDocument descriptor. It is volatile so the
   * double-checked read in the getter sees a complete object.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest,
      WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse> getGetWorkbookDocumentMethod;

  /**
   * The path in this annotation must stay equal to the one passed to generateFullMethodName below,
   * since both describe the same RPC.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetWorkbookDocument",
      requestType = WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest.class,
      responseType = WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest,
      WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse> getGetWorkbookDocumentMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest, WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse> getGetWorkbookDocumentMethod;
    // Same double-checked pattern as the GetWorkbook getter: an unlocked read, then a locked
    // re-read before building.
    if ((getGetWorkbookDocumentMethod = WorkbookContentServiceGrpc.getGetWorkbookDocumentMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getGetWorkbookDocumentMethod = WorkbookContentServiceGrpc.getGetWorkbookDocumentMethod) == null) {
          // Builds a UNARY descriptor. The request and response marshallers must use the same
          // message types as the annotation's requestType and responseType, or encoding and
          // decoding will not line up with the peer.
          WorkbookContentServiceGrpc.getGetWorkbookDocumentMethod = getGetWorkbookDocumentMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest, WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetWorkbookDocument"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("GetWorkbookDocument"))
              .build();
        }
      }
    }
    // Returns the cached or just-built descriptor, never null.
    return getGetWorkbookDocumentMethod;
  }

  /**
   * Cache for the one server-streaming descriptor in this class.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest,
      WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse> getGetWorkbookDocumentStreamMethod;

  /**
   * methodType is SERVER_STREAMING: one request from the client and any number of response
   * messages from the server. The type must agree with the builder below, with
   * asyncServerStreamingCall in bindService, and with the streaming client calls in the stubs.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetWorkbookDocumentStream",
      requestType = WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest.class,
      responseType = WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest,
      WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse> getGetWorkbookDocumentStreamMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest, WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse> getGetWorkbookDocumentStreamMethod;
    // Unlocked fast-path read of the cached streaming descriptor.
    if ((getGetWorkbookDocumentStreamMethod = WorkbookContentServiceGrpc.getGetWorkbookDocumentStreamMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getGetWorkbookDocumentStreamMethod = WorkbookContentServiceGrpc.getGetWorkbookDocumentStreamMethod) == null) {
          // Sets SERVER_STREAMING rather than UNARY. gRPC uses this type to decide whether the
          // server may send more than one response message before closing the call.
          WorkbookContentServiceGrpc.getGetWorkbookDocumentStreamMethod = getGetWorkbookDocumentStreamMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest, WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetWorkbookDocumentStream"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("GetWorkbookDocumentStream"))
              .build();
        }
      }
    }
    // Returns the streaming descriptor shared by the async and blocking stubs and by the server
    // binding.
    return getGetWorkbookDocumentStreamMethod;
  }

  /**
   * Cache for the ListWorkbookEvents descriptor, filled on first use by the getter below.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListWorkbookEventsRequest,
      WorkbookContentServiceOuterClass.ListWorkbookEventsResponse> getListWorkbookEventsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListWorkbookEvents",
      requestType = WorkbookContentServiceOuterClass.ListWorkbookEventsRequest.class,
      responseType = WorkbookContentServiceOuterClass.ListWorkbookEventsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListWorkbookEventsRequest,
      WorkbookContentServiceOuterClass.ListWorkbookEventsResponse> getListWorkbookEventsMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListWorkbookEventsRequest, WorkbookContentServiceOuterClass.ListWorkbookEventsResponse> getListWorkbookEventsMethod;
    // Checks the cache before taking the shared class lock.
    if ((getListWorkbookEventsMethod = WorkbookContentServiceGrpc.getListWorkbookEventsMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getListWorkbookEventsMethod = WorkbookContentServiceGrpc.getListWorkbookEventsMethod) == null) {
          // Builds a UNARY descriptor for ListWorkbookEvents. The schema supplier resolves the
          // method by this same name string.
          WorkbookContentServiceGrpc.getListWorkbookEventsMethod = getListWorkbookEventsMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.ListWorkbookEventsRequest, WorkbookContentServiceOuterClass.ListWorkbookEventsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListWorkbookEvents"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.ListWorkbookEventsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.ListWorkbookEventsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("ListWorkbookEvents"))
              .build();
        }
      }
    }
    // Returns the cached or newly built ListWorkbookEvents descriptor.
    return getListWorkbookEventsMethod;
  }

  /**
   * Cache for the ListWorkbooks descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListWorkbooksRequest,
      WorkbookContentServiceOuterClass.ListWorkbooksResponse> getListWorkbooksMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListWorkbooks",
      requestType = WorkbookContentServiceOuterClass.ListWorkbooksRequest.class,
      responseType = WorkbookContentServiceOuterClass.ListWorkbooksResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListWorkbooksRequest,
      WorkbookContentServiceOuterClass.ListWorkbooksResponse> getListWorkbooksMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListWorkbooksRequest, WorkbookContentServiceOuterClass.ListWorkbooksResponse> getListWorkbooksMethod;
    // Unlocked read. Null means no thread has built this descriptor yet.
    if ((getListWorkbooksMethod = WorkbookContentServiceGrpc.getListWorkbooksMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getListWorkbooksMethod = WorkbookContentServiceGrpc.getListWorkbooksMethod) == null) {
          // Builds and publishes the UNARY ListWorkbooks descriptor in one chained assignment.
          WorkbookContentServiceGrpc.getListWorkbooksMethod = getListWorkbooksMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.ListWorkbooksRequest, WorkbookContentServiceOuterClass.ListWorkbooksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListWorkbooks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.ListWorkbooksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.ListWorkbooksResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("ListWorkbooks"))
              .build();
        }
      }
    }
    // Returns the ListWorkbooks descriptor, never null here.
    return getListWorkbooksMethod;
  }

  /**
   * Cache for the SetWorkbookDescription descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest,
      WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse> getSetWorkbookDescriptionMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "SetWorkbookDescription",
      requestType = WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest.class,
      responseType = WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest,
      WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse> getSetWorkbookDescriptionMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest, WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse> getSetWorkbookDescriptionMethod;
    // Fast path: returns without locking once the descriptor is cached.
    if ((getSetWorkbookDescriptionMethod = WorkbookContentServiceGrpc.getSetWorkbookDescriptionMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getSetWorkbookDescriptionMethod = WorkbookContentServiceGrpc.getSetWorkbookDescriptionMethod) == null) {
          // Builds the UNARY SetWorkbookDescription descriptor with marshallers for its own
          // request and response types.
          WorkbookContentServiceGrpc.getSetWorkbookDescriptionMethod = getSetWorkbookDescriptionMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest, WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "SetWorkbookDescription"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("SetWorkbookDescription"))
              .build();
        }
      }
    }
    // Returns the SetWorkbookDescription descriptor.
    return getSetWorkbookDescriptionMethod;
  }

  /**
   * Cache for the ListViews descriptor.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListViewsRequest,
      WorkbookContentServiceOuterClass.ListViewsResponse> getListViewsMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ListViews",
      requestType = WorkbookContentServiceOuterClass.ListViewsRequest.class,
      responseType = WorkbookContentServiceOuterClass.ListViewsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListViewsRequest,
      WorkbookContentServiceOuterClass.ListViewsResponse> getListViewsMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.ListViewsRequest, WorkbookContentServiceOuterClass.ListViewsResponse> getListViewsMethod;
    // Unlocked check of the ListViews cache.
    if ((getListViewsMethod = WorkbookContentServiceGrpc.getListViewsMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getListViewsMethod = WorkbookContentServiceGrpc.getListViewsMethod) == null) {
          // Builds the UNARY ListViews descriptor, with the path SERVICE_NAME + "/ListViews".
          WorkbookContentServiceGrpc.getListViewsMethod = getListViewsMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.ListViewsRequest, WorkbookContentServiceOuterClass.ListViewsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ListViews"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.ListViewsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.ListViewsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("ListViews"))
              .build();
        }
      }
    }
    // Returns the ListViews descriptor.
    return getListViewsMethod;
  }

  /**
   * Cache for the GetTotalWorkbookCount descriptor. Its message types carry no "Get" prefix, while
   * the RPC name does; the path and the schema lookup use the RPC name.
   */
  private static volatile io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.TotalWorkbookCountRequest,
      WorkbookContentServiceOuterClass.TotalWorkbookCountResponse> getGetTotalWorkbookCountMethod;

  /**
   * The path ends in "GetTotalWorkbookCount", the RPC name, not the request type's name. Only the
   * RPC name is used for routing.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetTotalWorkbookCount",
      requestType = WorkbookContentServiceOuterClass.TotalWorkbookCountRequest.class,
      responseType = WorkbookContentServiceOuterClass.TotalWorkbookCountResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.TotalWorkbookCountRequest,
      WorkbookContentServiceOuterClass.TotalWorkbookCountResponse> getGetTotalWorkbookCountMethod() {
    io.grpc.MethodDescriptor<WorkbookContentServiceOuterClass.TotalWorkbookCountRequest, WorkbookContentServiceOuterClass.TotalWorkbookCountResponse> getGetTotalWorkbookCountMethod;
    // Unlocked read of the GetTotalWorkbookCount cache.
    if ((getGetTotalWorkbookCountMethod = WorkbookContentServiceGrpc.getGetTotalWorkbookCountMethod) == null) {
      synchronized (WorkbookContentServiceGrpc.class) {
        if ((getGetTotalWorkbookCountMethod = WorkbookContentServiceGrpc.getGetTotalWorkbookCountMethod) == null) {
          // Builds the UNARY descriptor, pairing TotalWorkbookCountRequest with
          // TotalWorkbookCountResponse.
          WorkbookContentServiceGrpc.getGetTotalWorkbookCountMethod = getGetTotalWorkbookCountMethod =
              io.grpc.MethodDescriptor.<WorkbookContentServiceOuterClass.TotalWorkbookCountRequest, WorkbookContentServiceOuterClass.TotalWorkbookCountResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetTotalWorkbookCount"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.TotalWorkbookCountRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  WorkbookContentServiceOuterClass.TotalWorkbookCountResponse.getDefaultInstance()))
              .setSchemaDescriptor(new WorkbookContentServiceMethodDescriptorSupplier("GetTotalWorkbookCount"))
              .build();
        }
      }
    }
    // Returns the GetTotalWorkbookCount descriptor. It is the last of the eight descriptors that
    // getServiceDescriptor collects.
    return getGetTotalWorkbookCountMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static WorkbookContentServiceStub newStub(io.grpc.Channel channel) {
    // Anonymous factory that lets the library construct the stub through its private constructor.
    // AbstractStub.newStub calls it with the given channel and default call options.
    io.grpc.stub.AbstractStub.StubFactory<WorkbookContentServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<WorkbookContentServiceStub>() {
        @java.lang.Override
        public WorkbookContentServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new WorkbookContentServiceStub(channel, callOptions);
        }
      };
    // The returned stub carries default CallOptions. Deadlines or other options are added later
    // through the stub's with... methods, which make copies via build.
    return WorkbookContentServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static WorkbookContentServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Same factory pattern for the blocking stub, whose constructor is also private.
    io.grpc.stub.AbstractStub.StubFactory<WorkbookContentServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<WorkbookContentServiceBlockingStub>() {
        @java.lang.Override
        public WorkbookContentServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new WorkbookContentServiceBlockingStub(channel, callOptions);
        }
      };
    // Returns a blocking stub bound to the channel with default call options.
    return WorkbookContentServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static WorkbookContentServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the future stub. The future stub offers only the seven unary calls, since a
    // future holds a single result.
    io.grpc.stub.AbstractStub.StubFactory<WorkbookContentServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<WorkbookContentServiceFutureStub>() {
        @java.lang.Override
        public WorkbookContentServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new WorkbookContentServiceFutureStub(channel, callOptions);
        }
      };
    // Returns a future stub bound to the channel with default call options.
    return WorkbookContentServiceFutureStub.newStub(factory, channel);
  }

  /**
   * <pre>
   * Managing Tableau workbooks.
   * </pre>
   */
  public static abstract class WorkbookContentServiceImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Gets a workbook.
     * </pre>
     */
    public void getWorkbook(WorkbookContentServiceOuterClass.GetWorkbookRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.Workbook> responseObserver) {
      // Default body: answers the call with an UNIMPLEMENTED status through responseObserver. A
      // server subclass overrides this method to serve the call, and every call it leaves alone
      // keeps this reply.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetWorkbookMethod(), responseObserver);
    }

    /**
     * <pre>
     * Gets a workbook document.
     * </pre>
     */
    public void getWorkbookDocument(WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse> responseObserver) {
      // Default reply is UNIMPLEMENTED until a subclass overrides getWorkbookDocument.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetWorkbookDocumentMethod(), responseObserver);
    }

    /**
     * <pre>
     * Streams a workbook document.
     * </pre>
     */
    public void getWorkbookDocumentStream(WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse> responseObserver) {
      // The unimplemented helper only closes the observer with an error status, so it also serves
      // this server-streaming call: the client sees no messages, only the UNIMPLEMENTED status.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetWorkbookDocumentStreamMethod(), responseObserver);
    }

    /**
     * <pre>
     * Lists workbook events.
     * </pre>
     */
    public void listWorkbookEvents(WorkbookContentServiceOuterClass.ListWorkbookEventsRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListWorkbookEventsResponse> responseObserver) {
      // Default UNIMPLEMENTED reply for listWorkbookEvents.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListWorkbookEventsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Lists workbooks.
     * </pre>
     */
    public void listWorkbooks(WorkbookContentServiceOuterClass.ListWorkbooksRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListWorkbooksResponse> responseObserver) {
      // Default UNIMPLEMENTED reply for listWorkbooks.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListWorkbooksMethod(), responseObserver);
    }

    /**
     * <pre>
     * Sets a description for a workbook.
     * </pre>
     */
    public void setWorkbookDescription(WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse> responseObserver) {
      // Default UNIMPLEMENTED reply for setWorkbookDescription.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSetWorkbookDescriptionMethod(), responseObserver);
    }

    /**
     * <pre>
     * List the views for a workbook.
     * </pre>
     */
    public void listViews(WorkbookContentServiceOuterClass.ListViewsRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListViewsResponse> responseObserver) {
      // Default UNIMPLEMENTED reply for listViews.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getListViewsMethod(), responseObserver);
    }

    /**
     * <pre>
     * Get total number of workbooks.
     * </pre>
     */
    public void getTotalWorkbookCount(WorkbookContentServiceOuterClass.TotalWorkbookCountRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.TotalWorkbookCountResponse> responseObserver) {
      // Default UNIMPLEMENTED reply for getTotalWorkbookCount.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetTotalWorkbookCountMethod(), responseObserver);
    }

    /**
     * Final, so subclasses override the per-call methods and cannot change the binding. Each
     * addMethod pairs a descriptor with a MethodHandlers holding the matching METHODID constant. A
     * mismatched id would send requests to the wrong method, and the casts in invoke would fail at
     * run time.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Uses the shared service descriptor, so the binding names the same service and method set
      // that getServiceDescriptor publishes. Streaming GetWorkbookDocumentStream is wrapped with
      // asyncServerStreamingCall, and the other seven calls with asyncUnaryCall.
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            getGetWorkbookMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.GetWorkbookRequest,
                WorkbookContentServiceOuterClass.Workbook>(
                  this, METHODID_GET_WORKBOOK)))
          .addMethod(
            getGetWorkbookDocumentMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest,
                WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse>(
                  this, METHODID_GET_WORKBOOK_DOCUMENT)))
          .addMethod(
            getGetWorkbookDocumentStreamMethod(),
            io.grpc.stub.ServerCalls.asyncServerStreamingCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest,
                WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse>(
                  this, METHODID_GET_WORKBOOK_DOCUMENT_STREAM)))
          .addMethod(
            getListWorkbookEventsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.ListWorkbookEventsRequest,
                WorkbookContentServiceOuterClass.ListWorkbookEventsResponse>(
                  this, METHODID_LIST_WORKBOOK_EVENTS)))
          .addMethod(
            getListWorkbooksMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.ListWorkbooksRequest,
                WorkbookContentServiceOuterClass.ListWorkbooksResponse>(
                  this, METHODID_LIST_WORKBOOKS)))
          .addMethod(
            getSetWorkbookDescriptionMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest,
                WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse>(
                  this, METHODID_SET_WORKBOOK_DESCRIPTION)))
          .addMethod(
            getListViewsMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.ListViewsRequest,
                WorkbookContentServiceOuterClass.ListViewsResponse>(
                  this, METHODID_LIST_VIEWS)))
          .addMethod(
            getGetTotalWorkbookCountMethod(),
            io.grpc.stub.ServerCalls.asyncUnaryCall(
              new MethodHandlers<
                WorkbookContentServiceOuterClass.TotalWorkbookCountRequest,
                WorkbookContentServiceOuterClass.TotalWorkbookCountResponse>(
                  this, METHODID_GET_TOTAL_WORKBOOK_COUNT)))
          .build();
    }
  }

  /**
   * <pre>
   * Managing Tableau workbooks.
   * </pre>
   */
  public static final class WorkbookContentServiceStub extends io.grpc.stub.AbstractAsyncStub<WorkbookContentServiceStub> {
    /**
     * Private. Instances come only from newStub's factory or from build when call options change.
     */
    private WorkbookContentServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by the library when a with... method (for example a deadline) needs a copy of this
     * stub with new options. The original stub keeps its own options.
     */
    @java.lang.Override
    protected WorkbookContentServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new WorkbookContentServiceStub(channel, callOptions);
    }

    /**
     * <pre>
     * Gets a workbook.
     * </pre>
     */
    public void getWorkbook(WorkbookContentServiceOuterClass.GetWorkbookRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.Workbook> responseObserver) {
      // Starts a new call on the channel with this stub's current options and returns at once. The
      // result arrives on responseObserver as one onNext followed by onCompleted, or as onError on
      // failure.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetWorkbookMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Gets a workbook document.
     * </pre>
     */
    public void getWorkbookDocument(WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse> responseObserver) {
      // Non-blocking unary call. Each invocation creates a fresh ClientCall from the cached
      // descriptor.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetWorkbookDocumentMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Streams a workbook document.
     * </pre>
     */
    public void getWorkbookDocumentStream(WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse> responseObserver) {
      // Server-streaming call: responseObserver may receive any number of onNext messages,
      // including none, before onCompleted or onError.
      io.grpc.stub.ClientCalls.asyncServerStreamingCall(
          getChannel().newCall(getGetWorkbookDocumentStreamMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Lists workbook events.
     * </pre>
     */
    public void listWorkbookEvents(WorkbookContentServiceOuterClass.ListWorkbookEventsRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListWorkbookEventsResponse> responseObserver) {
      // Non-blocking unary call for ListWorkbookEvents with this stub's options.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListWorkbookEventsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Lists workbooks.
     * </pre>
     */
    public void listWorkbooks(WorkbookContentServiceOuterClass.ListWorkbooksRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListWorkbooksResponse> responseObserver) {
      // Non-blocking unary call for ListWorkbooks.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListWorkbooksMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Sets a description for a workbook.
     * </pre>
     */
    public void setWorkbookDescription(WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse> responseObserver) {
      // Non-blocking unary call for SetWorkbookDescription. Its reply arrives on the observer.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getSetWorkbookDescriptionMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * List the views for a workbook.
     * </pre>
     */
    public void listViews(WorkbookContentServiceOuterClass.ListViewsRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListViewsResponse> responseObserver) {
      // Non-blocking unary call for ListViews.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getListViewsMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Get total number of workbooks.
     * </pre>
     */
    public void getTotalWorkbookCount(WorkbookContentServiceOuterClass.TotalWorkbookCountRequest request,
        io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.TotalWorkbookCountResponse> responseObserver) {
      // Non-blocking unary call for GetTotalWorkbookCount.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetTotalWorkbookCountMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * <pre>
   * Managing Tableau workbooks.
   * </pre>
   */
  public static final class WorkbookContentServiceBlockingStub extends io.grpc.stub.AbstractBlockingStub<WorkbookContentServiceBlockingStub> {
    /**
     * Private. Instances come from newBlockingStub or build.
     */
    private WorkbookContentServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Makes a copy of this stub bound to the same channel with changed call options.
     */
    @java.lang.Override
    protected WorkbookContentServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The copy shares the channel; only the options differ.
      return new WorkbookContentServiceBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Gets a workbook.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.Workbook getWorkbook(WorkbookContentServiceOuterClass.GetWorkbookRequest request) {
      // Blocks the calling thread until the single response arrives. A non-OK status is thrown as
      // a StatusRuntimeException instead of being returned.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetWorkbookMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Gets a workbook document.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse getWorkbookDocument(WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest request) {
      // Blocking unary call; failures surface as StatusRuntimeException.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetWorkbookDocumentMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Streams a workbook document.
     * </pre>
     */
    public java.util.Iterator<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse> getWorkbookDocumentStream(
        WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest request) {
      // Returns an iterator over the streamed responses. hasNext and next block while waiting for
      // the next message, and an error status from the server is thrown from the iterator. Callers
      // that stop early should cancel the call so it does not stay open.
      return io.grpc.stub.ClientCalls.blockingServerStreamingCall(
          getChannel(), getGetWorkbookDocumentStreamMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Lists workbook events.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.ListWorkbookEventsResponse listWorkbookEvents(WorkbookContentServiceOuterClass.ListWorkbookEventsRequest request) {
      // Blocking unary call for ListWorkbookEvents.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListWorkbookEventsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Lists workbooks.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.ListWorkbooksResponse listWorkbooks(WorkbookContentServiceOuterClass.ListWorkbooksRequest request) {
      // Blocking unary call for ListWorkbooks.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListWorkbooksMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Sets a description for a workbook.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse setWorkbookDescription(WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest request) {
      // Blocking unary call for SetWorkbookDescription. It returns only after the server replies
      // or the call fails.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getSetWorkbookDescriptionMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * List the views for a workbook.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.ListViewsResponse listViews(WorkbookContentServiceOuterClass.ListViewsRequest request) {
      // Blocking unary call for ListViews.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getListViewsMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Get total number of workbooks.
     * </pre>
     */
    public WorkbookContentServiceOuterClass.TotalWorkbookCountResponse getTotalWorkbookCount(WorkbookContentServiceOuterClass.TotalWorkbookCountRequest request) {
      // Blocking unary call for GetTotalWorkbookCount.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetTotalWorkbookCountMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * Managing Tableau workbooks.
   * </pre>
   */
  public static final class WorkbookContentServiceFutureStub extends io.grpc.stub.AbstractFutureStub<WorkbookContentServiceFutureStub> {
    /**
     * Private. Instances come from newFutureStub or build.
     */
    private WorkbookContentServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Makes a copy with new call options for the future stub.
     */
    @java.lang.Override
    protected WorkbookContentServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new WorkbookContentServiceFutureStub(channel, callOptions);
    }

    /**
     * <pre>
     * Gets a workbook.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.Workbook> getWorkbook(
        WorkbookContentServiceOuterClass.GetWorkbookRequest request) {
      // Returns a ListenableFuture right away. It completes with the response, or fails with a
      // StatusRuntimeException carrying the call's status. Cancelling the future cancels the call.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetWorkbookMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Gets a workbook document.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse> getWorkbookDocument(
        WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest request) {
      // Future-based unary call for GetWorkbookDocument.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetWorkbookDocumentMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Lists workbook events.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.ListWorkbookEventsResponse> listWorkbookEvents(
        WorkbookContentServiceOuterClass.ListWorkbookEventsRequest request) {
      // Future-based unary call for ListWorkbookEvents.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListWorkbookEventsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Lists workbooks.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.ListWorkbooksResponse> listWorkbooks(
        WorkbookContentServiceOuterClass.ListWorkbooksRequest request) {
      // Future-based unary call for ListWorkbooks.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListWorkbooksMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Sets a description for a workbook.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse> setWorkbookDescription(
        WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest request) {
      // Future-based unary call for SetWorkbookDescription.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getSetWorkbookDescriptionMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * List the views for a workbook.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.ListViewsResponse> listViews(
        WorkbookContentServiceOuterClass.ListViewsRequest request) {
      // Future-based unary call for ListViews.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getListViewsMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Get total number of workbooks.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<WorkbookContentServiceOuterClass.TotalWorkbookCountResponse> getTotalWorkbookCount(
        WorkbookContentServiceOuterClass.TotalWorkbookCountRequest request) {
      // Future-based unary call for GetTotalWorkbookCount.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetTotalWorkbookCountMethod(), getCallOptions()), request);
    }
  }

  /**
   * Dispatch ids, 0 through 7, one per RPC. Each must be unique and must match both its addMethod
   * pairing in bindService and its case in MethodHandlers.invoke.
   */
  private static final int METHODID_GET_WORKBOOK = 0;
  private static final int METHODID_GET_WORKBOOK_DOCUMENT = 1;
  /**
   * Id of the only server-streaming call. It is dispatched by the same two-argument invoke as the
   * unary calls.
   */
  private static final int METHODID_GET_WORKBOOK_DOCUMENT_STREAM = 2;
  private static final int METHODID_LIST_WORKBOOK_EVENTS = 3;
  private static final int METHODID_LIST_WORKBOOKS = 4;
  private static final int METHODID_SET_WORKBOOK_DESCRIPTION = 5;
  private static final int METHODID_LIST_VIEWS = 6;
  /**
   * Highest id. A new RPC needs a new unused id, a bindService entry and a switch case.
   */
  private static final int METHODID_GET_TOTAL_WORKBOOK_COUNT = 7;

  /**
   * One handler type for every call: it implements all four ServerCalls method interfaces, so the
   * same class can be passed to any adapter. The id chosen at construction decides which service
   * method runs.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The service instance that bindService was called on; handlers call into it.
     */
    private final WorkbookContentServiceImplBase serviceImpl;
    /**
     * One of the METHODID constants, fixed for the handler's lifetime.
     */
    private final int methodId;

    MethodHandlers(WorkbookContentServiceImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Serves both unary and server-streaming calls, which share this signature. The unchecked
     * casts hold only because bindService builds each handler with the id whose descriptor carries
     * exactly these request and response types.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // Switches on the id stored at construction. Each case casts the request and observer to
      // that call's types and delegates to the service method.
      switch (methodId) {
        case METHODID_GET_WORKBOOK:
          serviceImpl.getWorkbook((WorkbookContentServiceOuterClass.GetWorkbookRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.Workbook>) responseObserver);
          break;
        case METHODID_GET_WORKBOOK_DOCUMENT:
          serviceImpl.getWorkbookDocument((WorkbookContentServiceOuterClass.GetWorkbookDocumentRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.GetWorkbookDocumentResponse>) responseObserver);
          break;
        // Server-streaming dispatch: the observer is passed on so the service method can send any
        // number of messages before completing.
        case METHODID_GET_WORKBOOK_DOCUMENT_STREAM:
          serviceImpl.getWorkbookDocumentStream((WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.GetWorkbookDocumentStreamResponse>) responseObserver);
          break;
        case METHODID_LIST_WORKBOOK_EVENTS:
          serviceImpl.listWorkbookEvents((WorkbookContentServiceOuterClass.ListWorkbookEventsRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListWorkbookEventsResponse>) responseObserver);
          break;
        case METHODID_LIST_WORKBOOKS:
          serviceImpl.listWorkbooks((WorkbookContentServiceOuterClass.ListWorkbooksRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListWorkbooksResponse>) responseObserver);
          break;
        case METHODID_SET_WORKBOOK_DESCRIPTION:
          serviceImpl.setWorkbookDescription((WorkbookContentServiceOuterClass.SetWorkbookDescriptionRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.SetWorkbookDescriptionResponse>) responseObserver);
          break;
        case METHODID_LIST_VIEWS:
          serviceImpl.listViews((WorkbookContentServiceOuterClass.ListViewsRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.ListViewsResponse>) responseObserver);
          break;
        case METHODID_GET_TOTAL_WORKBOOK_COUNT:
          serviceImpl.getTotalWorkbookCount((WorkbookContentServiceOuterClass.TotalWorkbookCountRequest) request,
              (io.grpc.stub.StreamObserver<WorkbookContentServiceOuterClass.TotalWorkbookCountResponse>) responseObserver);
          break;
        // Reached only by an id with no case, which bindService never creates; the AssertionError
        // makes such a mismatch fail loudly.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for client-streaming and bidirectional calls. None of the eight RPCs is of
     * either kind, so no handler is bound through this path.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The switch has only a default case, so any call here throws AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Shared base for the schema suppliers. It resolves the protobuf file descriptor and then the
   * service inside it, for tools that inspect the schema of a running service.
   */
  private static abstract class WorkbookContentServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    WorkbookContentServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Returns the file-level descriptor built by the outer class of the message types.
      return WorkbookContentServiceOuterClass.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // Finds the service by its simple name. Protobuf returns null if no service of that name
      // exists in the file, so this string must match the schema.
      return getFileDescriptor().findServiceByName("WorkbookContentService");
    }
  }

  /**
   * Supplier attached to the whole service descriptor. It adds nothing to the base behaviour.
   */
  private static final class WorkbookContentServiceFileDescriptorSupplier
      extends WorkbookContentServiceBaseDescriptorSupplier {
    WorkbookContentServiceFileDescriptorSupplier() {}
  }

  /**
   * Supplier attached to each method descriptor, which adds the lookup of a single method by name.
   */
  private static final class WorkbookContentServiceMethodDescriptorSupplier
      extends WorkbookContentServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * The RPC's simple name, for example "ListViews", passed by the matching descriptor getter.
     */
    private final String methodName;

    WorkbookContentServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the method up inside the service descriptor. Protobuf returns null if the name is
      // absent, so each name passed in must match a method in the schema.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Lazily built descriptor of the whole service, published through a volatile write like the
   * method descriptors.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Returns the one ServiceDescriptor used by bindService and by any other caller, building it on
   * first use.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Single volatile read for the fast path.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Takes the same class lock that the method getters use. Java monitors are reentrant, so the
      // getters called inside this block can take it again without deadlock.
      synchronized (WorkbookContentServiceGrpc.class) {
        // Re-reads under the lock in case another thread finished building while this one waited.
        result = serviceDescriptor;
        if (result == null) {
          // Builds the service descriptor from SERVICE_NAME, the file-level schema supplier and
          // all eight method descriptors, each fetched through its getter so the same cached
          // objects are shared.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new WorkbookContentServiceFileDescriptorSupplier())
              .addMethod(getGetWorkbookMethod())
              .addMethod(getGetWorkbookDocumentMethod())
              .addMethod(getGetWorkbookDocumentStreamMethod())
              .addMethod(getListWorkbookEventsMethod())
              .addMethod(getListWorkbooksMethod())
              .addMethod(getSetWorkbookDescriptionMethod())
              .addMethod(getListViewsMethod())
              .addMethod(getGetTotalWorkbookCountMethod())
              .build();
        }
      }
    }
    // Returns the cached or newly built service descriptor, never null.
    return result;
  }
}
