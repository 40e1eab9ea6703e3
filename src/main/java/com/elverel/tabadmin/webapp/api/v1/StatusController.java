/*
 * Serves read-only GET endpoints under /api/0.5/status for cluster, node, service and instance
 * status. Every handler forwards its path variables, with the fixed API version 0.5, to
 * ITabadminRestService. It then wraps the returned status in a new TsmResponse in which only the
 * one matching field is set.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.elverel.tabadmin.webapp.ITabadminRestService;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = StatusController.BASE_HREF, produces = { MediaType.APPLICATION_XML_VALUE, MediaType.APPLICATION_JSON_VALUE })
public class StatusController {
    private static Logger s_logger = LoggerFactory.getLogger(StatusController.class);

    public static final String BASE_HREF = "/api/0.5/status";

    // The single injected collaborator; every status lookup in this controller goes through it.
    private final ITabadminRestService m_tabadminRestService;

    @Autowired
    public StatusController(ITabadminRestService tabadminRestService) {
        this.m_tabadminRestService = tabadminRestService;
    }

    @RequestMapping(method = RequestMethod.GET)
    public TsmResponse getStatus() throws Exception {
        // With no path of its own, this handler answers at the base path and returns status for
        // the whole cluster.
        ClusterStatusType clusterStatus = m_tabadminRestService.getClusterStatus("0.5");
        TsmResponse rval = new TsmResponse();
        rval.setClusterStatus(clusterStatus);
        return rval;
    }

    // The .+ pattern keeps dots inside nodeId, so Spring does not cut the part after the last dot
    // off as a file extension, and a dotted node id is passed whole; the service and instance
    // routes below do not use this pattern.
    @RequestMapping(value = "nodes/{nodeId:.+}", method = RequestMethod.GET)
    public TsmResponse getNodeStatus(@PathVariable String nodeId) throws Exception {
        NodeStatusType nodeStatus = m_tabadminRestService.getNodeStatus("0.5", nodeId);

        TsmResponse rval = new TsmResponse();
        rval.setNodeStatus(nodeStatus);
        return rval;
    }

    @RequestMapping(value = "nodes/{nodeId}/services/{service}", method = RequestMethod.GET)
    public TsmResponse getServiceStatus(@PathVariable String nodeId, @PathVariable String service)
        throws Exception {
        // Service and instance routes nest under the node path; nodeId, service and instanceId
        // reach the service unchanged and in path order.
        ServiceStatusType serviceStatus = m_tabadminRestService.getServiceStatus("0.5", nodeId, service);

        TsmResponse rval = new TsmResponse();
        rval.setServiceStatus(serviceStatus);
        return rval;
    }

    @RequestMapping(value = "nodes/{nodeId}/services/{service}/{instanceId}", method = RequestMethod.GET)
    public TsmResponse getInstanceStatus(@PathVariable String nodeId, @PathVariable String service,
            @PathVariable String instanceId) throws Exception {
        InstanceStatusType instanceStatus = m_tabadminRestService.getInstanceStatus("0.5", nodeId, service,
                instanceId);

        TsmResponse rval = new TsmResponse();
        rval.setInstanceStatus(instanceStatus);
        return rval;
    }
}
