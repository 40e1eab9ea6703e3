/*
 * Holds the two values the status loop carries between iterations to enforce its timeout: how many
 * services were in their expected state and the instant of the last successful state transition;
 * ServiceStatusWatcherIterationHelper starts it at zero and the current instant.
 */
package com.elverel.tabadmin.webapp.impl.status;

import java.time.Instant;

public class StatusCountdownToTimeoutProps {
    private long m_servicesInExpectedStateCount;
    private Instant m_lastSuccessfulStateTransitionInstant;

    public StatusCountdownToTimeoutProps(long servicesInExpectedStateCount, Instant instant) {
        m_servicesInExpectedStateCount = servicesInExpectedStateCount;
        m_lastSuccessfulStateTransitionInstant = instant;
    }

    public long getServicesInExpectedState() {
        return m_servicesInExpectedStateCount;
    }

    public Instant getLastSuccessfulStateTransitionInstant() {
        return m_lastSuccessfulStateTransitionInstant;
    }
}
