/*
 * Static factory that obtains an IContentMigrationAuthorizationGrpcService proxy from the given
 * client factory.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.grpc.clientbuilder.ProxyClientFactory;

public final class ContentMigrationAuthorizationGrpcServiceClient {
    public static IContentMigrationAuthorizationGrpcService create(ProxyClientFactory proxyClientFactory) {
        return proxyClientFactory.createClient(IContentMigrationAuthorizationGrpcService.class);
    }
}
