/*
 * Static factory that obtains an IGlobalSettingsGrpcService proxy from the given client factory.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.grpc.clientbuilder.ProxyClientFactory;

public final class GlobalSettingsGrpcServiceClient {
    public static IGlobalSettingsGrpcService create(ProxyClientFactory proxyClientFactory) {
        return proxyClientFactory.createClient(IGlobalSettingsGrpcService.class);
    }
}
