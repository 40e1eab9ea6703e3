package com.elverel.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class CurrentDeploymentStateTest
{
    @Test
    void classifiesStepsAndTheirFailures()
    {
        // Each transition state maps to its own failure state: ENABLING to ENABLE_FAILED,
        // UNINSTALLING to UNINSTALL_FAILED.
        assertTrue(CurrentDeploymentState.ENABLING.isTransitionState());
        assertEquals(Optional.of(CurrentDeploymentState.ENABLE_FAILED),
                     CurrentDeploymentState.ENABLING.getAssociatedErrorStateIfInTransitionState());
        assertEquals(Optional.of(CurrentDeploymentState.UNINSTALL_FAILED),
                     CurrentDeploymentState.UNINSTALLING.getAssociatedErrorStateIfInTransitionState());
        assertTrue(CurrentDeploymentState.CONFIGURE_FAILED.isFailedState());
        // A failed state isn't a transition, and a settled state like ENABLED gives empty.
        assertFalse(CurrentDeploymentState.CONFIGURE_FAILED.isTransitionState());
        assertEquals(Optional.empty(), CurrentDeploymentState.ENABLED.getAssociatedErrorStateIfInTransitionState());
        // DISABLED counts as stopped; ENABLED doesn't.
        assertTrue(CurrentDeploymentState.DISABLED.isStoppedState());
        assertFalse(CurrentDeploymentState.ENABLED.isStoppedState());
    }
}
