package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.HttpStatusQueryDataType;
import com.elverel.service.status.NonInteractiveStatusQueryDataType;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * This query service exists for use when a service is commonly in an unavailable state, and the consumer of the Status
 * microservice should not raise an error when such occurs. 
 * 
 * It first checks the Tomcat container status, and only if the container is active does it run the HTTP status
 * query; otherwise the container status is returned.
 *
 */
@Component
public class NonInteractiveStatusQueryService implements IStatusQueryService<NonInteractiveStatusQueryDataType> {

    private final IStatusQueryHelper m_queryHelper;
    private final TomcatContainerStatusQueryService m_tomcatStatusService;
    private final HttpStatusQueryService m_httpService;

    @Autowired
    public NonInteractiveStatusQueryService(IStatusQueryHelper helper, IConfiguration iConfiguration) {
        m_queryHelper = helper;
        m_tomcatStatusService = new TomcatContainerStatusQueryService(helper, iConfiguration);
        m_httpService = new HttpStatusQueryService(helper);
    }

    @Override
    public Optional<ServiceInstanceStatus> execute
            (NonInteractiveStatusQueryDataType statusQueryDataType, ServiceEnvironment environment) {

        // The Tomcat check runs first; the HTTP query runs only if the container reports ACTIVE.
        Optional<ServiceInstanceStatus> tomcatCheck = m_tomcatStatusService.execute(statusQueryDataType, environment);


        // An empty result or any non-ACTIVE state returns the container status unchanged.
        if (!tomcatCheck.isEmpty() && tomcatCheck.get().getProcessStatus().equals(ServiceProcessStatus.ACTIVE)) {
            // Only the path, protocol, host header and GET verb settings are copied into the HTTP
            // query.
            HttpStatusQueryDataType query = new HttpStatusQueryDataType();

            query.setPath(statusQueryDataType.getPath());
            query.setProtocol(statusQueryDataType.getProtocol());
            query.setAddHttpHostHeader(statusQueryDataType.getAddHttpHostHeader());
            query.setUseGetVerb(statusQueryDataType.getUseGetVerb());
            return m_httpService.execute(query, environment);
        }

        return tomcatCheck;
    }
}
