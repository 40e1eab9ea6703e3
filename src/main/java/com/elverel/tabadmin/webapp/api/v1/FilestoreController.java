/*
 * Serves the filestore endpoints of the REST API under /api/0.5/filestore. Decommission validates
 * an optional node list, defaults its flags to false and queues an asynchronous
 * DecommissionFilestoreJob whose arguments are a flat positional list, then returns the job
 * response. Recommission requires a node list, validates it and recommissions each node
 * synchronously, replying 204 with no body.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.collect.ImmutableMap;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/0.5/filestore", produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
@SuppressFBWarnings(value = "NP_NULL_PARAM_DEREF", justification = "TFS 1198537")
public class FilestoreController {
    private static Logger s_logger = LoggerFactory.getLogger(FilestoreController.class);

    public static final String BASE_HREF = "/api/0.5/filestore";

    // Passed to AsyncJobUtils so job responses report this API version.
    private static final String API_VERSION = "0.5";

    private final FilestoreSupportService m_filestoreSupportService;
    private final AsyncJobStore m_asyncJobStore;

    @Autowired
    public FilestoreController(FilestoreSupportService filestoreSupportService, AsyncJobStore asyncJobStore) {
        m_filestoreSupportService = filestoreSupportService;
        m_asyncJobStore = asyncJobStore;
    }

    // jobTimeoutSeconds must be at least 1 when present; every other parameter is optional and
    // defaulted below.
    @RequestMapping(value = "decommission", method = RequestMethod.POST)
    public ResponseEntity<TsmResponse> decommissionFilestore(@RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout,
                                                             @RequestParam(value = "nodes", required = false) List<String> nodeList,
                                                             @RequestParam(value = "force", required = false) Boolean force,
                                                             @RequestParam(value = "deleteFilestore", required = false) Boolean deleteFilestore,
                                                             HttpServletRequest request)
            throws Exception {
        // Validation happens only when nodes are given; an omitted list skips it and becomes empty
        // further down.
        if (nodeList != null) {
            m_filestoreSupportService.validateFilestoreNodeList(nodeList);
        }
        // Layout is force, deleteFilestore, then each node id as its own element; for example
        // force=true, no deleteFilestore and nodes=a,b give [true, false, "a", "b"], and no nodes
        // gives just the two booleans.
        List<Object> args = new ArrayList<>();
        if (force == null) {
            force = Boolean.FALSE;
        }
        if (deleteFilestore == null) {
            deleteFilestore = Boolean.FALSE;
        }
        if (nodeList == null) {
            nodeList = new ArrayList<>();
        }
        args.add(force);
        args.add(deleteFilestore);
        args.addAll(nodeList);

        // A missing timeout becomes Optional.empty(), leaving the timeout to the job store.
        AsyncJobType decommissionJob = m_asyncJobStore.create(JobDefinitions.DecommissionFilestoreJob.toString(), args, Optional.ofNullable(
                jobTimeout));
        return AsyncJobUtils.makeAsyncJobResponse(API_VERSION, decommissionJob, ImmutableMap.of());
    }

    // Replies 204 No Content on success, since the work finishes within the request.
    @RequestMapping(value = "recommission", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void recommissionFilestore(@RequestParam(value = "nodes", required = true) List<String> nodeList,
                                      HttpServletRequest request)
            throws Exception {
        // The whole list is validated before any node is touched.
        m_filestoreSupportService.validateFilestoreNodeList(nodeList);
        // Nodes are handled in the given order; if recommissionHost throws for one, earlier nodes
        // stay recommissioned and later ones are not attempted.
        for (String nodeId : nodeList) {
            m_filestoreSupportService.recommissionHost(new NodeIdentifier(nodeId));
        }
    }
}
