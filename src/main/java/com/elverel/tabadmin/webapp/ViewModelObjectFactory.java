/*
 * Static helpers that build JAXB view-model objects for REST responses. Error responses use one
 * shared ObjectFactory: an ErrorType holding the numeric error code, summary and detail is wrapped
 * in a TsmResponse. Link and status objects are built with plain constructors and given a single
 * identifying field. The private constructor means the class can't be instantiated.
 */
package com.elverel.tabadmin.webapp;

import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ErrorType;
import com.elverel.tabadmin.webapp.viewmodels.InstanceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.LinkType;
import com.elverel.tabadmin.webapp.viewmodels.NodeStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ObjectFactory;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStatusType;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

public final class ViewModelObjectFactory {

    // JAXB portable objects factory
    private static final ObjectFactory OBJECT_FACTORY;

    //Initialize static members
    static {
        OBJECT_FACTORY = new ObjectFactory();
    }

    private ViewModelObjectFactory() {
        //prevent instantiation of this class
    }

    /**
     * Creates a TsmResponse view model with ErrorType subtype.
     *
     * @param errorCode Corresponding error code with HTTP status code.
     * @param summary Error summary
     * @param detail Error detail
     * @return TsmResponse view model
     */
    public static TsmResponse createErrorResponse(RestApiErrorResponseCode errorCode, String summary, String detail){
        ErrorType errorViewModel = OBJECT_FACTORY.createErrorType();
        // Stores the full code value rather than the HTTP status. For example, BAD_PARAMS stores
        // 400505, whereas getHttpStatus would give 400 (400505 / 1000).
        errorViewModel.setCode(errorCode.getValue());
        errorViewModel.setSummary(summary);
        errorViewModel.setDetail(detail);

        TsmResponse responseViewModel = OBJECT_FACTORY.createTsmResponse();
        responseViewModel.setError(errorViewModel);

        return responseViewModel;
    }

    public static LinkType createLink(String href, String name) {
        final LinkType rval = new LinkType();
        rval.setHref(href);
        rval.setName(name);
        return rval;
    }

    public static ClusterStatusType createClusterStatus(final String version) {
        final ClusterStatusType clusterStatus = new ClusterStatusType();
        // Builds the href from the version, so a version of "v1" gives "/api/v1/status".
        clusterStatus.setHref(String.format("/api/%s/status", version));
        return clusterStatus;
    }

    public static NodeStatusType createNodeStatus(final String version, final String hostname) {
        final NodeStatusType nodeStatus = new NodeStatusType();
        nodeStatus.setNodeId(hostname);
        return nodeStatus;
    }

    public static ServiceStatusType createServiceStatus(final String version, final String service) {
        final ServiceStatusType serviceStatus = new ServiceStatusType();
        serviceStatus.setServiceName(service);
        return serviceStatus;
    }

    public static InstanceStatusType createServiceInstanceStatus(final String version, final int instanceId) {
        final InstanceStatusType instanceStatus = new InstanceStatusType();
        // The numeric id is stored as text, so an instanceId of 3 becomes "3".
        instanceStatus.setInstanceId(String.valueOf(instanceId));
        return instanceStatus;
    }
}
