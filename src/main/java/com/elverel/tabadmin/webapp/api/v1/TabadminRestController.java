package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.productversion.ProductVersion;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.hosts.HostIdentifiers;
import com.elverel.tabadmin.topology.ServiceState;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.ReconfigureZooKeeperJobParam;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.IdentityStoreService;
import com.elverel.tabadmin.webapp.impl.InitialBootstrapService;
import com.elverel.tabadmin.webapp.impl.ProductKeyService;
import com.elverel.tabadmin.webapp.impl.ViewModelLocalizationVisitor;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.LicensingStateType;
import com.elverel.tabadmin.webapp.viewmodels.ServerInfoType;
import com.elverel.tabadmin.webapp.viewmodels.SupportInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The generic REST controller for the tabadmin API.
 */
@RestController
@RequestMapping(value = "api/{apiVersion}", produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
public class TabadminRestController 
{
    private final ServiceEnvironment        m_serviceEnvironment;
    private final ProductKeyService         m_productKeyService;
    private final AsyncJobStore             m_asyncJobStore;
    private final ILocalizedStrings         m_localizedStrings;
    private final ServiceState              m_serviceState;
    private final InitialBootstrapService   m_initialBootstrapService;
    private final ClusterPropertiesService  m_clusterPropertiesService;
    private final IdentityStoreService      m_identityStoreService;
    private final ServiceStatusWatcher      m_statusWatcher;
    private final IConfiguration            m_configuration;
    private static Logger                   s_logger = LoggerFactory.getLogger(TabadminRestController.class);

    @Autowired
    public TabadminRestController(
            ServiceEnvironment serviceEnvironment,
            ProductKeyService productKeyService,
            AsyncJobStore asyncJobStore,
            ILocalizedStrings localizedStrings,
            ServiceState serviceState,
            InitialBootstrapService initialBootstrapService,
            ClusterPropertiesService clusterPropertiesService,
            ServiceStatusWatcher statusWatcher,
            IdentityStoreService identityStoreService,
            IConfiguration configuration)
    {
        m_serviceEnvironment = serviceEnvironment;
        m_productKeyService = productKeyService;
        m_asyncJobStore = asyncJobStore;
        m_localizedStrings = localizedStrings;
        m_serviceState = serviceState;
        m_initialBootstrapService = initialBootstrapService;
        m_clusterPropertiesService = clusterPropertiesService;
        m_statusWatcher = statusWatcher;
        m_identityStoreService = identityStoreService;
        m_configuration = configuration;
    }
    
    /**
     * Get ServerInfo about the current machine that TSM is running on.
     * @param skipMaintenanceDays Whether we skip the check to see how many days left until maintenance expires.
     */
    @RequestMapping(value = "/serverInfo", method = RequestMethod.GET)
    public TsmResponse getServerInfo(@PathVariable String apiVersion, 
                                     HttpServletRequest request,
                                     @RequestParam(required=false, name="skip-maintenance-days", defaultValue="false") Boolean skipMaintenanceDays) 
                                     throws Exception
    {
        ServerInfoType serverInfo = new ServerInfoType();
        serverInfo
            .setInitializationState(m_clusterPropertiesService.getInitializationState())
            .setServerVersion(m_serviceEnvironment.getVersion())
            .setOperatingSystem(m_clusterPropertiesService.getOperatingSystem())
            .setProductVersion(ProductVersion.getExternal());
        
        // The maintenance lookup is skipped when requested, which leaves that field unset on the
        // returned info.
        if (!skipMaintenanceDays)
        {
            serverInfo.setDaysLeftForMaintenanceExpiring(m_productKeyService.getDaysLeftForMaintenanceExpiring());
        }
        
        TsmResponse rval = new TsmResponse();
        rval.setServerInfo(serverInfo);
        // Localization uses the request's locale. It is applied to the whole response after it has
        // been filled in, so fields set after this call would not be localized.
        ViewModelLocalizationVisitor visitor = new ViewModelLocalizationVisitor(m_localizedStrings, request.getLocale());
        rval.accept(visitor);
         
        return rval;
    }

    /**
     * Get server information for support.
     */
    @RequestMapping(value = "/supportInfo", method = RequestMethod.GET)
    public TsmResponse getSupportInfo(@PathVariable String apiVersion,
                               HttpServletRequest request) throws Exception {
        SupportInfoType supportInfo = new SupportInfoType();
        // These values describe the JVM's own host and default locale. They do not come from the
        // cluster services.
        supportInfo
                .setServerVersion(m_serviceEnvironment.getVersion())
                .setOperatingSystemName(System.getProperty("os.name"))
                .setLocale(Locale.getDefault().toLanguageTag());
        TsmResponse rval = new TsmResponse();
        rval.setSupportInfo(supportInfo);
        return rval;
    }

    /**
     * A helper method to return a currently running async job, or null if there is not one currently running.
     * @return A reference to the currently running AsyncJobType, or null if no jobs are running
     */
    private AsyncJobType getCurrentRunningAsyncJob()
    {
        // The store uses -1 to mean no incomplete job. Any other value is the earliest incomplete
        // job's id and is read back from the store.
        int asyncJobRunning = m_asyncJobStore.earliestIncompleteJobId();
        if (asyncJobRunning == -1) {
            return null;
        }
        else {
            return m_asyncJobStore.read(asyncJobRunning);
        }
    }
    
    /**
     * REST API operation responsible for the initialization the TSM
     * @param force Whether to initialize even if the server is already initialized.
     * @param startServer Whether to start the server after initialization.
     * @param configurationVersion The configuration version to apply to the server.
     * @return The async job status of the initialize operation.
     */
    @RequestMapping(value = "/initialize", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> initialize (@PathVariable String apiVersion, 
                                        @RequestParam(name="force", required = false, defaultValue = "false") boolean force,
                                        @RequestParam(name="startServer", required = false, defaultValue = "true")  boolean startServer, 
                                        @RequestParam(name="configurationVersion", required = false) String configurationVersion,
                                        @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout) throws Exception
    {

        // the already-initialized check is skipped when forced or in development mode
        if (!force && !(boolean) m_configuration.getProperty( 
                "development_mode", Boolean.class, false )) {
            // if the server is already initialized, the request can no longer initialize it by any REST call
            if (m_clusterPropertiesService.getInitializationState() == InitializationStateType.Initialized) {
                throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
                                        "errors.initialization_request.summary",
                                        "errors.initialization_request.already_initialized.detail");
    	    }
        }
        
        // no reason to initialize the server if it has not been activated
    	if (m_productKeyService.getLicensingState() == LicensingStateType.NeedsActivation) {
    	    throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
    	                            "errors.initialization_request.summary",
    	    						"errors.initialization_request.not_activated.detail");
    	}
      
        // no reason to initialize the server if it has not been registered
        if (m_productKeyService.getLicensingState() == LicensingStateType.NeedsRegistration) {
            throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
                                    "errors.initialization_request.summary",
                                    "errors.initialization_request.not_registered.detail");
        }

        // no point initializing the server if there aren't enough server roles available
        if (m_productKeyService.getLicensingState() == LicensingStateType.InsufficientRoleLicense) {
            throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
                                    "errors.initialization_request.summary",
                                    "errors.initialization_request.insufficient_role_license.detail");
        }
        
        // no point initializing the server if there aren't enough core licenses
        if (m_productKeyService.getLicensingState() == LicensingStateType.InsufficientCoreLicense) {
            throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
                                    "errors.initialization_request.summary",
                                    "errors.initialization_request.insufficient_core_license.detail");
        }
 
        // no reason to initialize if identity store has not been configured
        if (!m_identityStoreService.isIdentityStoreSetInPending()) {
            throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
                                    "errors.initialization_request.summary",
                                    "errors.initialization_request.not_configured.detail");
        }

        // no reason to initialize if identity store configuration is not valid
        if (!m_identityStoreService.isIdentityStoreConfigurationValid()) {
            throw new RestException(RestApiErrorResponseCode.INITIALIZATION_REQUEST_ERROR,
                                    "errors.initialization_request.summary",
                                    "errors.initialization_request.invalid_identity_store.detail");
        }

        // The argument order is startServer then configurationVersion. configurationVersion may be
        // null, which Arrays.asList accepts.
        List<Object> args = Arrays.asList(startServer, configurationVersion);
        // A missing jobTimeoutSeconds becomes Optional.empty(). When the parameter is present it
        // is declared as at least 1.
        AsyncJobType initJob = m_asyncJobStore.create(JobDefinitions.InitializeServerJob.toString(), args, Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse(apiVersion, initJob, ImmutableMap.of()); 
    }
    
    /**
     * reconfigure zookeeper ensemble to the set of nodes passed in.
     * @param nodes The nodes to run the Zookeeper Service on. Zookeeper has a quorum requirement. 
     * Therefore it needs to run on 1, 3 or 5 machines. 
     * @param ignoreNodeStatus Skip checking whether these nodes are green.
     * @return The async job status of the reconfig operation.
     */
    @RequestMapping(value = "/reconfigzk", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> reconfigZookeeper (@PathVariable String apiVersion, 
                                        @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(30) Integer jobTimeout,
                                        @RequestParam(name="nodes") Set<String> nodes,
                                        @RequestParam(value = "ignoreNodeStatus", required = false) Set<String> ignoreNodeStatus) throws Exception {
        
        // Validation runs before the null and empty checks below. An empty node set is therefore
        // rejected by the host count check, and the not-found branch at the end is reached only if
        // validation lets such a set through.
        validateZookeeperHosts(nodes);
        
        s_logger.info("reconfiguring zookeeper to run on nodes: {}", nodes);
        Set<HostIdentifier> hosts = Collections.emptySet();
        // The job takes typed host identifiers and not the raw strings. The ignore set defaults to
        // empty, so the job always receives a non-null set.
        if (nodes != null && !nodes.isEmpty()) {
            hosts = HostIdentifiers.stringsToSet(nodes);
            Set<HostIdentifier> hostsToIgnore = Collections.emptySet(); 
            if (ignoreNodeStatus != null && !ignoreNodeStatus.isEmpty()) {
                hostsToIgnore = HostIdentifiers.stringsToSet(ignoreNodeStatus);
            }
            ReconfigureZooKeeperJobParam param = new ReconfigureZooKeeperJobParam(hosts, hostsToIgnore);
            // The timeout is optional; when the parameter is absent, Optional.empty() is passed to
            // the job store. The @Min(30) bound is declared on the parameter.
            AsyncJobType reconfigJob = m_asyncJobStore.create(JobDefinitions.ReconfigureZooKeeperJob.toString(), Arrays.asList(param), Optional.ofNullable(jobTimeout));
            return AsyncJobUtils.makeAsyncJobResponse(apiVersion, reconfigJob, ImmutableMap.of()); 
        }
        else throw new ResourceNotFoundException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, 
                                        "errors.resource_not_found.detail.nodes");
    } 
    
    // Rejects a ZooKeeper reconfiguration before any job is created. The checks run in a fixed
    // order, so a request that fails several of them reports only the first failure: count,
    // unknown host, two ensembles, uninitialized host, unchanged ensemble. Each failure maps to
    // its own exception type and error key, which the client sees.
    private void validateZookeeperHosts (Set<String> hosts) throws Exception {
        
        // Duplicates collapse here, so the count below is taken on distinct host identifiers
        // rather than raw strings. For example, three strings that name the same host twice leave
        // a set of 2, and the request is rejected.
        Set<HostIdentifier> hostsToCheck = HostIdentifiers.stringsToSet(hosts);
        
        // check that it is an odd number of nodes (1, 3, or 5)
        int size = hostsToCheck.size();
        // Only 1, 3 or 5 hosts pass. An even ensemble adds a member without raising the number of
        // failures the quorum can survive, and anything above 5 is rejected outright. An empty set
        // gives size 0 and is rejected here as a bad parameter.
        if (size != 1 && size != 3 && size != 5) {
            throw new BadParameterException("errors.bad_params.zookeeper_invalid_number_of_hosts");
        }
        
        // verify that the hosts to check are valid tableau hosts 
        Set<HostIdentifier> allValidHosts = m_serviceState.getAllHosts();
        // This is a live view of the hosts requested but not known to the cluster. Any host
        // outside the topology fails the whole request, and the offending hosts are passed into
        // the error message.
        Set<HostIdentifier> invalidNodes = Sets.difference(hostsToCheck, allValidHosts);
        if (!invalidNodes.isEmpty()) {
            throw new ResourceNotFoundException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND,
                                                 "errors.resource_not_found.detail.node", invalidNodes);
        }
        
        // verify that there is only one zookeeper ensemble
        if (m_serviceState.hasTwoZookeeperEnsembles()) {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.TWO_ZOOKEEPER_ENSEMBLES,
                                                    "errors.resource_conflict.detail.two_zookeeper_ensembles");
        }
        
        // check that the hosts to check have been initialized
        Set<HostIdentifier> initializedNodes = m_serviceState.getAllInitializedHosts();
        // Known hosts that have not been initialized are rejected separately from unknown ones, so
        // the client gets a different error for each case.
        invalidNodes = Sets.difference(hostsToCheck, initializedNodes);
        if (!invalidNodes.isEmpty()) {
            throw new BadParameterException("errors.bad_params.zookeeper_uninitialized_hosts", invalidNodes);
        }
        
        // confirm we are requesting a new ensemble
        Set<HostIdentifier> currentHosts = m_serviceState.getZookeepers();
        // The equality test is by set, so the same hosts in any order, or repeated, count as the
        // unchanged ensemble and are refused.
        if (hostsToCheck.equals(currentHosts)) {
            throw new BadParameterException("errors.bad_params.zookeeper_same_ensemble");
        }
    }
    
    /**
     * Remove the non productive zookeeper Service if there are two
     * @param ignoreNodeStatus skip checking whether these nodes are initialized
     * @return The async job status of the cleanup operation.
     */
    @RequestMapping(value = "/cleanupzk", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> cleanupZookeeper(@PathVariable String apiVersion, 
                                                        @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(30) Integer jobTimeout,
                                                        @RequestParam(value = "ignoreNodeStatus", required = false) Set<String> ignoreNodeStatus) 
                                                        throws Exception {
    
        // Cleanup only makes sense while two ensembles exist. With one ensemble the request is
        // answered as a conflict and no job is queued.
        if (!m_serviceState.hasTwoZookeeperEnsembles()) {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.ONE_ZOOKEEPER_ENSEMBLE,
                                                   "errors.resource_conflict.detail.one_zookeeper_ensemble");
        }
        s_logger.info("Removing non production zookeeper cluster");
        Set<HostIdentifier> hostsToIgnore = Collections.emptySet();
        if (ignoreNodeStatus != null && !ignoreNodeStatus.isEmpty()) {
            hostsToIgnore = HostIdentifiers.stringsToSet(ignoreNodeStatus);
        }
        // The ignore set is the only job argument, wrapped in a one-element immutable list. It is
        // empty when no ignoreNodeStatus values were sent.
        AsyncJobType cleanupJob = m_asyncJobStore.create(JobDefinitions.CleanupZooKeeperJob.toString(), ImmutableList.of(hostsToIgnore), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse(apiVersion, cleanupJob, ImmutableMap.of()); 
    }
    
    /**
     * Toggle between the two zookeeper ensembles
     * @param ignoreNodeStatus skip checking whether these nodes are initialized
     * @return The async job status of the toggle operation.
     */
    @RequestMapping(value = "/togglezk", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> toggleZookeeper(@PathVariable String apiVersion,
            @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(30) Integer jobTimeout,
            @RequestParam(value = "ignoreNodeStatus", required = false) Set<String> ignoreNodeStatus) 
                                                        throws Exception {
    
        // Toggling needs both ensembles present. It uses the same conflict response as cleanup
        // when only one exists.
        if (!m_serviceState.hasTwoZookeeperEnsembles()) {
            throw new ResourceConflictRestException(RestApiErrorResponseCode.ONE_ZOOKEEPER_ENSEMBLE,
                                                   "errors.resource_conflict.detail.one_zookeeper_ensemble");
        }
        s_logger.info("Switching between zookeeper clusters");
        Set<HostIdentifier> hostsToIgnore = Collections.emptySet();
        if (ignoreNodeStatus != null && !ignoreNodeStatus.isEmpty()) {
            hostsToIgnore = HostIdentifiers.stringsToSet(ignoreNodeStatus);
        }
        // The job argument is built the same way as for cleanup: a one-element list holding the
        // possibly empty ignore set.
        AsyncJobType toggleJob = m_asyncJobStore.create(JobDefinitions.ToggleZooKeeperJob.toString(), ImmutableList.of(hostsToIgnore), Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse(apiVersion, toggleJob, ImmutableMap.of());
    }
    
    /**
     * Get the bootstrap file
     * @return The initial bootstrap settings
     */
    @RequestMapping(value = "/bootstrap", method = RequestMethod.GET)
    public ResponseEntity<TsmResponse> bootstrap(@RequestParam(required=false, name="embedCredential", defaultValue="false") Boolean embedSessionCookie) throws Exception 
    {
        HttpHeaders headers = new HttpHeaders();
        // The Content-Disposition header makes browsers save the response as bootstrap.json rather
        // than display it.
        headers.add("Content-Disposition", "attachment;filename=bootstrap.json");
        
        TsmResponse response = new TsmResponse();
        // The embedCredential request parameter is passed through as embedSessionCookie and
        // defaults to false.
        response.setInitialBootstrapSettings(m_initialBootstrapService.getInitialBootstrapSettings(embedSessionCookie));
        return new ResponseEntity<TsmResponse>(response, headers, HttpStatus.OK);
    }      
}
