/*
 * Sends telemetry when the status watcher times out: one event per node and service pair in the
 * result's not-reached map, each tagged with the wait's id, the node, the service's base name,
 * instance and version, and the failure reason. All building and sending runs inside a catch-all,
 * so a telemetry failure is logged and does not reach the caller.
 */
package com.elverel.tabadmin.webapp.impl.status;

import com.elverel.service.CurrentDeploymentState;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.IsInRequestedStateResult;
import com.elverel.telemetry.client.ProductUsageEvent;
import com.elverel.telemetry.client.TelemetryEventCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for building a {@link ProductUsageEvent} out of the status watcher's result when it encounters a timeout
 */
public class ServiceStatusWatcherTelemetryReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceStatusWatcherTelemetryReporter.class);
    /**
     * Used as the category of every event this class builds.
     */
    private static final String ERROR_TABLE_NAME = "service_status_error";

    private final IConfiguration m_config;

    public ServiceStatusWatcherTelemetryReporter(IConfiguration config) {
        m_config = config;
    }

    /**
     * Report errors on each of the services that failed to reach their expected state as
     * identified in the passed result.
     * @param result This contains the services' states that we need to report error info on
     */
    public void reportTelemetryOnServiceTimeoutSafe(ServiceStatusWatcher.InternalResult result) {
        // A failure partway through leaves events already sent as sent and drops the rest.
        runCatchingExceptions(() -> {
            TSMTelemetryReporter reporter = new TSMTelemetryReporter(m_config);
            List<ProductUsageEvent> servicesToReport = getServicesInUnexpectedStateEvents(result);
            // The wait id is logged and also set as error_id on each event, so log lines and
            // events can be matched.
            LOGGER.info("Failed wait id: {}", result.m_idOfWait);
            servicesToReport.forEach(reporter::reportEventOnPremOnlyIgnoreClusterIdCheck);
        });
    }

    private List<ProductUsageEvent> getServicesInUnexpectedStateEvents(ServiceStatusWatcher.InternalResult result) {
        List<ProductUsageEvent> servicesInErrorState = new ArrayList<>();

        // forEach visits each node and instance pair, giving one event per failing service
        // instance rather than one per node.
        result.m_servicesNotReachedExpectedState.forEach((nodeId, instanceResult) -> {
            ProductUsageEvent stalledServiceEvent = new ProductUsageEvent(new TelemetryEventCategory(ERROR_TABLE_NAME));

            stalledServiceEvent.setProperty("error_id", result.m_idOfWait);
            stalledServiceEvent.setProperty("node_id", nodeId.getId());

            ServiceIdentity failedServiceId = instanceResult.m_instanceTopology.m_serviceIdentity;
            stalledServiceEvent.setProperty("base_service_name", failedServiceId.getBaseName());
            stalledServiceEvent.setProperty("instance", failedServiceId.getInstanceId());
            stalledServiceEvent.setProperty("service_version", failedServiceId.getVersion());

            IsInRequestedStateResult failureReason = instanceResult.m_isInRequestedStateResult;
            stalledServiceEvent.setProperty("failure_reason", failureReason.name());

            // Only FailedState and Status add failure_reason_detail; other reasons carry
            // failure_reason alone. For FailedState a transition state is reported by its
            // associated error state when there is one, matching the error message text.
            if (failureReason == IsInRequestedStateResult.FailedState) {
                // get() assumes FailedState and Status results carry a status.
                CurrentDeploymentState currentState = instanceResult.m_status.get().getCurrentDeploymentState();
                stalledServiceEvent.setProperty("failure_reason_detail", currentState.getAssociatedErrorStateIfInTransitionState().orElse(currentState).name());
            } else if (failureReason == IsInRequestedStateResult.Status) {
                stalledServiceEvent.setProperty("failure_reason_detail", instanceResult.m_status.get().getProcessStatus().name());
            }

            servicesInErrorState.add(stalledServiceEvent);
        });

        return servicesInErrorState;
    }

    /**
     * Catches Exception but not Error, and logs at info because a lost event does not change the
     * wait's outcome.
     */
    private void runCatchingExceptions(Runnable reportEvent) {
        try {
            reportEvent.run();
        } catch (Exception e) {
            LOGGER.info("Failed to send telemetry Event. This is not fatal.", e);
        }
    }
}
