/*
 * Serves the deployment endpoints of the REST API: one POST reports whether pending topology and
 * configuration changes would need a cluster restart, the other queues an asynchronous deployment
 * job. Both start from the deployment parameter of the request body and pass it through
 * validateAndFillDeploymentsJobParam, which rejects a missing parameter and fills any missing
 * version with the version currently requested by its service. The restart check answers at once,
 * using PendingChangesRules. The deployment endpoint first confirms both versions exist, then
 * hands them to the AsyncJobStore and returns a job response.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.ImmutableMap;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.DeploymentsJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.util.PendingChangesRules;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterRestartNeededType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/0.5/deployments", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class DeploymentsController {
    // Written to only by the debug lines in clusterRestartNeeded.
    private static Logger s_logger = LoggerFactory.getLogger(DeploymentsController.class);

    // Holds the same path as the class-level mapping, so the two must be changed together.
    public static final String BASE_HREF = "/api/0.5/deployments";

    private final AsyncJobStore m_asyncJobStore;

    private final TopologyService m_topologyService;

    private final ConfigurationService m_configurationService;

    private final PendingChangesRules m_pendingChangesRules;

    // All four collaborators are injected once here and kept in final fields, so the controller
    // holds no per-request state.
    @Autowired
    public DeploymentsController(AsyncJobStore asyncJobStore, TopologyService topologyService, ConfigurationService configurationService,
            PendingChangesRules pendingChangesRules) {
        m_asyncJobStore = asyncJobStore;
        m_topologyService = topologyService;
        m_configurationService = configurationService;
        m_pendingChangesRules = pendingChangesRules;
    }

    // Answers synchronously and creates no job; unlike deployments it does not call
    // checkIfVersionsExist before evaluating the versions.
    @RequestMapping(method = RequestMethod.POST, value = "cluster-restart-needed")
    public ResponseEntity<TsmResponse> clusterRestartNeeded(@Valid @RequestBody TsmRequest request) throws Exception {
        DeploymentsJobParam param = request.getDeployment();

        // Must run before version resolution, because it fills in missing versions; for example, a
        // request naming only a topology version gets its configuration version from
        // m_configurationService.getRequestedVersion().
        param = validateAndFillDeploymentsJobParam(param);

        // Each id is passed with a method reference to the matching service's current requested
        // version, and StaticVersionResolver decides how the id becomes the version string used
        // below.
        String topologyVersion = StaticVersionResolver.resolveIdToVersion(param.getRequestedTopologyVersion(),
                m_topologyService::getRequestedVersion);
        String configVersion = StaticVersionResolver.resolveIdToVersion(param.getRequestedConfigurationVersion(),
                m_configurationService::getRequestedVersion);

        PendingChangesRules.PendingChangeRulesResults results = m_pendingChangesRules.pendingChangesRequireRestart(topologyVersion, configVersion);
        boolean requireRestart = results.requiresRestart();

        // Fresh lists make the response carry empty lists rather than nulls when the rules return
        // no hot keys or service names.
        List<String> hotConfigurationKeys = new ArrayList<>();
        List<String> hotServiceNames = new ArrayList<>();

        if (results.getHotConfigKeys() != null) {
            hotConfigurationKeys.addAll(results.getHotConfigKeys());
            s_logger.debug("Adding hotConfigurationKeys to the result: {}", hotConfigurationKeys);
        }

        if (results.getHotServiceNames() != null) {
            hotServiceNames.addAll(results.getHotServiceNames());
            s_logger.debug("Adding hotServiceNames to the result: {}", hotServiceNames);
        }

        ClusterRestartNeededType restartRequiredType = new ClusterRestartNeededType(requireRestart, hotConfigurationKeys, hotServiceNames);

        s_logger.debug("Changes will {} require restart", (requireRestart ? "" : "not"));

        TsmResponse tsmResponse = new TsmResponse();
        tsmResponse.setClusterRestartNeeded(restartRequiredType);
        return new ResponseEntity<>(tsmResponse, HttpStatus.OK);
    }

    // jobTimeoutSeconds is optional and, when given, must be at least 1; an absent value reaches
    // the job store as Optional.empty().
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> deployments(@Valid @RequestBody TsmRequest request,
                                                   @RequestParam(value = "jobTimeoutSeconds", required = false)
                                                   @Min(1) Integer jobTimeout)
            throws Exception {
        DeploymentsJobParam param = request.getDeployment();

        param = validateAndFillDeploymentsJobParam(param);
        // Runs after filling, so versions that were defaulted from the services are checked for
        // existence as well.
        checkIfVersionsExist(param);

        // The job arguments are positional: topology version, configuration version, then the
        // ignore-node-status set, which is never null after validateAndFillDeploymentsJobParam.
        List<Object> args = Arrays.asList(param.getRequestedTopologyVersion(), param.getRequestedConfigurationVersion(), param
                .getIgnoreNodeStatus());
        AsyncJobType deploymentsJob = m_asyncJobStore.create(JobDefinitions.DeploymentsJob.toString(), args, Optional.ofNullable(jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse("0.5", deploymentsJob, ImmutableMap.of());
    }

    // Mutates and returns the same object. A null parameter fails naming "deployment"; if both
    // versions are null it fails naming both fields; if only one is null, that one is filled from
    // its service.
    private DeploymentsJobParam validateAndFillDeploymentsJobParam(DeploymentsJobParam param) {
        if (param == null) {
            throw badRequest("deployment");
        }
        if (param.getRequestedConfigurationVersion() == null && param.getRequestedTopologyVersion() == null) {
            throw badRequest("requestedConfigurationVersion,requestedTopologyVersion");
        }
        // Check for nulls.
        if (param.getRequestedConfigurationVersion() == null) {
            param.setRequestedConfigurationVersion(m_configurationService.getRequestedVersion());
        }
        if (param.getRequestedTopologyVersion() == null) {
            param.setRequestedTopologyVersion(m_topologyService.getRequestedVersion());
        }
        if (param.getIgnoreNodeStatus() == null) {
            // An absent ignore list becomes an empty set, so the job always receives a collection
            // in third position.
            param.setIgnoreNodeStatus(new HashSet<>());
        }
        return param;
    }

    // Configuration is checked before topology, so when both versions are unknown the
    // RESOURCE_NOT_FOUND error names the configuration version.
    private void checkIfVersionsExist(DeploymentsJobParam param) throws Exception {
        if (!m_configurationService.getUserConfiguration(param.getRequestedConfigurationVersion()).isPresent()) {
            throw new RestException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.summary",
                    "errors.resource_not_found.detail.version", param.getRequestedConfigurationVersion());
        }

        if (!m_topologyService.getTopology(param.getRequestedTopologyVersion()).isPresent()) {
            throw new RestException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.summary",
                    "errors.resource_not_found.detail.version", param.getRequestedTopologyVersion());
        }
    }

    // Builds rather than throws the exception so callers can write "throw badRequest(...)"; the
    // field name goes into the required-field detail message.
    private static RestException badRequest(String invalidParameter) {
        return new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.validation.summary",
                "errors.validation.detail.required_field", invalidParameter);
    }

}
