package com.elverel.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The deployment state a service instance reports for itself: a steady state, a step in progress,
 * or the failure of that step.
 */
public enum CurrentDeploymentState
{
    NONE,
    DEPLOYING,
    DEPLOYED,
    DEPLOY_FAILED,
    INSTALLING,
    INSTALL_FAILED,
    DISABLING,
    DISABLED,
    DISABLE_FAILED,
    ENABLING,
    ENABLED,
    ENABLE_FAILED,
    CONFIGURING,
    CONFIGURE_FAILED,
    UNINSTALLING,
    UNINSTALL_FAILED,
    REMOVING,
    REMOVE_FAILED;

    /**
     * Each step in progress and the state its failure leads to.
     */
    private static final Map<CurrentDeploymentState, CurrentDeploymentState> s_errorStateOfTransitionState =
        Maps.immutableEnumMap(ImmutableMap.<CurrentDeploymentState, CurrentDeploymentState>builder()
            .put(DEPLOYING, DEPLOY_FAILED)
            .put(INSTALLING, INSTALL_FAILED)
            .put(DISABLING, DISABLE_FAILED)
            .put(ENABLING, ENABLE_FAILED)
            .put(CONFIGURING, CONFIGURE_FAILED)
            .put(UNINSTALLING, UNINSTALL_FAILED)
            .put(REMOVING, REMOVE_FAILED)
            .build());

    /**
     * Derived from the map, so a new step and its failure state need only be added there. This
     * must stay below the map, since static fields are set in text order. The map's builder throws
     * on a repeated step.
     */
    private static final Set<CurrentDeploymentState> s_failedStates = Sets.immutableEnumSet(
        s_errorStateOfTransitionState.values());

    /**
     * The steady states in which no process of the instance is meant to run.
     */
    private static final Set<CurrentDeploymentState> s_stoppedStates = Sets.immutableEnumSet(NONE, DEPLOYED, DISABLED);

    /**
     * @return true if the last deployment step of the instance failed
     */
    public boolean isFailedState()
    {
        return s_failedStates.contains(this);
    }

    /**
     * @return true while a deployment step of the instance is in progress
     */
    public boolean isTransitionState()
    {
        // Only the steps that are keys of the map count; steady and failed states do not.
        return s_errorStateOfTransitionState.containsKey(this);
    }

    /**
     * @return for a step in progress, the state its failure leads to; otherwise empty
     */
    public Optional<CurrentDeploymentState> getAssociatedErrorStateIfInTransitionState()
    {
        return Optional.ofNullable(s_errorStateOfTransitionState.get(this));
    }

    /**
     * @return true for a steady state in which the instance is not meant to run
     */
    public boolean isStoppedState()
    {
        // Failed states, steps in progress and ENABLED are not stopped states.
        return s_stoppedStates.contains(this);
    }
}
