/*
 * Declares the content-migration authorization calls as a remotable interface for the
 * "monolith_grpc" service, backed by ContentMigrationAuthorizationServiceGrpc. A
 * ProxyClientFactory turns it into a client. Each Java parameter is tagged with a snake_case name
 * through GrpcRemotableParam.
 */
package com.elverel.tabadmin.webapp.grpc;

import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableParam;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceGrpc;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass;

@GrpcRemotableService(
        serviceName = "monolith_grpc",
        grpcServiceClass = ContentMigrationAuthorizationServiceGrpc.class)
public interface IContentMigrationAuthorizationGrpcService {

    /**
     * Returns the generated response message unchanged. The expiration period is given as a whole
     * number of days in an int.
     */
    @GrpcRemotableMethod
    ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse
    authorizeCredentialMigration(@GrpcRemotableParam("source_site_url_namespace") String sourceSiteUrlNamespace,
                                 @GrpcRemotableParam("destination_site_url_namespace") String destinationSiteUrlNamespace,
                                 @GrpcRemotableParam("destination_server_url") String destinationServerUrl,
                                 @GrpcRemotableParam("authorized_migration_runner") String authorizedMigrationRunner,
                                 @GrpcRemotableParam("destination_public_encryption_key") String destinationPublicEncryptionKey,
                                 @GrpcRemotableParam("authorization_expiration_time_in_days") int authorizationExpirationTimeInDays);

    /**
     * Takes only the source site namespace, unlike authorization, which also names the destination
     * and runner.
     */
    @GrpcRemotableMethod
    ContentMigrationAuthorizationServiceOuterClass.CancelCredentialMigrationsResponse
    cancelCredentialMigrations(@GrpcRemotableParam("source_site_url_namespace") String sourceSiteUrlNamespace);

}
