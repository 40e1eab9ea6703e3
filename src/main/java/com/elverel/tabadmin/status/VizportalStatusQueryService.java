package com.elverel.tabadmin.status;

import com.elverel.frameworks.monitoringshim.Monitoring;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.HttpRestStatusFactory;
import com.elverel.service.status.HttpWithDependenciesStatusQueryDataType;
import com.elverel.service.status.IStatusMonitor;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.rest.DependencyStatusResponse;
import com.elverel.service.status.rest.ServiceState;
import com.elverel.service.status.rest.ServiceStatusResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link IStatusQueryService}
 * <p>
 * Returns a {@link ServiceInstanceStatus} based on the results from querying the Vizportal service's health check endpoint.
 * </p>
 */
@Component
public class VizportalStatusQueryService implements IStatusQueryService<HttpWithDependenciesStatusQueryDataType> {

    /**
     * Built once in the constructor and reused for every query, so each call only creates a new
     * monitor from it.
     */
    private final HttpStatusMonitorCreator m_httpStatusMonitorCreator;

    // Serialisable keys for reporting downed dependencies
    final static String SERVICE_DEPENDENCY_DOWN_KEY = "service_dependency_down";
    /**
     * These keys name the attributes of the monitoring event sent for each dependency found DOWN;
     * renaming them changes what consumers of that event receive.
     */
    final static String SERVICE_DEPENDENCY_IDENTITY_KEY = "service_identity";
    final static String SERVICE_DEPENDENCY_FIRST_PROBE_KEY = "service_first_probe_time";
    final static String SERVICE_DEPENDENCY_LAST_PROBE_KEY = "service_last_probe_time";
    final static String SERVICE_DEPENDENCY_LAST_PROBE_EXPIRATION_KEY = "service_last_probe_expiration_time";
    final static String SERVICE_DEPENDENCY_PROBE_MESSAGE_KEY = "service_probe_message";

    private static final Logger LOGGER = LoggerFactory.getLogger(VizportalStatusQueryService.class);

    @Autowired
    public VizportalStatusQueryService(IStatusQueryHelper helper) {
        m_httpStatusMonitorCreator = new HttpStatusMonitorCreator(helper);
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(HttpWithDependenciesStatusQueryDataType data, ServiceEnvironment environment) {
        ServiceInstanceStatus status;
        try {
            // A new monitor is made on every call with a fresh status factory, so no response
            // state carries over between queries.
            final IStatusMonitor<Optional<ServiceStatusResponse>> monitor =
                    m_httpStatusMonitorCreator.create(new HttpRestStatusFactory(), data, environment);
            final Optional<ServiceStatusResponse> monitorResponse = monitor.getStatus();
            // An empty response means the endpoint gave no answer, which is reported as DOWN
            // rather than as unavailable.
            if (!monitorResponse.isPresent()) {
                LOGGER.warn("Vizportal status unreachable");
                return Optional.of(ServiceInstanceStatusBuilder.newInstance().withProcessStatus(ServiceProcessStatus.DOWN).build());
            }
            final ServiceStatusResponse serviceStatusResponse = monitorResponse.get();

            // Dependency alerts are sent before the overall state is judged, so they go out
            // whether Vizportal itself is up or down.
            if (data.getAlertIfDependenciesDown()) {
                alertIfDependenciesDown(serviceStatusResponse);
            }

            // Any state other than DOWN counts as ACTIVE.
            if (serviceStatusResponse.getStatus() == ServiceState.DOWN) {
                LOGGER.warn("Vizportal down at {}", serviceStatusResponse.getStatusTime());
                status = ServiceInstanceStatusBuilder.newInstance().withProcessStatus(ServiceProcessStatus.DOWN).build();
            } else {
                status = ServiceInstanceStatusBuilder.newInstance().withProcessStatus(ServiceProcessStatus.ACTIVE).build();
            }
        } catch (Exception e) {
            // Any failure while building the monitor or reading its status becomes
            // STATUS_UNAVAILABLE, with the exception message as the detail, and is never thrown to
            // the caller.
            LOGGER.warn("Exception while trying to fetch status: {}", e.getMessage());
            status = ServiceInstanceStatusBuilder
                    .newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage(e.getMessage())
                    .build();
        }
        // Every path returns a present value; the Optional is never empty from this method.
        return Optional.of(status);
    }

    /**
     * Visits the dependencies of the ServiceStatusReponse and checks their last-known state. If last reported state is DOWN, report it to server.
     * @param serviceStatusResponse
     */
    private void alertIfDependenciesDown(final ServiceStatusResponse serviceStatusResponse) {
        // If no dependenies to process, just return
        if (serviceStatusResponse == null) {
            return;
        }

        // The dependency list may be null or empty, and both mean there is nothing to alert on.
        List<Map<String, List<DependencyStatusResponse>>> dependencies = serviceStatusResponse.getDependencies();
        if (dependencies == null || dependencies.size() < 1) {
            return;
        }

        // Each item in the dependency list is a {service name, history of dependency status} tuple.
        // Check the most recent status of each item to determine if the dependency is in a DOWN state.
        // Visit the dependency object  to get more information. If DOWN, report to server.
        for (Map<String, List<DependencyStatusResponse>> dependencyStatus : dependencies) {
            // One map may hold several services, and each one is checked on its own.
            for (String serviceName: dependencyStatus.keySet()) {
                // Check last-known probe status
                List<DependencyStatusResponse> recentStatuses = dependencyStatus.get(serviceName);
                // A service with a null or empty history is skipped, not treated as down.
                if (recentStatuses == null || recentStatuses.size() <= 0) {
                    continue;
                }
                // Only the first entry of the history is taken as the most recent probe; older
                // entries are ignored.
                DependencyStatusResponse statusResponse = recentStatuses.get(0);
                if (statusResponse.getStatus() == ServiceState.DOWN) {
                    reportDependencyDown(serviceName, recentStatuses.get(0));
                }
            }
        }
    }

    /**
     * Sends a monitoring event detailing a downed service dependency
     * @see Monitoring#addEvent
     * @param serviceName
     * @param dependencyStatusResponse
     */
    private void reportDependencyDown(String serviceName, DependencyStatusResponse dependencyStatusResponse) {
        // Reporting failures are logged and swallowed, so one failed event neither stops the
        // remaining dependencies nor changes the returned status.
        try {
            Map<String, Object> serviceAttributes = new HashMap<>();
            serviceAttributes.put(SERVICE_DEPENDENCY_IDENTITY_KEY, serviceName);
            serviceAttributes.put(SERVICE_DEPENDENCY_FIRST_PROBE_KEY, dependencyStatusResponse.getFirstProbeTime());
            serviceAttributes.put(SERVICE_DEPENDENCY_LAST_PROBE_KEY, dependencyStatusResponse.getLastProbeTime());
            serviceAttributes.put(SERVICE_DEPENDENCY_LAST_PROBE_EXPIRATION_KEY, dependencyStatusResponse.getExpirationTime());
            serviceAttributes.put(SERVICE_DEPENDENCY_PROBE_MESSAGE_KEY, dependencyStatusResponse.getProbeResult());
            Monitoring.addEvent(SERVICE_DEPENDENCY_DOWN_KEY, serviceAttributes);
        } catch (Exception e) {
            LOGGER.error("Failed to report service event. Exception occurred.", e);
        }
    }

}
