/*
 * Turns a watcher result into a multi-line error message: a header, then for each node with
 * failing services its id and one tab-indented line per service saying why it missed its expected
 * state. Nodes and services are sorted, so the text does not depend on map iteration order, e.g.
 * "node1:\n\tsvc: Missing status\n".
 */
package com.elverel.tabadmin.webapp.impl.status;

import com.google.common.base.Strings;
import com.elverel.service.CurrentDeploymentState;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.InternalInstanceResult;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.InternalResult;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher.IsInRequestedStateResult;
import com.elverel.tabadmin.webapp.viewmodels.ServiceStateType;

import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

public class ServiceStatusWatcherErrorBuilder {
    public String constructError(InternalResult result) {
        StringBuilder error = new StringBuilder();
        error.append("One or more services failed to reach their expected state.\n");

        // sorted() needs NodeIdentifier to be Comparable; nodes stored as node2, node1 print with
        // node1 first.
        result.m_servicesNotReachedExpectedState.keySet()
            .stream()
            .sorted()
            .forEachOrdered(nodeId -> {
                error.append(nodeId.getId() + ":\n");
                // Sorting by service identity needs ServiceIdentity to be Comparable as well.
                Collection<InternalInstanceResult> servicesInBadStateOnNodeSorted = result.m_servicesNotReachedExpectedState.get(nodeId)
                    .stream()
                    .sorted(Comparator.comparing(res -> res.m_instanceTopology.m_serviceIdentity))
                    .collect(Collectors.toList());
                for (InternalInstanceResult instance : servicesInBadStateOnNodeSorted) {
                    error.append("\t");
                    error.append(instance.m_instanceTopology.m_serviceIdentity);
                    if (instance.m_isInRequestedStateResult == IsInRequestedStateResult.MissingStatus) {
                        error.append(": Missing status");
                    } else if (instance.m_isInRequestedStateResult == IsInRequestedStateResult.MTime) {
                        error.append(": Failed to update configuration");
                        appendServiceErrorMessageIfPresent(error, instance);
                    } else if (instance.m_isInRequestedStateResult == IsInRequestedStateResult.FailedState) {
                        // get() assumes a FailedState result carries a status; a transition state
                        // is shown as its associated error state when one exists, otherwise as the
                        // state itself.
                        CurrentDeploymentState currentState = instance.m_status.get().getCurrentDeploymentState();
                        error.append(": Failed to reach requested state. Current state: ");
                        error.append(currentState.getAssociatedErrorStateIfInTransitionState().orElse(currentState));
                        appendServiceErrorMessageIfPresent(error, instance);
                    } else if (instance.m_isInRequestedStateResult == IsInRequestedStateResult.Status) {
                        // Any requested state other than Enabled, such as Disabled, is reported as
                        // a failed stop.
                        if (instance.m_instanceTopology.m_requestedDeploymentState == ServiceStateType.Enabled) {
                            error.append(": Failed to start. Current status: ");
                        } else {
                            error.append(": Failed to stop. Current status: ");
                        }
                        error.append(instance.m_status.get().getProcessStatus());
                    }
                    // A reason matched by none of the branches leaves only the service name on the
                    // line.
                    error.append("\n");
                }
            });
        return error.toString();
    }

    /**
     * Adds the error message on its own double-tab-indented line, only when a status is present
     * and its message is neither null nor empty.
     */
    private void appendServiceErrorMessageIfPresent(StringBuilder error, InternalInstanceResult instance) {
        instance.m_status.ifPresent(status -> {
            if (!Strings.isNullOrEmpty(status.getErrorMessage())) {
                error.append("\n\t\t");
                error.append("Error Message: ");
                error.append(status.getErrorMessage());
            }
        });
    }
}
