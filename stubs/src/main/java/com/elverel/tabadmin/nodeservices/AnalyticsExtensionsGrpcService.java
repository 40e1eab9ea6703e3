// Stand-in for the analytics-extensions gRPC service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;
import com.vallalor.analyticsextensions.v1.AnalyticsExtensionsServiceGrpc;
import com.vallalor.analyticsextensions.v1.ConnectionItem;
import com.vallalor.analyticsextensions.v1.ConnectionList;
import com.vallalor.analyticsextensions.v1.ConnectionMapping;
import com.vallalor.analyticsextensions.v1.Empty;
import com.vallalor.analyticsextensions.v1.ServerSettings;
import com.vallalor.analyticsextensions.v1.SiteSettings;
import com.vallalor.grpc.context.v1.ProtobufActor;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The analytics-extensions gRPC service on this node, with the internal calls the upgrade makes:
 * server settings, the settings of each site, connections (given a new luid when added) and the
 * connection of each workbook, kept while it runs. A site's call names its site by the
 * {@link ProtobufActor} in its headers.
 */
public class AnalyticsExtensionsGrpcService extends AnalyticsExtensionsServiceGrpc.AnalyticsExtensionsServiceImplBase
        implements NodeService {
    private static final Metadata.Key<ProtobufActor> ACTOR = ProtoUtils.keyForProto(ProtobufActor.getDefaultInstance());
    private static final Context.Key<ProtobufActor> s_actor = Context.key("actor");

    private final Map<String, ConnectionItem> m_connections = new ConcurrentHashMap<>();
    private final Map<String, String> m_workbookConnections = new ConcurrentHashMap<>();
    private volatile ServerSettings m_serverSettings = ServerSettings.getDefaultInstance();
    private final Map<Integer, SiteSettings> m_siteSettings = new ConcurrentHashMap<>();
    private Server m_server;

    @Override
    public String getName() {
        return "analyticsextensions";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_server = MonolithGrpcService.serve(context.getAddress(), () -> ServerInterceptors.intercept(this, new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                    ServerCallHandler<Q, R> next) {
                return Contexts.interceptCall(Context.current().withValue(s_actor, headers.get(ACTOR)), call, headers,
                        next);
            }
        }));
        return Map.of("primary", m_server.getPort());
    }

    @Override
    public void close() {
        if (m_server != null) {
            m_server.shutdownNow();
        }
    }

    @Override
    public void updateServerSettingsInternal(ServerSettings request, StreamObserver<ServerSettings> observer) {
        m_serverSettings = request;
        MonolithGrpcService.reply(observer, m_serverSettings);
    }

    @Override
    public void updateSiteSettingsInternal(SiteSettings request, StreamObserver<SiteSettings> observer) {
        ProtobufActor actor = s_actor.get();
        if (actor == null) {
            observer.onError(Status.INVALID_ARGUMENT.withDescription("no site acts in this call").asException());
            return;
        }
        m_siteSettings.put(actor.getSiteId(), request);
        MonolithGrpcService.reply(observer, request);
    }

    @Override
    public void addConnectionInternal(ConnectionItem request, StreamObserver<ConnectionItem> observer) {
        ConnectionItem connection = request.toBuilder().setConnectionLuid(UUID.randomUUID().toString()).build();
        m_connections.put(connection.getConnectionLuid(), connection);
        MonolithGrpcService.reply(observer, connection);
    }

    @Override
    public void getConnectionsInternal(Empty request, StreamObserver<ConnectionList> observer) {
        MonolithGrpcService.reply(observer,
                ConnectionList.newBuilder().addAllConnectionList(m_connections.values()).build());
    }

    @Override
    public void updateWorkbookWithConnectionInternal(ConnectionMapping request,
            StreamObserver<ConnectionMapping> observer) {
        if (!m_connections.containsKey(request.getConnectionLuid())) {
            observer.onError(Status.NOT_FOUND.withDescription("no connection " + request.getConnectionLuid())
                    .asException());
            return;
        }
        m_workbookConnections.put(request.getWorkbookLuid(), request.getConnectionLuid());
        MonolithGrpcService.reply(observer, request);
    }
}
