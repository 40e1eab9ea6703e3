/*
 * Exposes two POST endpoints that forward credential migration requests to a gRPC authorization
 * service: one authorizes a migration, the other cancels migrations for a source site. Each
 * endpoint checks the embedded credential migration feature flag on every call. When the flag is
 * off, it returns a failure result in the body without calling gRPC. Otherwise it passes the
 * request's view model fields to the gRPC client and copies the reply's four result fields into a
 * new view model wrapped in a TsmResponse.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.vallalor.core.config.IAppConfig;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.elverel.core.FeatureFlags;
import com.elverel.domain.content.migrations.grpc.ContentMigrationAuthorizationServiceOuterClass;
import com.elverel.tabadmin.webapp.grpc.ContentMigrationAuthorizationGrpcServiceClient;
import com.elverel.tabadmin.webapp.grpc.IContentMigrationAuthorizationGrpcService;
import com.elverel.tabadmin.webapp.viewmodels.AuthorizeCredentialMigrationType;
import com.elverel.tabadmin.webapp.viewmodels.CancelCredentialMigrationsType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(
  value = ContentMigrationController.BASE_HREF,
  produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE }
)
public class ContentMigrationController {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContentMigrationController.class);
  private static final String FEATURE_FLAG = "features.EmbeddedCredentialMigration";
  private static final String ERROR_FEATURE_NOT_ENABLED =
    "The Embedded Credential Migration feature is not enabled";

  public static final String BASE_HREF = ControllerResources.BASE_HREF + "/content-migration";

  // Built once in the constructor from the proxy client factory and shared by both endpoints.
  private final IContentMigrationAuthorizationGrpcService m_contentMigrationGrpcClient;
  private final IAppConfig m_app;

  /**
   * Constructor for the ContentMigrationController
   *
   * @param proxyClientFactory the ProxyClientFactory to use to initialize gRPC client
   * @param app the application configuration used to check feature flags
   */
  @Autowired
  public ContentMigrationController(
    ProxyClientFactory proxyClientFactory,
    IAppConfig app
  ) {
    m_contentMigrationGrpcClient =
      ContentMigrationAuthorizationGrpcServiceClient.create(proxyClientFactory);
    m_app = app;
  }

  @RequestMapping(value = "/authorizeCredentialMigration", method = RequestMethod.POST)
  public TsmResponse authorizeCredentialMigration(
      @RequestBody(required = true) TsmRequest tsmRequest) {

    ContentMigrationAuthorizationServiceOuterClass.AuthorizeCredentialMigrationResponse grpcResponse;
    AuthorizeCredentialMigrationType response;
    TsmResponse tsmResponse;

    // A disabled feature is reported in the body with a success flag of false rather than as a
    // thrown error, so callers get the same response shape as for a real failure.
    if (!FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG)) {
      LOGGER.warn("Received request to enable credential migration, but feature is disabled");

      response = new AuthorizeCredentialMigrationType();
      response.setAuthorizationSuccessful(false);
      // Uses the same code and message as the cancel path; the exception text is empty because
      // nothing was thrown.
      response.setErrorCode(404008);
      response.setException("");
      response.setFriendlyErrorMessage(ERROR_FEATURE_NOT_ENABLED);

      tsmResponse = new TsmResponse();
      tsmResponse.setAuthorizeCredentialMigrationType(response);
      return tsmResponse;
    }

    // Only the authorize section of the request body is read.
    AuthorizeCredentialMigrationType request = tsmRequest.getAuthorizeCredentialMigrationType();

    try {
      // Passes six request fields by position: source namespace, destination namespace,
      // destination server URL, migration runner, destination public key and expiry in days.
      grpcResponse = m_contentMigrationGrpcClient
        .authorizeCredentialMigration(
          request.getSourceSiteUrlNamespace(),
          request.getDestinationSiteUrlNamespace(),
          request.getDestinationServerUrl(),
          request.getAuthorizedMigrationRunner(),
          request.getDestinationPublicEncryptionKey(),
          request.getAuthorizationExpirationTimeInDays()
        );
    } catch (Exception ex) {
      LOGGER.error(
        "Failed gRPC call to authorize credential migration",
        ex);
      // Rethrown unchanged after logging, so Spring's exception handling still decides the reply.
      // No throws clause is needed because the call inside can raise only unchecked exceptions.
      throw ex;
    }

    response = new AuthorizeCredentialMigrationType();
    // The reply is copied field by field rather than returned directly.
    response.setAuthorizationSuccessful(grpcResponse.getAuthorizationSuccessful());
    response.setErrorCode(grpcResponse.getErrorCode());
    response.setException(grpcResponse.getException());
    response.setFriendlyErrorMessage(grpcResponse.getFriendlyErrorMessage());

    tsmResponse = new TsmResponse();
    tsmResponse.setAuthorizeCredentialMigrationType(response);
    return tsmResponse;
  }

  @RequestMapping(value = "/cancelCredentialMigrations", method = RequestMethod.POST)
  public TsmResponse cancelCredentialMigration(
      @RequestBody(required = true) TsmRequest tsmRequest) {

    ContentMigrationAuthorizationServiceOuterClass
      .CancelCredentialMigrationsResponse grpcResponse;
    CancelCredentialMigrationsType response;
    TsmResponse tsmResponse;

    // Checked on every request, as in the authorize endpoint, so the reply follows the flag's
    // current value.
    if (!FeatureFlags.isFeatureFlagSet(m_app, FEATURE_FLAG)) {
      LOGGER.warn("Received request to cancel credential migrations, but feature is disabled");

      response = new CancelCredentialMigrationsType();
      response.setCancellationSuccessful(false);
      response.setErrorCode(404008);
      response.setException("");
      response.setFriendlyErrorMessage(ERROR_FEATURE_NOT_ENABLED);

      tsmResponse = new TsmResponse();
      tsmResponse.setCancelCredentialMigrationsType(response);
      return tsmResponse;
    }

    CancelCredentialMigrationsType request =
      tsmRequest.getCancelCredentialMigrationsType();

    try {
      // Only the source site namespace is sent; no other request field is used.
      grpcResponse = m_contentMigrationGrpcClient.cancelCredentialMigrations(
        request.getSourceSiteUrlNamespace());
    } catch (Exception ex) {
      LOGGER.error(
        "Failed gRPC call to cancel credential migrations",
        ex);
      throw ex;
    }

    response = new CancelCredentialMigrationsType();
    // The same four-field copy as the authorize path, into the cancel view model.
    response.setCancellationSuccessful(grpcResponse.getCancellationSuccessful());
    response.setErrorCode(grpcResponse.getErrorCode());
    response.setException(grpcResponse.getException());
    response.setFriendlyErrorMessage(grpcResponse.getFriendlyErrorMessage());

    tsmResponse = new TsmResponse();
    tsmResponse.setCancelCredentialMigrationsType(response);
    return tsmResponse;
  }
}
