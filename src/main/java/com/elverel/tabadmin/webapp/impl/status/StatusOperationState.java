package com.elverel.tabadmin.webapp.impl.status;

/**
 * The state for service status operations. Maintains whether a particular status operation was successful and the
 * countdown timeout time if it was not successful
 */
public class StatusOperationState {

    /**
     * When true, doInLoop stops; otherwise the props are handed to the next attempt.
     */
    private final boolean m_successful;
    private final StatusCountdownToTimeoutProps m_propsForTimeout;

    public StatusOperationState(boolean succeeded, StatusCountdownToTimeoutProps countdownProps) {
        m_successful = succeeded;
        m_propsForTimeout = countdownProps;
    }

    public boolean isSuccessful() {
        return m_successful;
    }

    public StatusCountdownToTimeoutProps getPropsToEnforceTimeout() {
        return m_propsForTimeout;
    }
}
