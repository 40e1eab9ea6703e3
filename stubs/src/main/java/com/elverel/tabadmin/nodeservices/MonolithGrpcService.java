// Stand-in for the application server's gRPC services (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceGrpc;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationRequest;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsRequest;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse;
import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;
import com.vallalor.core.configuration.GlobalSettingsServiceGrpc;
import com.vallalor.core.configuration.GlobalSettingsServiceOuterClass.GetBooleanRequest;
import com.vallalor.core.configuration.GlobalSettingsServiceOuterClass.GetBooleanResponse;
import com.vallalor.core.configuration.GlobalSettingsServiceOuterClass.SetBooleanRequest;
import com.vallalor.core.configuration.GlobalSettingsServiceOuterClass.SetBooleanResponse;
import com.vallalor.domain.content.v1.SiteServiceGrpc;
import com.vallalor.domain.content.v1.SiteServiceOuterClass.ListSitesRequest;
import com.vallalor.domain.content.v1.SiteServiceOuterClass.ListSitesResponse;
import com.vallalor.domain.content.v1.SiteServiceOuterClass.Site;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceGrpc;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceOuterClass.ListWorkbooksRequest;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceOuterClass.ListWorkbooksResponse;
import com.vallalor.workbookcontent.protobuf.WorkbookContentServiceOuterClass.Workbook;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application server's gRPC services on this node: global settings (kept while it runs), the
 * sites and workbooks of the repository ({@link SiteImportExportSites}) in pages, and the
 * authorizations of credential migrations from its sites.
 */
public class MonolithGrpcService implements NodeService {
    private static final Logger s_logger = LoggerFactory.getLogger(MonolithGrpcService.class);

    private final Map<String, Boolean> m_settings = new ConcurrentHashMap<>();
    /** Destination servers authorized to migrate credentials, by source site. */
    private final Map<String, Set<String>> m_migrations = new ConcurrentHashMap<>();
    private SiteImportExportSites m_sites;
    private Server m_server;

    @Override
    public String getName() {
        return "monolith_grpc";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_sites = new SiteImportExportSites(context.getDataDir());
        m_server = serve(context.getAddress(), new GlobalSettings(), new Sites(), new Workbooks(), new Migrations());
        return Map.of("primary", m_server.getPort());
    }

    @Override
    public void close() {
        if (m_server != null) {
            m_server.shutdownNow();
        }
    }

    /**
     * Serves gRPC services on a free port of the node's address.
     */
    static Server serve(String address, BindableService... services) throws Exception {
        NettyServerBuilder builder = NettyServerBuilder.forAddress(new InetSocketAddress(address, 0));
        for (BindableService service : services) {
            builder.addService(service);
        }
        return builder.build().start();
    }

    /**
     * Adds the items of a page of a list to a response.
     *
     * @param pageToken "" or "0" for the first page, else the token of the previous page's response
     * @return the token of the next page, "" for none
     */
    private static <T> String page(List<T> list, int pageSize, String pageToken, Consumer<T> add) {
        int from = pageToken.isEmpty() ? 0 : Math.min(Integer.parseInt(pageToken), list.size());
        int to = Math.min(list.size(), from + pageSize);
        list.subList(from, to).forEach(add);
        return to < list.size() ? String.valueOf(to) : "";
    }

    /**
     * Answers a unary call.
     */
    static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }

    private final class GlobalSettings extends GlobalSettingsServiceGrpc.GlobalSettingsServiceImplBase {
        @Override
        public void getBoolean(GetBooleanRequest request, StreamObserver<GetBooleanResponse> observer) {
            reply(observer, GetBooleanResponse.newBuilder()
                    .setValue(m_settings.getOrDefault(request.getName(), request.getDef())).build());
        }

        @Override
        public void setBoolean(SetBooleanRequest request, StreamObserver<SetBooleanResponse> observer) {
            s_logger.info("Global setting {} = {}", request.getName(), request.getValue());
            m_settings.put(request.getName(), request.getValue());
            reply(observer, SetBooleanResponse.getDefaultInstance());
        }
    }

    private final class Sites extends SiteServiceGrpc.SiteServiceImplBase {
        @Override
        public void listSites(ListSitesRequest request, StreamObserver<ListSitesResponse> observer) {
            ListSitesResponse.Builder response = ListSitesResponse.newBuilder();
            response.setNextPageToken(page(m_sites.list(), request.getPageSize(), request.getPageToken(),
                    site -> response.addSites(Site.newBuilder().setVizportalId(site.m_id))));
            reply(observer, response.build());
        }
    }

    private final class Workbooks extends WorkbookContentServiceGrpc.WorkbookContentServiceImplBase {
        @Override
        public void listWorkbooks(ListWorkbooksRequest request, StreamObserver<ListWorkbooksResponse> observer) {
            Optional<SiteImportExportSites.Site> site = m_sites.list().stream()
                    .filter(s -> s.m_id == request.getSiteId()).findFirst();
            if (!site.isPresent()) {
                observer.onError(Status.NOT_FOUND.withDescription("no site " + request.getSiteId()).asException());
                return;
            }
            ListWorkbooksResponse.Builder response = ListWorkbooksResponse.newBuilder();
            response.setNextPageToken(page(site.get().m_workbooks, request.getPageSize(), request.getPageToken(),
                    luid -> response.addWorkbooks(Workbook.newBuilder().setLuid(luid))));
            reply(observer, response.build());
        }
    }

    private final class Migrations
            extends ContentMigrationAuthorizationServiceGrpc.ContentMigrationAuthorizationServiceImplBase {
        @Override
        public void authorizeCredentialMigration(AuthorizeCredentialMigrationRequest request,
                StreamObserver<AuthorizeCredentialMigrationResponse> observer) {
            String site = request.getSourceSiteUrlNamespace();
            boolean known = m_sites.find(site).isPresent();
            if (known) {
                m_migrations.computeIfAbsent(site, s -> ConcurrentHashMap.newKeySet())
                        .add(request.getDestinationServerUrl());
            }
            reply(observer, AuthorizeCredentialMigrationResponse.newBuilder()
                    .setAuthorizationSuccessful(known)
                    .setErrorCode(known ? 0 : Status.Code.NOT_FOUND.value())
                    .setFriendlyErrorMessage(known ? "" : "No site with URL namespace '" + site + "'").build());
        }

        @Override
        public void cancelCredentialMigrations(CancelCredentialMigrationsRequest request,
                StreamObserver<CancelCredentialMigrationsResponse> observer) {
            String site = request.getSourceSiteUrlNamespace();
            Set<String> cancelled = m_migrations.remove(site);
            s_logger.info("Cancelled credential migrations of site '{}' to {}", site, cancelled);
            reply(observer, CancelCredentialMigrationsResponse.newBuilder()
                    .setCancellationSuccessful(cancelled != null)
                    .setErrorCode(cancelled != null ? 0 : Status.Code.NOT_FOUND.value())
                    .setFriendlyErrorMessage(cancelled != null ? ""
                            : "No credential migration of site '" + site + "' is authorized")
                    .build());
        }
    }
}
