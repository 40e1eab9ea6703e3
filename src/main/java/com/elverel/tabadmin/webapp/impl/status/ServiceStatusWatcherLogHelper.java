/*
 * Writes throttled progress logs while the status watcher waits: at most once per configured
 * interval it logs how many services reached their expected state and, for each failing node,
 * which services lack status, lack the target configuration mtime, or are not running, stopped,
 * deployed or removed as requested. Each instance keeps its own last-log instant, starting at
 * construction, and every call checks and updates it before logging anything.
 */
package com.elverel.tabadmin.webapp.impl.status;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.InternalInstanceResult;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.InternalParams;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.InternalResult;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.IsInRequestedStateResult;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStateType;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceStatusWatcherLogHelper {

    /**
     * Config key for the log interval in seconds; LOG_INTERVAL_DEFAULT applies when it is unset.
     */
    private static final String LOG_INTERNAL_CONFIG_KEY = "tsm.status_watcher.log_interval.seconds";
    private static final int LOG_INTERVAL_DEFAULT = 30;
    /**
     * Both results count as not in the requested state for the per-action lines; MissingStatus and
     * MTime get their own lines instead.
     */
    private static final Set<IsInRequestedStateResult> FAILED_STATES = ImmutableSet.of(
            IsInRequestedStateResult.FailedState,
            IsInRequestedStateResult.Status
    );
    /**
     * Logs under the ServiceStatusWatcher logger name, so these lines sit with the watcher's own
     * output.
     */
    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusWatcher.class);
    private final IConfiguration m_configuration;
    /**
     * Set at construction, so the first message can come only after one full interval has passed.
     */
    private Instant m_lastLogTime;

    ServiceStatusWatcherLogHelper(IConfiguration configuration) {
        m_configuration = configuration;
        m_lastLogTime = Instant.now();
    }

    void logWaitForServicesInExpectedState(InternalParams params, InternalResult result) {
        // Read on every call, so a changed interval takes effect at the next check.
        Duration logInterval = Duration.ofSeconds(m_configuration.getProperty(
               LOG_INTERNAL_CONFIG_KEY,
               Integer.class,
               Integer.valueOf(LOG_INTERVAL_DEFAULT)));
        // Logs only when elapsed time is strictly greater than the interval: with 30 s, 31 s
        // elapsed gives -1 s and logs, while exactly 30 s gives zero and skips.
        if (logInterval.minus(Duration.between(m_lastLogTime, Instant.now())).isNegative()) {
            // Reset before the connection check, so a lost-connection warning also uses up the
            // interval.
            m_lastLogTime = Instant.now();
        } else {
            // There's still time remaining for this log message so skip it
            return;
        }

        if (result.m_isZookeeperConnectionLost) {
            s_logger.warn("No service status info to log because the connection to Zookeeper was lost. This is expected in a situation where we're " +
                    "intentionally restarting ZK during a job.");
            return;
        }

        // Log info about services that successfully reached their expected state
        s_logger.info("{} {} reached {} expected state",
                result.m_servicesReachedExpectedState.size(),
                result.m_servicesReachedExpectedState.size() == 1 ? "service has" : "services have",
                result.m_servicesReachedExpectedState.size() == 1 ? "its" : "their");

        // Log info about services that did not reach their expected state
        for (NodeIdentifier nodeId : result.m_servicesNotReachedExpectedState.keySet()) {
            // A node can get up to six lines, one per kind of problem; a kind with no matching
            // instance logs nothing.
            logMissingStatus(nodeId, result);
            logNotConfigured(nodeId, result, params);
            // The four checks split FailedState and Status results by requested state; a result
            // whose requested state is none of Enabled, Disabled, Deployed or None is not logged
            // here.
            logBadStatus(nodeId, result, instanceResult ->
                            FAILED_STATES.contains(instanceResult.m_isInRequestedStateResult) &&
                            instanceResult.m_instanceTopology.m_requestedDeploymentState == ServiceStateType.Enabled,
                    "running");
            logBadStatus(nodeId, result, instanceResult ->
                            FAILED_STATES.contains(instanceResult.m_isInRequestedStateResult) &&
                            instanceResult.m_instanceTopology.m_requestedDeploymentState == ServiceStateType.Disabled,
                    "stopped");
            logBadStatus(nodeId, result, instanceResult ->
                            FAILED_STATES.contains(instanceResult.m_isInRequestedStateResult) &&
                            instanceResult.m_instanceTopology.m_requestedDeploymentState == ServiceStateType.Deployed,
                    "deployed");
            logBadStatus(nodeId, result, instanceResult ->
                            FAILED_STATES.contains(instanceResult.m_isInRequestedStateResult) &&
                            instanceResult.m_instanceTopology.m_requestedDeploymentState == ServiceStateType.None,
                    "removed");
        }
    }

    /**
     * get(nodeId) is called with a key taken from the map's own key set; two missing services give
     * e.g. "node1 has 2 services with missing status: a, b".
     */
    private void logMissingStatus(NodeIdentifier nodeId, InternalResult result) {
        List<InternalInstanceResult> matchingInstances =
                result.m_servicesNotReachedExpectedState.get(nodeId)
                        .stream()
                        .filter(instanceResult -> instanceResult.m_isInRequestedStateResult == IsInRequestedStateResult.MissingStatus)
                        .collect(Collectors.toList());
        if (!matchingInstances.isEmpty()) {
            s_logger.info("{} has {} {} with missing status: {}",
                    nodeId.getId(),
                    matchingInstances.size(),
                    matchingInstances.size() == 1 ? "service" : "services",
                    getMissingStatusesString(matchingInstances));
        }
    }

    private String getMissingStatusesString(List<InternalInstanceResult> results) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(results.get(i).m_instanceTopology.m_serviceIdentity);
        }
        return builder.toString();
    }

    /**
     * Lists MTime results against the target params.m_mtime, e.g. "node1 has 1 service that hasn't
     * reached configuration mtime 42: svc (deployment state: ..., mtime: ...)".
     */
    private void logNotConfigured(NodeIdentifier nodeId, InternalResult result, InternalParams params) {
        List<InternalInstanceResult> matchingInstances =
                result.m_servicesNotReachedExpectedState.get(nodeId)
                        .stream()
                        .filter(instanceResult -> instanceResult.m_isInRequestedStateResult == IsInRequestedStateResult.MTime)
                        .collect(Collectors.toList());
        if (!matchingInstances.isEmpty()) {
            s_logger.info("{} has {} {} that {} reached configuration mtime {}: {}",
                    nodeId.getId(),
                    matchingInstances.size(),
                    matchingInstances.size() == 1 ? "service" : "services",
                    matchingInstances.size() == 1 ? "hasn't" : "haven't",
                    params.m_mtime,
                    getNotConfiguredString(matchingInstances));
        }
    }

    /**
     * Calls m_status.get(), so every MTime result passed here needs a status present; it shows the
     * reported deployment state and mtime beside the target.
     */
    private String getNotConfiguredString(List<InternalInstanceResult> results) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(results.get(i).m_instanceTopology.m_serviceIdentity);
            builder.append(" (deployment state: ");
            builder.append(results.get(i).m_status.get().getCurrentDeploymentState());
            builder.append(", mtime: ");
            builder.append(results.get(i).m_status.get().getConfigurationMTime());
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * action finishes the phrase "isn't/aren't <action>", so each predicate must pair with wording
     * that fits its requested state.
     */
    private void logBadStatus(
            NodeIdentifier nodeId,
            InternalResult result,
            Predicate<InternalInstanceResult> predicate,
            String action) {

        List<InternalInstanceResult> matchingInstances =
                result.m_servicesNotReachedExpectedState.get(nodeId)
                        .stream()
                        .filter(predicate)
                        .collect(Collectors.toList());
        if (!matchingInstances.isEmpty()) {
            s_logger.info("{} has {} {} that {} {}: {}",
                    nodeId.getId(),
                    matchingInstances.size(),
                    matchingInstances.size() == 1 ? "service" : "services",
                    matchingInstances.size() == 1 ? "isn't" : "aren't",
                    action,
                    getBadStatusString(matchingInstances));
        }
    }

    /**
     * Same join as getNotConfiguredString but showing process status; each listed result needs a
     * status present.
     */
    private String getBadStatusString(List<InternalInstanceResult> results) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(results.get(i).m_instanceTopology.m_serviceIdentity);
            builder.append(" (deployment state: ");
            builder.append(results.get(i).m_status.get().getCurrentDeploymentState());
            builder.append(", process status: ");
            builder.append(results.get(i).m_status.get().getProcessStatus());
            builder.append(")");
        }
        return builder.toString();
    }
}
