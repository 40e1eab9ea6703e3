/*
 * Serves node records over REST, handing every lookup, id allocation, topology default, update and
 * deletion to the injected NodeInfoService and wrapping each result in a TsmResponse. Single-node
 * reads go through the static getNodeInfoOrThrow helper, which turns an empty lookup into an
 * exception chosen by the caller. Listing takes one of three routes depending on the nodeIds
 * parameter: absent gives a cluster view, "*" gives every node keyed by id, and a comma list
 * filters ids without regard to case. Allocating a node id answers 202 with a Location header
 * built from the new id.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.viewmodels.ClusterNodesType;
import com.elverel.tabadmin.webapp.viewmodels.NodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyDefaultsType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * NodeController is the REST endpoint for Nodes.
 */
@RestController
@RequestMapping(value = "/api/0.5/nodes", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class NodeController {

  private static Logger s_logger = LoggerFactory.getLogger(NodeController.class);

  public static final String BASE_HREF = "/api/0.5/nodes";

  private final NodeInfoService m_nodeInfoService;

  @Autowired
  public NodeController(NodeInfoService nodeInfoService) {
    m_nodeInfoService = nodeInfoService;
  }

  // The ".+" pattern keeps dots in the node id as part of the variable, so Spring's suffix
  // matching does not strip a trailing ".xyz" from the last path segment.
  @RequestMapping(value = "{nodeId:.+}", method = RequestMethod.GET)
  public TsmResponse getNode(@PathVariable String nodeId)
      throws Exception {
    // The supplier is called only when the lookup comes back empty, producing a resource-not-found
    // error whose message arguments carry the requested id.
    NodeInfoType nodeInfo = getNodeInfoOrThrow(m_nodeInfoService, nodeId, () -> new ResourceNotFoundException(RestApiErrorResponseCode.RESOURCE_NOT_FOUND, "errors.resource_not_found.detail.node", new Object[]{nodeId}));
    TsmResponse rval = new TsmResponse();
    rval.setNodeInfo(nodeInfo);
    return rval;
  }

  // Looks up the node including external ones and unwraps the Optional, so callers either get a
  // non-null value or the exception their supplier builds. It is public and static and takes the
  // service as an argument, so any caller can reuse the lookup with its own error.
  public static NodeInfoType getNodeInfoOrThrow(NodeInfoService nodeInfoService, String nodeId, Supplier<RuntimeException> exceptionSupplier) {
    return nodeInfoService.getNodeInfoIncludingExternal(new NodeIdentifier(nodeId)).orElseThrow(exceptionSupplier);
  }

  @RequestMapping(method = RequestMethod.GET)
  public TsmResponse getNodes(
      @RequestParam(value = "nodeIds", required = false)
      String nodeIds,

      @RequestParam(value = "includeExternal", required = false)
      Boolean includeExternal)
          throws Exception {
    TsmResponse response = new TsmResponse();
    // Null-safe unboxing: an absent parameter and an explicit false both give false, whereas
    // unboxing a null Boolean directly would throw NullPointerException.
    boolean shouldIncludeExternal = (includeExternal != null && includeExternal);
    // With no nodeIds the response fills clusterNodes; the other two branches fill nodeInfos
    // instead, so clients must read a different field depending on the query.
    if (nodeIds == null) {
      ClusterNodesType clusterNodes = m_nodeInfoService.getClusterNodes(shouldIncludeExternal);
      response.setClusterNodes(clusterNodes);
    } else if (nodeIds.equals("*")) {
      Map<String, NodeInfoType> nodeIdToNodeInfo = shouldIncludeExternal ?
          m_nodeInfoService.getAllNodeInfoIncludingExternal() :
          m_nodeInfoService.getAllNodeInfo();
      response.setNodeInfos(nodeIdToNodeInfo);
    } else {
      // Split on commas with no trimming, so "node1, node2" yields " node2", which will not equal
      // "node2" even ignoring case. includeExternal has no effect in this branch.
      List<String> clientNodeIds = Arrays.asList(nodeIds.split(","));
      // The service applies this to its own ids; for example "NODE1,node3" matches server ids
      // "node1" and "node3" by scanning the client list for each server id.
      Predicate<String> nodeIdFilter = serverNodeId ->
          clientNodeIds.stream().anyMatch(clientNodeId -> clientNodeId.equalsIgnoreCase(serverNodeId));
      Map<String, NodeInfoType> nodeIdToNodeInfo = m_nodeInfoService.getNodeInfo(nodeIdFilter);
      response.setNodeInfos(nodeIdToNodeInfo);
    }
    return response;
  }

  // The optional request body is never read; the endpoint only allocates the next id.
  @RequestMapping(method = RequestMethod.POST)
  public ResponseEntity<TsmResponse> createNextNodeId(
    @Valid @RequestBody(required = false)
    TsmRequest request)
    throws Exception {

    // Create the next node id and its URI.
    String nextNodeId = m_nodeInfoService.createNextNodeId();
    // The version literal matches the one in BASE_HREF; an id of "node4" gives
    // "/api/0.5/nodes/node4", a relative URI.
    String nodeURI = String.format("/api/%s/nodes/%s", "0.5", nextNodeId);

    // Get the response body
    TsmResponse body = new TsmResponse();
    body.setNodeId(nextNodeId);

    //Get the headers
    HttpHeaders headers = new HttpHeaders();
    // URI construction throws URISyntaxException if the id contains characters illegal in a URI,
    // and that propagates out through the declared throws clause.
    headers.setLocation(new URI(nodeURI));

    // Build and return response
    return new ResponseEntity<TsmResponse>(body, headers, HttpStatus.ACCEPTED); // 202
  }

  // nodeId is followed by more path segments here, so suffix matching cannot cut it and no ".+"
  // pattern is needed.
  @RequestMapping(value = "{nodeId}/defaults/topology", method = RequestMethod.GET)
  public TsmResponse getNodeTopologySmartDefaults(
    @PathVariable
    String nodeId,

    @RequestParam(value = "isBasicTopology", required = false, defaultValue = "false")
    boolean isBasicTopology)
    throws Exception {

    // isBasicTopology is false when the parameter is omitted, by its defaultValue.
    TopologyDefaultsType smartDefaults = m_nodeInfoService.createTopologySmartDefaults(nodeId, isBasicTopology);
    TsmResponse rval = new TsmResponse();
    rval.setTopologyDefaults(smartDefaults);
    return rval;
  }

  @RequestMapping(value = "{nodeId:.+}", method = RequestMethod.POST)
  public TsmResponse createOrUpdateNode(
      @PathVariable
      String nodeId,

      @Valid @RequestBody
      TsmRequest request)
      throws Exception {

    // A body without nodeInfo is rejected with BAD_PARAMS naming the missing field before the
    // service is touched.
    if (request.getNodeInfo() == null) {
      throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.validation.summary", "errors.validation.detail.required_field", new Object[]{"nodeInfo"});
    }

    // The response carries the node info the service returns, not the copy sent in the request.
    NodeInfoType nodeInfo = m_nodeInfoService.createOrUpdateClusterNode(nodeId, request.getNodeInfo());
    TsmResponse rval = new TsmResponse();
    rval.setNodeInfo(nodeInfo);
    return rval;
  }

  @RequestMapping(value = "{nodeId:.+}", method = RequestMethod.DELETE)
  public TsmResponse deleteNode(@PathVariable String nodeId) throws Exception {
    // The service deletes in batches, so the single id is wrapped in a one-element list; success
    // returns an empty TsmResponse.
    m_nodeInfoService.deleteClusterNodes(Collections.singletonList(nodeId));
    return new TsmResponse();
  }
}
