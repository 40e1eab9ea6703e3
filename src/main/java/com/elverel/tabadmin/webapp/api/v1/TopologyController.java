/*
 * Serves the versioned topology REST API under /api/0.5/topologies, returning XML or JSON. Each
 * handler turns a path id into a stored version with resolveTopologyId, reads or changes
 * topologies through TopologyService, and converts results to client objects with
 * TopologyObjectsFactory. Handlers that write the pending topology, or check it against a
 * configuration, build their reply with createValidatedTopologyResponse, which attaches constraint
 * violations and localizes the response for the request locale. The pending topology may only be
 * written through the "pending" id, and a pending topology must exist before it is promoted.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.Lists;
import com.elverel.core.localization.ILocalizedStrings;
import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ViewModelLocalizationVisitor;
import com.elverel.tabadmin.webapp.topology.SetPendingTopologyResult;
import com.elverel.tabadmin.webapp.topology.TopologyDiffHelper;
import com.elverel.tabadmin.webapp.topology.TopologyObjectsFactory;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.LinkType;
import com.elverel.tabadmin.webapp.viewmodels.LinksType;
import com.elverel.tabadmin.webapp.viewmodels.TopologyVersionType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;
import com.elverel.tabadmin.webapp.viewmodels.ViolatedTopologyConstraintsType;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller handling requests related to Topology including creating, updating, and retrieving
 * the topology as well as initiating changes.
 */
@RestController
@RequestMapping(
        value = "/api/0.5/topologies",
        produces = {MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE})
public class TopologyController {
    // Prefix for every href this controller builds; it repeats the class-level request mapping, so
    // the two must change together.
    public static final String BASE_HREF = "/api/0.5/topologies";
    private static final Logger LOGGER = LoggerFactory.getLogger(TopologyController.class);

    private final TopologyService m_topologyService;

    // Logger used by patchPendingTopology to report how many nodes a diff contains.
    private static Logger s_logger = LoggerFactory.getLogger(TopologyController.class);
    private final ILocalizedStrings m_localizedStrings;
    private final ConfigurationService m_configurationService;
    private final TopologyDiffHelper m_topologyDiffHelper;

    @Autowired
    public TopologyController(TopologyService topologyService, ILocalizedStrings localizedStrings,
                              ConfigurationService configurationService,
                              TopologyDiffHelper topologyDiffHelper) {
        m_topologyService = topologyService;
        m_localizedStrings = localizedStrings;
        m_configurationService = configurationService;
        m_topologyDiffHelper = topologyDiffHelper;
    }

    // Lists one link per stored version, then the two fixed ids. For example, versions "3" and "4"
    // give hrefs /api/0.5/topologies/3 and /api/0.5/topologies/4, followed by
    // /api/0.5/topologies/requested and /api/0.5/topologies/pending.
    @RequestMapping(method = RequestMethod.GET)
    public TsmResponse listVersions() throws Exception {
        LinksType links = new LinksType();

        for (String version : m_topologyService.getVersions()) {
            LinkType link = new LinkType();
            link.setName(version);
            link.setHref(String.format("%s/%s", BASE_HREF, version));
            links.getItems().add(link);
        }

        LinkType requested = new LinkType();
        requested.setName("requested");
        requested.setHref(String.format("%s/%s", BASE_HREF, "requested"));

        LinkType pending = new LinkType();
        pending.setName("pending");
        pending.setHref(String.format("%s/%s", BASE_HREF, "pending"));

        // The fixed "requested" and "pending" links are added after the loop, so they always come
        // last.
        links.addItems(requested, pending);

        TsmResponse response = new TsmResponse();
        response.setLinks(links);
        return response;
    }

    // Resolves the id and deletes that version, answering 204 with no body. No existence check
    // runs here; what happens for a missing version depends on TopologyService.deleteTopology.
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(method = RequestMethod.DELETE, value = "{topologyId}")
    public void delete(@PathVariable String topologyId) throws Exception {
        String topologyVersion = resolveTopologyId(topologyId);
        m_topologyService.deleteTopology(topologyVersion);
    }

    @RequestMapping(method = RequestMethod.POST, value = "{topologyId}/promote")
    public TsmResponse promote(@PathVariable String topologyId) throws Exception {
        // Only "pending" may be promoted, compared ignoring case. The existence check comes first,
        // so a missing pending topology gives 404 rather than 405.
        validateTopologyId(topologyId, "pending");

        // The reply carries only the version string the promotion produced, not the topology
        // itself.
        String toVersion = m_topologyService.promotePendingChanges();

        TsmResponse response = new TsmResponse();
        response.setVersion(toVersion);
        return response;
    }

    @RequestMapping(method = RequestMethod.GET, value = "{topologyId}/version")
    public TsmResponse getRequestedVersion(@PathVariable String topologyId) throws Exception {
        // Only the "requested" id is accepted. The version comes straight from the service, not
        // from the resolved id.
        validateTopologyId(topologyId, "requested");

        TsmResponse response = new TsmResponse();
        response.setVersion(m_topologyService.getRequestedVersion());

        return response;
    }

    @RequestMapping(method = RequestMethod.GET, value = "{topologyId}")
    public TsmResponse getTopology(@PathVariable String topologyId) throws Exception {
        VersionedTopology topology = getVersionedTopology(topologyId);
        TsmResponse response = new TsmResponse();
        // A null node filter asks the factory for every node of the topology.
        TopologyVersionType newTopology =
                TopologyObjectsFactory.convertVersionedTopologyToClientObject(
                        "0.5", topologyId, topology, null);
        response.setTopologyVersion(newTopology);

        return response;
    }

    @RequestMapping(method = RequestMethod.GET, value = "{topologyId}/nodes/{nodeId}")
    public TsmResponse getTopologyNode(@PathVariable String topologyId,
                                       @PathVariable String nodeId) throws Exception {
        VersionedTopology topology = getVersionedTopology(topologyId);
        TsmResponse response = new TsmResponse();
        // The node id is lower-cased before filtering, so a request for "NodeA" filters on
        // "nodea". The single-element list limits the output to that node.
        TopologyVersionType newTopology =
                TopologyObjectsFactory.convertVersionedTopologyToClientObject(
                        "0.5",
                        topologyId,
                        topology,
                        Lists.newArrayList(nodeId.toLowerCase()));
        response.setTopologyVersion(newTopology);

        return response;
    }

    @RequestMapping(method = RequestMethod.PUT, value = "{topologyId}")
    public TsmResponse setPendingTopology(@PathVariable String topologyId,
                                          @Valid @RequestBody TsmRequest request,
                                          @RequestParam(required = false, defaultValue = "false")
                                          boolean removeMissingNodes,
                                          HttpServletRequest httpServletRequest) throws Exception {
        // A missing topologyVersion is rejected with a bad-parameter error before any lookup, so
        // an empty body never reaches the service.
        if (request.getTopologyVersion() == null) {
            throw new BadParameterException("errors.validation.detail.required_field", "topologyVersion");
        }

        // The path id must name an existing topology and equal "pending" ignoring case. The
        // resolved "pending" version then labels the topology built from the request.
        validateTopologyId(topologyId, "pending");
        String pending = resolveTopologyId("pending");

        // removeMissingNodes defaults to false and is passed through unchanged. The result holds
        // both the stored topology and the constraints it violates.
        SetPendingTopologyResult result =
                m_topologyService.updatePendingTopology(TopologyObjectsFactory.getTopologyFromRequest(pending,
                        request.getTopologyVersion()), removeMissingNodes);
        TopologyVersionType topologyVersionType = TopologyObjectsFactory
                .convertVersionedTopologyToClientObject("0.5", pending,
                        result.getVersionedTopology(), null);
        List<ViolatedTopologyConstraint> violations = result.getViolatedConstraints();

        return createValidatedTopologyResponse(topologyVersionType, violations, httpServletRequest
                .getLocale(), m_localizedStrings);
    }

    // Both ids are resolved and loaded before diffing. If either is missing, a 404 names the id as
    // the client sent it.
    @RequestMapping(method = RequestMethod.GET, value = "{fromTopologyId}/diff/{toTopologyId}")
    public TsmResponse getTopologyDiff(@PathVariable String fromTopologyId,
                                       @PathVariable String toTopologyId)
            throws Exception {
        VersionedTopology fromTopology = getVersionedTopology(fromTopologyId);
        VersionedTopology toTopology = getVersionedTopology(toTopologyId);

        Map<String, NodeTopologyDiff> diffResult = m_topologyDiffHelper.getTopologyDiff(fromTopology,
                toTopology);

        TsmResponse response = new TsmResponse();
        // The href echoes the raw path ids, not the resolved versions, so /pending/diff/requested
        // keeps those words.
        TopologyVersionType diff =
                new TopologyVersionType().setHref(String.format("%s/%s/diff/%s", BASE_HREF,
                        fromTopologyId, toTopologyId));
        // The factory converts the diff map to client nodes, which are merged into the empty node
        // map of the new TopologyVersionType.
        diff.getNodes().putAll(TopologyObjectsFactory.convertDiffObjectToClientObject(diffResult));
        response.setTopologyVersion(diff);

        return response;
    }

    // Bound to the literal path "pending", so validateTopologyId is not called. The body holds
    // only the nodes to change, which are applied as a diff to the current pending topology.
    @RequestMapping(method = RequestMethod.PATCH, value = "pending")
    public TsmResponse patchPendingTopology(@Valid @RequestBody TsmRequest request,
                                            HttpServletRequest httpServletRequest)
            throws Exception {
        TopologyVersionType topologyVersionType = request.getTopologyVersion();
        if (topologyVersionType == null) {
            throw new BadParameterException("errors.validation.detail.required_field", "topologyVersion");
        }
        s_logger.debug("Applying topology diff containing {} nodes to the pending topology",
                topologyVersionType.getNodes().size());
        // The client nodes become a map of per-node diffs, which the service merges into the
        // pending topology.
        Map<String, NodeTopologyDiff> nodeDiffs =
                TopologyObjectsFactory.convertClientObjectToDiff(topologyVersionType);

        SetPendingTopologyResult result = m_topologyService.applyDiffToPending(nodeDiffs);

        // The merged topology is labelled with the literal id "pending", not a resolved version.
        TopologyVersionType mergedTopologyType = TopologyObjectsFactory
                .convertVersionedTopologyToClientObject("0.5",
                        "pending", result.getVersionedTopology(), null);
        List<ViolatedTopologyConstraint> violations = result.getViolatedConstraints();

        return createValidatedTopologyResponse(mergedTopologyType, violations,
                httpServletRequest.getLocale(), m_localizedStrings);
    }

    // Checks a stored topology against a configuration version. The configurationVersion query
    // parameter is required, and it is resolved against the configuration service's requested
    // version.
    @RequestMapping(method = RequestMethod.GET, value = "{topologyId}/violations")
    public TsmResponse validateTopology(@PathVariable String topologyId,
                                        @RequestParam(name = "configurationVersion")
                                        String configId,
                                        HttpServletRequest httpServletRequest)
            throws Exception {
        String topologyVersion = resolveTopologyId(topologyId);
        String configVersion = resolveConfigId(configId);

        // The already resolved version goes through getVersionedTopology, which resolves it again,
        // so a 404 here names the resolved version rather than the raw path id.
        VersionedTopology topology = getVersionedTopology(topologyVersion);
        List<ViolatedTopologyConstraint> violations = m_topologyService.validateTopology(topology, configVersion);
        TopologyVersionType topologyType = TopologyObjectsFactory
                .convertVersionedTopologyToClientObject("0.5", topologyVersion, topology, null);

        return createValidatedTopologyResponse(topologyType, violations,
                httpServletRequest.getLocale(), m_localizedStrings);
    }

    /**
     * Constructs a TSM Rest API REST Response object containing a topology object and a list of
     * contraint violations in that topology.
     * @return TsmResponse The REST response object.
     */
    public static TsmResponse createValidatedTopologyResponse(
            TopologyVersionType topologyVersionType,
            List<ViolatedTopologyConstraint> violations,
            Locale locale,
            ILocalizedStrings localizedStrings) {
        // Public and static so it can build a reply from results computed elsewhere; it reads no
        // controller state.
        TsmResponse response = new TsmResponse();
        response.setTopologyVersion(topologyVersionType);

        // Violations are converted to client objects before localization, so their message keys
        // are localized along with the topology.
        ViolatedTopologyConstraintsType constraintsType =
                TopologyObjectsFactory.convertViolatedTopologyConstraintsToClientObject(violations);
        response.setViolatedTopologyConstraints(constraintsType);

        // manually localize any strings contained in the response
        ViewModelLocalizationVisitor visitor =
                new ViewModelLocalizationVisitor(localizedStrings, locale);
        // The visitor localizes the response in place for the given locale. It must run after both
        // the topology and the violations are set, or strings added later would stay unlocalized.
        response.accept(visitor);


        return response;
    }

    // Resolves the id, then unwraps the service's Optional. An empty result becomes a 404 naming
    // the id exactly as passed in.
    private VersionedTopology getVersionedTopology(String topologyId)
            throws Exception {
        final String topoVersion = resolveTopologyId(topologyId);
        Optional<VersionedTopology> topology = m_topologyService.getTopology(topoVersion);
        if (topology.isPresent()) {
            return topology.get();
        } else {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", topologyId);
        }
    }

    private String resolveTopologyId(String topologyId) {
        // Hands the resolver the topology service's getRequestedVersion as a supplier, so the
        // resolver can consult the requested version when mapping the id.
        return StaticVersionResolver.resolveIdToVersion(topologyId, m_topologyService::getRequestedVersion);
    }

    private String resolveConfigId(String configId) {
        // Same resolution as for topologies, but consults the configuration service's requested
        // version.
        return StaticVersionResolver.resolveIdToVersion(configId, m_configurationService::getRequestedVersion);
    }

    // Fails with 404 if the resolved id has no topology. Otherwise it fails with 405 unless the
    // raw id equals allowedTopologyId ignoring case, so "PENDING" passes where "pending" is
    // allowed.
    private void validateTopologyId(String topologyId, String allowedTopologyId) throws Exception {
        if (!m_topologyService.getTopology(resolveTopologyId(topologyId)).isPresent()) {
            throw new ResourceNotFoundException("errors.resource_not_found.detail.version", topologyId);
        }
        if (!allowedTopologyId.equalsIgnoreCase(topologyId)) {
            throw new RestException(RestApiErrorResponseCode.METHOD_NOT_ALLOWED, "errors.method_not_allowed.summary",
                    "errors.method_not_allowed.detail");
        }
    }
}
