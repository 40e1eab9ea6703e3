/*
 * Remotable interface for the site gRPC service under "monolith_grpc". It lists sites one page at
 * a time and returns the raw response message.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.domain.content.v1.SiteServiceGrpc;
import com.vallalor.domain.content.v1.SiteServiceOuterClass;
import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableParam;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;

@GrpcRemotableService(
        serviceName = "monolith_grpc",
        grpcServiceClass = SiteServiceGrpc.class)
public interface ISiteGrpcService {

    /**
     * Sets the request name explicitly to "listSites". The page size and the token from the
     * previous page drive paging.
     */
    @GrpcRemotableMethod(
            requestName = "listSites")
    SiteServiceOuterClass.ListSitesResponse listSites(@GrpcRemotableParam("page_size") int pageSize,
                                                      @GrpcRemotableParam("page_token") String pageToken);
}
