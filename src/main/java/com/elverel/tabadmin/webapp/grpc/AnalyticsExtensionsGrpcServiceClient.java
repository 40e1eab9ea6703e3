/*
 * Wraps the analytics extensions gRPC service. Each call builds a new proxy client from the
 * factory. Site-scoped calls run inside an ActorV1Context whose ProtobufActor has only the site id
 * set, so the request runs for that site. The server-wide settings call has no actor context.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.context.v1.ProtobufActor;
import com.elverel.tabadmin.webapp.grpc.data.AnalyticsExtensionsConnection;

public final class AnalyticsExtensionsGrpcServiceClient {
    /**
     * Set once in the constructor and used only to create proxy clients.
     */
    private ProxyClientFactory m_clientFactory;

    public AnalyticsExtensionsGrpcServiceClient(ProxyClientFactory proxyClientFactory) {
        m_clientFactory = proxyClientFactory;
    }

    /**
     * Server-wide setting, so it has no site context and no checked exception.
     */
    public boolean updateServerSettings(boolean enabled) {
        IAnalyticsExtensionsGrpcService client =
                m_clientFactory.createClient(IAnalyticsExtensionsGrpcService.class);
        return client.updateServerSettings(enabled);
    }

    public boolean updateSiteSettings(boolean enabled, int siteId) throws Exception {
        IAnalyticsExtensionsGrpcService client =
                m_clientFactory.createClient(IAnalyticsExtensionsGrpcService.class);
        // Only the site id is set on the actor, and it scopes the call that follows.
        ProtobufActor protobufActor = ProtobufActor.newBuilder()
                .setSiteId(siteId)
                .build();
        // The lambda runs inside the actor context, and its boolean result is returned to the
        // caller.
        return ActorV1Context.with(protobufActor).call(() -> client.updateSiteSettings(enabled));
    }

    public AnalyticsExtensionsConnection addConnection(AnalyticsExtensionsConnection entity, int siteId) throws Exception {
        IAnalyticsExtensionsGrpcService client =
                m_clientFactory.createClient(IAnalyticsExtensionsGrpcService.class);
        ProtobufActor protobufActor = ProtobufActor.newBuilder()
                .setSiteId(siteId)
                .build();
        return ActorV1Context.with(protobufActor).call(() -> client.addConnection(entity));
    }

    /**
     * The result comes back as a String, with no conversion done here.
     */
    public String getFirstConnection(int siteId) throws Exception {
        IAnalyticsExtensionsGrpcService client =
                m_clientFactory.createClient(IAnalyticsExtensionsGrpcService.class);
        ProtobufActor protobufActor = ProtobufActor.newBuilder()
                .setSiteId(siteId)
                .build();
        return ActorV1Context.with(protobufActor).call(() -> client.getFirstConnection());
    }

    public void updateWorkbookWithConnection(int siteId, String workbookLuid, String connectionLuid) throws Exception {
        IAnalyticsExtensionsGrpcService client =
                m_clientFactory.createClient(IAnalyticsExtensionsGrpcService.class);
        ProtobufActor protobufActor = ProtobufActor.newBuilder()
                .setSiteId(siteId)
                .build();
        // The call's result is not used, so only an exception reports a failure.
        ActorV1Context.with(protobufActor).call(() -> client.updateWorkbookWithConnection(workbookLuid, connectionLuid));
    }
}
