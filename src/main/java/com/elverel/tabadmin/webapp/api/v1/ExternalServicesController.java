/*
 * Exposes REST endpoints that list the configured external services and switch the Postgres
 * repository, standalone gateways and file storage between internal and external modes. Each
 * change takes one of two paths. It is either translated by ExternalRepositorySettingsConverter
 * and merged into the pending configuration through ConfigurationService, or queued as a named job
 * in AsyncJobStore, with an optional timeout, and answered with the job description built by
 * AsyncJobUtils. Before acting, handlers check the current external state through
 * ExternalServiceConfigurationManager, the initialization state and, for every job they create,
 * that the server is stopped. Repository settings pass through validateExternalRepositoryRequest,
 * which runs the license, version, extension, database-state and platform checks in a fixed order.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.ExternalServiceConfigurationManager;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.EnableStandaloneGatewayJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.SwitchRepositoryJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.UpdateIndependentGatewaysJobParam;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.init.VerifyNoPendingConfigurationChanges;
import com.elverel.tabadmin.webapp.repository.ExternalRepositorySettingsConverter;
import com.elverel.tabadmin.webapp.repository.ExternalRepositoryStateValidator;
import com.elverel.tabadmin.webapp.repository.PlatformValidator;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositoryValidationResultType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalServiceListType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayGroupType;
import com.elverel.tabadmin.webapp.viewmodels.StandaloneGatewayType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registered only when the features.ExternalServices app configuration key enables it; every route
 * is relative to BASE_HREF and answers in XML or JSON according to the request.
 */
@RestController
@RequestMapping(value = ExternalServicesController.BASE_HREF, produces = {"application/xml", "application/json"})
@ConditionalOnAppConfiguration(key = "features.ExternalServices")
public class ExternalServicesController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalServicesController.class);
    // Public so the class-level mapping can reference it; the "0.5" passed to every async job
    // response matches the version segment of this path.
    public static final String BASE_HREF = "/api/0.5/topology/externalservices";

    // Creates the jobs for long-running changes; each job is identified by a JobDefinitions name
    // plus a positional parameter list that the job reads back.
    private final AsyncJobStore m_asyncJobStore;
    // Source of truth for which services run externally; isServiceExternal and the list endpoint
    // both read from it.
    private final ExternalServiceConfigurationManager m_externalServiceConfigurationManager;
    // Receives merges into the pending configuration, used both for pre-initialization repository
    // changes and for SSL updates.
    private final ConfigurationService m_configService;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final NodeInfoService m_nodeInfoService;
    // Consulted by validateServerIsStopped to refuse changes while the server is running.
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final IProductKeyService m_productKeyService;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final ExternalRepositoryStateValidator m_repositoryStateValidator;
    private final ExternalRepositorySettingsConverter m_repositorySettingsConverter;
    // Used together with m_topologyService only by the SSL update, to refuse the change while
    // configuration or topology changes are still waiting to be applied.
    private final VerifyNoPendingConfigurationChanges m_verifyNoPendingConfigurationChanges;
    private final TopologyService m_topologyService;
    private final ObjectMapper m_mapper;

    // Spring supplies every collaborator; the constructor only stores them, so all fields are
    // fixed for the controller's lifetime.
    @Autowired
    public ExternalServicesController(ExternalServiceConfigurationManager externalServiceConfigurationManager,
                                      ConfigurationService configurationService,
                                      ClusterPropertiesService clusterPropertiesService,
                                      NodeInfoService nodeInfoService,
                                      ServiceStatusWatcher serviceStatusWatcher,
                                      IProductKeyService productKeyService,
                                      AsyncJobStore asyncJobStore,
                                      ExternalPostgresConfiguration externalPostgresConfiguration,
                                      ExternalRepositoryStateValidator externalRepositoryStateValidator,
                                      ExternalRepositorySettingsConverter externalRepositorySettingsConverter,
                                      VerifyNoPendingConfigurationChanges verifyNoPendingConfigurationChanges,
                                      TopologyService topologyService,
                                      ObjectMapper mapper) {
        m_externalServiceConfigurationManager = externalServiceConfigurationManager;
        m_configService = configurationService;
        m_clusterPropertiesService = clusterPropertiesService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_nodeInfoService = nodeInfoService;
        m_asyncJobStore = asyncJobStore;
        m_productKeyService = productKeyService;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_repositoryStateValidator = externalRepositoryStateValidator;
        m_repositorySettingsConverter = externalRepositorySettingsConverter;
        m_verifyNoPendingConfigurationChanges = verifyNoPendingConfigurationChanges;
        m_topologyService = topologyService;
        m_mapper = mapper;
    }

    /**
     * List external services that are currently enabled
     */
    @RequestMapping(method = RequestMethod.GET)
    public TsmResponse listExternalServices() throws Exception
    {
        LOGGER.info("List external services");

        // The names come straight from the configuration manager and are wrapped unchanged, so an
        // empty set yields an empty list rather than an error.
        Set<String> serviceNames = m_externalServiceConfigurationManager.getConfiguredExternalServiceNames();
        ExternalServiceListType settingsType = new ExternalServiceListType();
        settingsType.setEnabledExternalServices(serviceNames);
        TsmResponse response = new TsmResponse();
        response.setExternalServiceList(settingsType);

        return response;
    }

    /**
     * Validate external repository settings and return its version. Note this does not validate against license, i.e., the validation of license
     * is done when enabling an external repository.
     */
    @RequestMapping(value = "/repository/validatesettings", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> validateExternalPostgresSettings(@Valid @RequestBody TsmRequest request)
            throws Exception
    {
        // input validations
        final ExternalRepositorySettingsType settings = request.getExternalRepositorySettingsType();
        // Only the converter's input checks run here; unlike validateExternalRepositoryRequest
        // there is no license, version, extension, state or platform check, so a successful answer
        // does not mean that enabling will succeed.
        m_repositorySettingsConverter.validateSettings(settings);

        // Reads the same settings object from the request again; the returned version string is
        // placed as-is into the validation result.
        String version = m_repositoryStateValidator.getRepositoryVersion(request.getExternalRepositorySettingsType());
        ExternalRepositoryValidationResultType result = new ExternalRepositoryValidationResultType();
        result.setVersion(version);
        TsmResponse response = new TsmResponse();
        response.setExternalRepositoryValidationResult(result);

        return new ResponseEntity<TsmResponse>(response, HttpStatus.OK);
    }

    // Enabling runs the full validation with both version and state checks. After initialization
    // it queues a repository switch job; before initialization no job is created and the settings
    // only go into the pending configuration.
    @RequestMapping(value = "/repository/enable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> enableExternalPostgres(@Valid @RequestBody TsmRequest request,
                                                              @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                              @Min(value = 1) Integer jobTimeout)
            throws Exception {
        // Both flags false, so neither the version check nor the database state check is skipped.
        final ExternalRepositorySettingsType settings = validateExternalRepositoryRequest(request,false, false);

        if( isServerInitialized() )
        {
            return switchToExternalRepository(settings, jobTimeout);
        } else {
            return updatePendingConfigurationSettings(settings);
        }
    }

    // Checks run in a fixed order: the already-enabled error wins over the server-running error,
    // and the gateway list is validated only once the server is known to be stopped.
    @RequestMapping(value = "/standalonegateway/enable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> enableStandaloneGateway(@Valid @RequestBody TsmRequest request,
                                                               @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                               @Min(value = 1) Integer jobTimeout)
            throws Exception {
        if (isStandaloneGatewayEnabled()) {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.standalonegateway.already_enabled.summary",
                    "errors.standalonegateway.already_enabled.detail");
        }
        validateServerIsStopped();
        StandaloneGatewayGroupType standaloneGateways = validateStandaloneGatewayRequest(request);
        EnableStandaloneGatewayJobParam jobParam =
                new EnableStandaloneGatewayJobParam().setStandaloneGatewayGroup(standaloneGateways);
        // The job takes a single parameter holding the validated and trimmed gateway group; an
        // absent jobTimeoutSeconds query parameter becomes Optional.empty().
        AsyncJobType enableSGJob = m_asyncJobStore.create(
                JobDefinitions.EnableStandaloneGatewayJob.toString(),
                Arrays.asList(jobParam), Optional.ofNullable(jobTimeout));

        // The job response carries no extra fields, hence the empty map.
        return AsyncJobUtils.makeAsyncJobResponse("0.5", enableSGJob, ImmutableMap.of());
    }

    // Disabling requires gateways to be external and the server stopped; the job is created with
    // an empty parameter list, so nothing from the request body reaches it.
    @RequestMapping(value = "/standalonegateway/disable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> disableIndependentGateway(@Valid @RequestBody TsmRequest request,
                                                                @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                                @Min(value = 1) Integer jobTimeout)
            throws Exception {
        if (!isStandaloneGatewayEnabled()) {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.independentgateway.not_enabled.summary",
                    "errors.independentgateway.not_enabled.detail");
        }
        validateServerIsStopped();

        AsyncJobType disableIndependentGatewayJob = m_asyncJobStore.create(
                JobDefinitions.DisableIndependentGatewaysJob.toString(),
                ImmutableList.of(), Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", disableIndependentGatewayJob, ImmutableMap.of());
    }

    // Same preconditions as disabling, plus the same per-gateway validation as enabling; the whole
    // replacement group is handed to the job as its only parameter.
    @RequestMapping(value = "/standalonegateway/update", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> updateIndependentGateways(@Valid @RequestBody TsmRequest request,
                                                                 @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                                 @Min(value = 1) Integer jobTimeout)
            throws Exception {
        if (!isStandaloneGatewayEnabled()) {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.independentgateways.not_enabled.summary",
                    "errors.independentgateways.not_enabled.detail");
        }
        validateServerIsStopped();
        StandaloneGatewayGroupType standaloneGateways = validateStandaloneGatewayRequest(request);
        UpdateIndependentGatewaysJobParam jobParam =
                new UpdateIndependentGatewaysJobParam().setStandaloneGatewayGroup(standaloneGateways);
        AsyncJobType job = m_asyncJobStore.create(
                JobDefinitions.UpdateIndependentGatewaysJob.toString(),
                Arrays.asList(jobParam), Optional.ofNullable(jobTimeout));

        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    // Validates and normalizes the gateway group in place. Id, host and protocol are trimmed on
    // the request's own objects, so the job later receives trimmed values. The first gateway that
    // fails a check throws out of forEach, and the gateways before it have already been trimmed. A
    // null group, gateway list, id, host or protocol throws NullPointerException here instead of a
    // RestException.
    private StandaloneGatewayGroupType validateStandaloneGatewayRequest(TsmRequest request) {
        final StandaloneGatewayGroupType group = request.getStandaloneGatewayGroup();
        // An empty list is rejected before any per-gateway check.
        if (group.getGateways().isEmpty()) {
            throw new RestException(
                    RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                    "errors.standalonegateway.enable.error", "errors.standalonegateway.enable.require.gateway.error");
        }

        // Collects the trimmed ids seen so far; add returns false for a repeat, which drives the
        // uniqueness check.
        Set<String> gatewayIds = new LinkedHashSet<>();
        group.getGateways().stream().forEach(sg -> {
            // Trimming happens before every check, so " gw1" and "gw1 " both become "gw1", and the
            // second of them fails the uniqueness test.
            sg.setId(sg.getId().trim());
            sg.setHost(sg.getHost().trim());
            sg.setProtocol(sg.getProtocol().trim());

            if (sg.getId().isBlank()) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.standalonegateway.enable.error", "errors.standalonegateway.enable.id.required.error",
                        new Object[] { getGatewayDescription(sg) });
            }
            // Ids are compared with exact String equality after trimming, so "GW1" and "gw1" count
            // as distinct.
            if (!gatewayIds.add(sg.getId())) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.standalonegateway.enable.error", "errors.standalonegateway.enable.unique.id.error",
                        new Object[] { getGatewayDescription(sg) });
            }
            if (sg.getHost().isBlank()) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.standalonegateway.enable.error", "errors.standalonegateway.enable.host.required.error",
                        new Object[] { getGatewayDescription(sg) });
            }
            // Both bounds are inclusive: a port equal to MIN_PORT or MAX_PORT passes, and anything
            // outside them fails.
            if (sg.getPort() < ServicePortsService.MIN_PORT || sg.getPort() > ServicePortsService.MAX_PORT) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.standalonegateway.enable.error", "errors.standalonegateway.enable.port.range.error",
                        new Object[] { getGatewayDescription(sg) });
            }
            // The comparison is exact and case-sensitive, so "HTTPS" or "Http" is rejected; only
            // "http" and "https" pass.
            if (sg.getProtocol().isBlank() ||
                    !(sg.getProtocol().equals("http") || sg.getProtocol().equals("https"))) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.standalonegateway.enable.error", "errors.standalonegateway.enable.protocol.invalid.error",
                        new Object[] { getGatewayDescription(sg) });
            }
        });
        return group;
    }

    // Builds the text inserted into validation error messages, for example "gateway: id=gw1,
    // host=h1, port=443, protocol=https", using the values after trimming.
    private String getGatewayDescription(StandaloneGatewayType sg) {
        return new StringBuilder()
                .append("gateway: id=").append(sg.getId())
                .append(", host=").append(sg.getHost())
                .append(", port=").append(sg.getPort())
                .append(", protocol=").append(sg.getProtocol())
                .toString();
    }

    /**
     * To update external repository settings. Certain settings cannot be updated until during maintenance window.
     */
    @RequestMapping(value = "/repository/update", method = RequestMethod.PUT)
    public ResponseEntity<TsmResponse> updateExternalPostgres(@Valid @RequestBody TsmRequest request,
                                                                       @RequestParam(
                                                                               name = "ignoreVersion",
                                                                               required = false,
                                                                               defaultValue = "false"
                                                                       )
                                                              boolean ignoreVersion)
            throws Exception {

        // The version check can be turned off with the ignoreVersion query parameter (default
        // false), while the database state check is always skipped for updates.
        final ExternalRepositorySettingsType settings =
                validateExternalRepositoryRequest(request, ignoreVersion, true);

        // settings is valid.  Now we have to verify
        // a) The server is initialized
        //    - if the repository has not been initialized, should we be able to reconfigure?
        // b) We are external and already configured for an external repository
        if( isServerInitialized() && !isRepositoryExternal() ) {
            // Reached only when the server is initialized and the repository is internal; before
            // initialization the update is accepted whatever the current mode, because it only
            // changes pending configuration.
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.externalrepository.update.notexternal",
                    "errors.externalrepository.update.notexternal");
        }

        // need maintenance window.
        validateServerIsStopped();

        // update 'pending' configuration values with those specified by the user.
        return updatePendingConfigurationSettings(settings);
    }

    // Steps run in a fixed order: the repository must already be external, the server initialized
    // and no changes pending; certificates are then checked and a live SSL validation is made, and
    // only after that is the stopped-server check applied before the SSL properties are merged
    // into the pending configuration.
    @RequestMapping(value = "/repository/ssl", method = RequestMethod.PUT)
    public ResponseEntity<TsmResponse> updateExternalPostgresSSLSettings(@Valid @RequestBody TsmRequest request)
            throws Exception {
        // Verify our current configured topology supports external connections
        if( !isRepositoryExternal() ) {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.externalrepository.update.notexternal",
                    "errors.externalrepository.update.notexternal");
        }

        // need to verify we have been initialized and there are no pending changes
        if( !isServerInitialized() ) {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.initialization_required",
                    "errors.method_not_allowed.detail");
        }

        // these will throw if there lingering configuration / topology changes
        // which are yet to be applied
        try {
            // Any exception from either check, whatever its type, becomes the same pending-changes
            // error, and the original exception is not attached.
            m_verifyNoPendingConfigurationChanges.validateConfiguration();
            m_topologyService.validateNoPendingTopologyChanges();
        } catch( Exception e ) {
            // pend changes exist
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.externalrepository.update.error",
                    "errors.externalrepository.update.ssl.error.pendingchanges");
        }

        final ExternalRepositorySettingsType settings = request.getExternalRepositorySettingsType();

        // make sure required certificates are provided if requireSSl is set
        if( settings.isRequireSsl() ) {
            // Certificates are mandatory only when SSL is required; turning SSL off with no
            // certificates passes this step.
            if( StringUtils.isBlank(settings.getSslCertificates()) ) {
                throw new BadParameterException("errors.validation.detail.required_field",
                        new Object[] { "sslcertificates" });
            }
        }

        // now verify postgres allows connections via ssl using the certificate
        // and key
        try {
            // The validator receives the requested SSL mode and certificate text. Any exception it
            // throws is logged with the certificate text and turned into a validation error
            // carrying that exception's message.
            m_repositoryStateValidator.validateSSLSettings(settings.isRequireSsl(), settings.getSslCertificates());
        } catch( Exception e ) {
            // we were unable to connect using the provided ssl cert
            LOGGER.warn("Could not modify external repository SSL settings ( requireSSl: {}, caCert(s): {} )",
                    settings.isRequireSsl() ? "enable" :  "disable",
                    StringUtils.isBlank(settings.getSslCertificates()) ? "<none>" : settings.getSslCertificates(),
                    e);
            throw new RestException(
                    RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                    "errors.externalrepository.update.error",
                    "errors.externalrepository.update.ssl.connect.error",
                    new Object[] { e.getMessage() });
        }

        // need maintenance window.
        validateServerIsStopped();
        // get the repository's flavor
        final RepositoryFlavor repositoryFlavor = m_externalPostgresConfiguration.getRepositoryFlavor();
        // The flavor comes from the stored external Postgres configuration, replacing whatever
        // flavor the request carried before the settings are converted.
        settings.setFlavor(repositoryFlavor.getValue());

        // now take the settings and make them ssl properties we wish to set on tabsvc.
        Map<String, Object> sslConfigSettings = m_repositorySettingsConverter.convertToSSLConfigSettings(settings);

        // now apply it to the pending configuration
        m_configService.mergePendingConfiguration(sslConfigSettings);

        // Success returns an empty body; the SSL change takes effect only when the pending
        // configuration is applied.
        return new ResponseEntity<TsmResponse>(new TsmResponse(), HttpStatus.OK);
    }

    /**
     * @param newPgsqlNodeId Node to transfer repo data services to once disabled
     */
    @RequestMapping(value = "/repository/disable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> disableExternalPostgres(@Valid @RequestBody TsmRequest request,
                                                               @RequestParam("newPgsqlNodeId") String newPgsqlNodeId,
                                                               @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                               @Min(value = 1) Integer jobTimeout)
            throws Exception {
        // when setting the pending configuration to use the internal repository the node we receive
        // from the caller doesn't get saved to the pending configuration, so we only validate
        // that the node exists
        final NodeIdentifier newNodeId = new NodeIdentifier(newPgsqlNodeId);
        // The node is looked up including external nodes; an unknown id is rejected before any
        // state check, even on the pre-initialization path where the id is not used afterwards.
        if( !m_nodeInfoService.getNodeInfoIncludingExternal(newNodeId).isPresent() )
        {
            throw new BadParameterException(
                    "errors.bad_params.unknown_node.detail",
                    new Object[] { newPgsqlNodeId });
        }

        // After initialization a switch-to-internal job is queued; before it, the pending
        // configuration is simply reset to the converter's default repository settings and no job
        // or server-state check is involved.
        if( isServerInitialized() ) {
            // already initialized.
            return switchToInternalRepository(newPgsqlNodeId, jobTimeout);
        } else {
            // reset the pending configuration to the default repository settings.
            Map<String, Object> configSettings =
                    m_repositorySettingsConverter.getResetToDefaultSettings(true);
            // Merging rather than replacing means only the keys produced by the converter are
            // overwritten in the pending configuration.
            m_configService.mergePendingConfiguration(configSettings);
        }

        // Only the pre-initialization path reaches this point; the initialized path has already
        // returned the job response.
        return new ResponseEntity<TsmResponse>(new TsmResponse(), HttpStatus.OK);
    }

    /**
     * @param networkSharePath path of the network share to use as external storage
     */
    @RequestMapping(value = "/storage/enable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> enableExternalStorage(@Valid @RequestBody TsmRequest request,
                                                             @RequestParam("networkSharePath") String networkSharePath,
                                                             @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                             @Min(value = 1) Integer jobTimeout)
            throws Exception {
        // Refuses to enable external storage when the filestore is already external, before
        // checking server state.
        if (isFilestoreExternal())
        {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.externalstorage.already_enabled.summary",
                    "errors.externalstorage.already_enabled.detail");
       }

        validateServerIsStopped();
        // The share path is passed unchanged as the job's single parameter; no format check is
        // made here.
        AsyncJobType job = m_asyncJobStore.create(
                JobDefinitions.EnableExternalStorageJob.toString(),
                ImmutableList.of(networkSharePath), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    /**
     * @param targetFilestoreNodes the node(s) that take over the filestore once external storage is disabled
     */
    @RequestMapping(value = "/storage/disable", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> disableExternalStorage(@Valid @RequestBody TsmRequest request,
                                                              @RequestParam("targetFilestoreNodes") String targetFilestoreNodes,
                                                              @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                              @Min(value = 1) Integer jobTimeout)
            throws Exception {
        // Disabling requires the filestore to be external, then a stopped server.
        if (!isFilestoreExternal())
        {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.snapshot_backup.commands.nats_not_enabled.summary",
                    "errors.snapshot_backup.commands.nats_not_enabled.detail");
       }

        validateServerIsStopped();
        // The target node list is passed to the job as one unparsed string.
        AsyncJobType job = m_asyncJobStore.create(
                JobDefinitions.DisableExternalStorageJob.toString(),
                ImmutableList.of(targetFilestoreNodes), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    /**
     * @param networkSharePath path of the network share to switch external storage to
     */
    @RequestMapping(value = "/storage/switch-share", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> switchExternalStorageShare(@Valid @RequestBody TsmRequest request,
                                                                  @RequestParam("networkSharePath") String networkSharePath,
                                                                  @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                                  @Min(value = 1) Integer jobTimeout)
        throws Exception
    {
        // Switching shares requires external storage already in place and a stopped server, like
        // disabling.
        if (!isFilestoreExternal())
        {
            throw new RestException(
                RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                "errors.snapshot_backup.commands.nats_not_enabled.summary",
                "errors.snapshot_backup.commands.nats_not_enabled.detail");
        }

        validateServerIsStopped();
        // The new share path is the job's only parameter, passed through without any check here.
        AsyncJobType job = m_asyncJobStore.create(
            JobDefinitions.SwitchExternalStorageShareJob.toString(),
            ImmutableList.of(networkSharePath), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
    }

    /**
     * Validate the external repository settings in the request body against constraints.
     * Returns the settings when all checks pass; otherwise throws.
     *
     * @param request The request specifying settings for the external repository
     *  configuration to validate.
     * @param ignoreVersion When true, exclude version validation
     * @param ignoreState When true, exclude state validation
     * @return The external repository settings used for validation
     * @throws Exception An exception of various types may be thrown when
     *   constraint validation fails
     */
    ExternalRepositorySettingsType validateExternalRepositoryRequest(TsmRequest request,
                                                                             boolean ignoreVersion,
                                                                             boolean ignoreState)
            throws Exception
    {
        // input validations
        final ExternalRepositorySettingsType settings = request.getExternalRepositorySettingsType();
        // Input checks run first, then the license, so malformed settings are reported even on an
        // unlicensed deployment.
        m_repositorySettingsConverter.validateSettings(settings);

        // check license first
        if (!isExternalPostgresLicensed()) {
            throw new RestException(
                    RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                    "errors.externalrepository.enable.not.licensed",
                    "errors.externalrepository.enable.not.licensed");
        }

        // On mismatch the error carries both the expected and the actual version, and the
        // validator's exception is attached as the cause.
        if (!ignoreVersion)
        {
            try {
                m_repositoryStateValidator.validateExpectedConfigurationVersion(settings);
            } catch (ExternalRepositoryStateValidator.InvalidRepositoryVersionException e) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.externalrepository.version.incorrect.summary",
                        "errors.externalrepository.version.incorrect.detail",
                        e,
                        new Object[] { e.getExpectedVersion(), e.getActualVersion()});
            }
        }

        try
        {
            // The UUID extension check runs whatever the two flags are; only an SQLException from
            // it is translated here.
            m_repositoryStateValidator.validateUUIDExtensionInstalled(settings);
        }
        catch (SQLException ex)
        {
            throw new RestException(
                RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                "errors.externalrepository.state.error.summary",
                "errors.externalrepository.extension.missing.uuid",
                new Object[] { ex.getMessage() });
        }

        if (!ignoreState)
        {
            try
            {
                // An invalid table state is reported with an empty message argument, while an
                // SQLException surfaces its own message under the version error keys.
                m_repositoryStateValidator.validateDatabaseState(settings);
            }
            catch (ExternalRepositoryStateValidator.InvalidRepositoryStateException ex)
            {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.externalrepository.state.error.summary",
                        "errors.externalrepository.state.tableerror.detail",
                        new Object[] { "" });
            }
            catch (SQLException ex)
            {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.externalrepository.version.error.summary",
                        "errors.externalrepository.version.sqlerror.detail",
                        new Object[] { ex.getMessage() });
            }
        }

        // The platform check runs only when the settings ask for it, using the flavor parsed from
        // the request's own flavor string.
        if (settings.isPrerequisiteCheckEnabled()) {
            RepositoryFlavor flavor = RepositoryFlavor.fromString(settings.getFlavor());
            PlatformValidator platformValidator = new PlatformValidator(flavor);
            try {
                platformValidator.validate();
            } catch (PlatformValidator.PlatformValidationFailedException e) {
                throw new RestException(
                        RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                        "errors.initialization_request.external.services.prereqs.repository.validation.failed.summary",
                        e.getReason());
            }
        }

        // Returns the very object taken from the request, so callers work with the validated
        // instance itself.
        return settings;
    }

    /**
     * Translate the external repository settings into configuration settings
     * and apply these to the pending changes.
     *
     * @param settings the external repository settings to apply
     * @return Response containing outcome of the operation
     */
    private ResponseEntity<TsmResponse> updatePendingConfigurationSettings(ExternalRepositorySettingsType settings) throws Exception
    {
        // The converter maps the repository settings to configuration keys, which are merged into
        // the pending changes; nothing is applied to the running deployment here.
        Map<String, Object> configSettings = m_repositorySettingsConverter.convertToConfigSettings(settings);
        m_configService.mergePendingConfiguration(configSettings);
        return new ResponseEntity<TsmResponse>(new TsmResponse(), HttpStatus.OK);
    }

    // Used only after initialization; rejects a repository that is already external, then requires
    // a stopped server before queuing the job with the full settings as its parameter.
    private ResponseEntity<TsmResponse> switchToExternalRepository(ExternalRepositorySettingsType settings, Integer jobTimeout) throws Exception
    {
        // check if we can switch to an external repository
        if (isRepositoryExternal())
        {
            throw new RestException(
                RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                "errors.externalrepository.already.enabled",
                "errors.externalrepository.already.enabled");
        }

        // server state must be stopped in order to switch repositories
        validateServerIsStopped();

        SwitchRepositoryJobParam jobParam = new SwitchRepositoryJobParam(settings);
        AsyncJobType toExternalJob = m_asyncJobStore.create(
                JobDefinitions.EnableExternalRepositoryJob.toString(),
                Arrays.asList(jobParam), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", toExternalJob, ImmutableMap.of());
    }

    /**
     * Validate to make sure it is OK to start switching to an internal repository
     * then create an async job to do the work
     */
    private ResponseEntity<TsmResponse> switchToInternalRepository(String newPgsqlNodeId, Integer jobTimeout) throws Exception
    {

        // check if we can switch to an internal repository
        if (!isRepositoryExternal())
        {
            throw new RestException(
                RestApiErrorResponseCode.REQUEST_NOT_PROCESSED,
                "errors.externalrepository.not.configured",
                "errors.externalrepository.not.configured");
        }

        // server state must be stopped in order to switch repositories
        validateServerIsStopped();

        // The parameter carries only the target node id string; the job resolves everything else
        // itself.
        SwitchRepositoryJobParam jobParam = new SwitchRepositoryJobParam(newPgsqlNodeId);
        AsyncJobType toInternalJob = m_asyncJobStore.create(
            JobDefinitions.DisableExternalRepositoryJob.toString(),
            Arrays.asList(jobParam), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", toInternalJob, ImmutableMap.of());
    }

    // External Postgres counts as licensed exactly when the IT management bundle is licensed; the
    // result is logged at debug level.
    private boolean isExternalPostgresLicensed()
    {
        boolean itmbLicensed = m_productKeyService.isLicensedForITManagementBundle();
        LOGGER.debug("Licensed for Server Management Add-on license: {}", itmbLicensed);
        return itmbLicensed;
    }

    // Throws rather than returning a flag, so callers place it where the check must stop
    // processing; the summary key is used for both the summary and the detail.
    private void validateServerIsStopped()
    {
        if (m_serviceStatusWatcher.isServerRunning())
        {
            throw new RestException(
                RestApiErrorResponseCode.SERVER_NEEDS_TO_BE_STOPPED,
                "errors.server_needs_to_be_stopped.summary",
                "errors.server_needs_to_be_stopped.summary");
        }
    }

    private boolean isServerInitialized() {
        // Any state other than Initialized, including those between start and finish of
        // initialization, counts as not initialized.
        return m_clusterPropertiesService.getInitializationState().equals(InitializationStateType.Initialized);
    }

    // All external-mode checks go through this one delegate, keyed by the service name from
    // ServiceConfiguration.
    private boolean isServiceExternal(String serviceName) {
        return m_externalServiceConfigurationManager.isServiceExternal(serviceName);
    }

    private boolean isRepositoryExternal() {
        // The repository counts as external when the PGSQL service is configured externally.
        return isServiceExternal(ServiceConfiguration.PGSQL.getServiceName());
    }

    private boolean isFilestoreExternal() {
        // External storage means the FILESTORE service is configured externally.
        return isServiceExternal(ServiceConfiguration.FILESTORE.getServiceName());
    }

    private boolean isStandaloneGatewayEnabled() {
        // Standalone gateways count as enabled when the GATEWAY service is configured externally.
        return isServiceExternal(ServiceConfiguration.GATEWAY.getServiceName());
    }
}
