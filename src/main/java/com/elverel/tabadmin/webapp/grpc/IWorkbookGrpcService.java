package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableParam;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceGrpc;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceOuterClass;

/**
 * Calls made through this interface are routed by the client builder to the gRPC service named
 * here, using the workbook content service stubs.
 */
@GrpcRemotableService(serviceName = "monolith_grpc", grpcServiceClass = WorkbookContentServiceGrpc.class)
public interface IWorkbookGrpcService {
  /**
   * The request name and each parameter name must match the protobuf request fields, since the
   * client builder maps them by these strings.
   */
  @GrpcRemotableMethod(requestName = "listWorkbooks")
  /*
   * @param page_size: Maximum number of workbooks per page.
   * @param page_token: "0" for first page else the token from the previous response
   * @param site_id: The unique site identifier 
   */
  WorkbookContentServiceOuterClass.ListWorkbooksResponse listWorkbooks(
      @GrpcRemotableParam("page_size") final int page_size,
      @GrpcRemotableParam("page_token") final String page_token,
      @GrpcRemotableParam("site_id") final int site_id);
}
