/*
 * Reads and writes port settings at four scopes through ServicePortsService: the whole cluster,
 * one node, one service on a node, and one numbered instance of that service. Each PUT first
 * rejects a body whose section for that scope is null, then stores the new ports, then creates a
 * ReconfigureJob in the AsyncJobStore and returns the response AsyncJobUtils builds for it.
 * Because of this order, a failure while storing ports means no job is created. GETs only wrap the
 * service's port object in a TsmResponse. The optional jobTimeoutSeconds parameter, annotated
 * @Min(1), is passed to job creation as an Optional.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.ImmutableMap;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ClusterPortsType;
import com.elverel.tabadmin.webapp.viewmodels.InstancePortsType;
import com.elverel.tabadmin.webapp.viewmodels.NodePortsType;
import com.elverel.tabadmin.webapp.viewmodels.ServicePortsType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.util.Optional;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * PortController is the REST endpoint for configuring ports
 */
@RestController
@RequestMapping(value = "/api/0.5/ports", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class PortController {

  private static Logger s_logger = LoggerFactory.getLogger(PortController.class);

  // Passed to AsyncJobUtils when building job responses; it matches the version segment in the
  // request mappings.
  private static final String API_VERSION = "0.5";

  public static final String BASE_HREF = "/api/0.5/ports";

  private final ServicePortsService m_servicePortsService;
  private final com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore m_asyncJobStore;

  @Autowired
  public PortController(ServicePortsService servicePortsService, AsyncJobStore asyncJobStore) {
    m_servicePortsService = servicePortsService;
    m_asyncJobStore = asyncJobStore;
  }

  // PUT on the base path replaces the cluster-wide port set and schedules a reconfiguration.
  @RequestMapping(method = RequestMethod.PUT)
  public ResponseEntity<TsmResponse> setPorts(
      @RequestBody
      TsmRequest tsmRequest,

      @RequestParam(value = "jobTimeoutSeconds", required = false)
      @Min(1)
      Integer jobTimeout)
      throws Exception {

    // Only the clusterPorts section is consulted, so a body carrying just nodePorts is rejected
    // here; the error is logged before the RestException is thrown.
    if (tsmRequest.getClusterPorts() == null) {
      s_logger.error("Request has no content for ClusterPorts.");
      throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED, "errors.request_content_not_allowed.summary", "errors.request_content_not_allowed.detail");
    }

    // Ports are stored before the job is created; if this call throws, no reconfigure job exists.
    m_servicePortsService.setClusterPorts(tsmRequest.getClusterPorts());

    // Optional.ofNullable turns a missing jobTimeoutSeconds into Optional.empty, while
    // jobTimeoutSeconds=600 becomes Optional.of(600); the job type is passed by its enum name.
    AsyncJobType reconfigure = m_asyncJobStore.create(JobDefinitions.ReconfigureJob.toString(), Optional.ofNullable(jobTimeout));
    // An empty map is passed, so the response carries no extra values beyond the job itself.
    return AsyncJobUtils.makeAsyncJobResponse(API_VERSION, reconfigure, ImmutableMap.of());
  }

  // ".+" keeps dots in the final node-id segment from being treated as a file suffix.
  @RequestMapping(value = "nodes/{nodeId:.+}", method = RequestMethod.PUT)
  public ResponseEntity<TsmResponse> setNodePorts(
      @PathVariable
      String nodeId,

      @RequestBody
      TsmRequest tsmRequest,

      @RequestParam(value = "jobTimeoutSeconds", required = false)
      @Min(1)
      Integer jobTimeout)
      throws Exception {

    if (tsmRequest.getNodePorts() == null) {
      s_logger.error("Request has no content for NodePorts.");
      throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED, "errors.request_content_not_allowed.summary", "errors.request_content_not_allowed.detail");
    }
    // The node comes from the path, not from anything inside the request body.
    m_servicePortsService.setNodePorts(nodeId, tsmRequest.getNodePorts());

    // Every successful PUT creates a new job; repeated calls are not merged into one.
    AsyncJobType reconfigure = m_asyncJobStore.create(JobDefinitions.ReconfigureJob.toString(), Optional.ofNullable(jobTimeout));
    return AsyncJobUtils.makeAsyncJobResponse(API_VERSION, reconfigure, ImmutableMap.of());
  }

  // Ports for one service on one node; both identifiers come from the path.
  @RequestMapping(value = "nodes/{nodeId}/services/{serviceName}", method = RequestMethod.PUT)
  public ResponseEntity<TsmResponse> setServicePorts(
      @PathVariable
      String nodeId,

      @PathVariable
      String serviceName,

      @RequestBody
      TsmRequest tsmRequest,

      @RequestParam(value = "jobTimeoutSeconds", required = false)
      @Min(1)
      Integer jobTimeout)
      throws Exception {
    if (tsmRequest.getServicePorts() == null) {
      s_logger.error("Request has no content for ServicePorts.");
      throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED, "errors.request_content_not_allowed.summary", "errors.request_content_not_allowed.detail");
    }

    m_servicePortsService.setServicePorts(nodeId, serviceName, tsmRequest.getServicePorts());

    AsyncJobType reconfigure = m_asyncJobStore.create(JobDefinitions.ReconfigureJob.toString(), Optional.ofNullable(jobTimeout));
    return AsyncJobUtils.makeAsyncJobResponse(API_VERSION, reconfigure, ImmutableMap.of());
  }

  // instanceId binds as an Integer, so a non-numeric segment fails conversion before this method
  // runs.
  @RequestMapping(value = "nodes/{nodeId}/services/{serviceName}/{instanceId}", method = RequestMethod.PUT)
  public ResponseEntity<TsmResponse> setInstancePorts(
      @PathVariable
      String nodeId,

      @PathVariable
      String serviceName,

      @PathVariable
      Integer instanceId,

      @RequestBody
      TsmRequest tsmRequest,

      @RequestParam(value = "jobTimeoutSeconds", required = false)
      @Min(1)
      Integer jobTimeout)
      throws Exception {
    // Same null-section guard as the other setters, checked against instancePorts.
    if (tsmRequest.getInstancePorts() == null) {
      s_logger.error("Request has no content for InstancePorts.");
      throw new RestException(RestApiErrorResponseCode.REQUEST_CONTENT_NOT_ALLOWED, "errors.request_content_not_allowed.summary", "errors.request_content_not_allowed.detail");
    }

    // Node, service and instance together select which port entry is replaced.
    m_servicePortsService.setInstancePorts(nodeId, serviceName, instanceId, tsmRequest.getInstancePorts());

    // Each instance-level change also triggers a full ReconfigureJob, the same job type used at
    // every scope.
    AsyncJobType reconfigure = m_asyncJobStore.create(JobDefinitions.ReconfigureJob.toString(), Optional.ofNullable(jobTimeout));
    return AsyncJobUtils.makeAsyncJobResponse(API_VERSION, reconfigure, ImmutableMap.of());
  }

  // Returns the port settings of the whole cluster as currently held by the service.
  @RequestMapping(method = RequestMethod.GET)
  public TsmResponse getPorts()
      throws Exception {
    ClusterPortsType clusterPortsType = m_servicePortsService.getClusterPorts();

    TsmResponse rval = new TsmResponse();
    rval.setClusterPorts(clusterPortsType);
    return rval;
  }

  @RequestMapping(value = "nodes/{nodeId:.+}", method = RequestMethod.GET)
  public TsmResponse getNodePorts(
      @PathVariable
      String nodeId)
      throws Exception {
    // Uses the same dotted-id-safe path pattern as the matching PUT.
    NodePortsType nodePorts = m_servicePortsService.getNodePorts(nodeId);

    TsmResponse rval = new TsmResponse();
    rval.setNodePorts(nodePorts);
    return rval;
  }

  @RequestMapping(value = "nodes/{nodeId}/services/{serviceName}", method = RequestMethod.GET)
  public TsmResponse getServicePorts(
      @PathVariable
      String nodeId,

      @PathVariable
      String serviceName)
      throws Exception {
    // Read counterpart of setServicePorts, addressed by the same node and service path.
    ServicePortsType servicePorts = m_servicePortsService.getServicePorts(nodeId, serviceName);

    TsmResponse rval = new TsmResponse();
    rval.setServicePorts(servicePorts);
    return rval;
  }

  @RequestMapping(value = "nodes/{nodeId}/services/{serviceName}/{instanceId}", method = RequestMethod.GET)
  public TsmResponse getInstancePorts(
      @PathVariable
      String nodeId,

      @PathVariable
      String serviceName,

      @PathVariable
      Integer instanceId)
      throws Exception {
    // Read counterpart of setInstancePorts; the instance id is the numeric last path segment.
    InstancePortsType instancePorts = m_servicePortsService.getInstancePorts(nodeId, serviceName, instanceId);

    TsmResponse rval = new TsmResponse();
    rval.setInstancePorts(instancePorts);
    return rval;
  }
}
