package com.elverel.tabadmin.async;

import com.elverel.tabadmin.TabadminServerException;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows for a configurable duration to elapse between successful attempts
 * to poll for an asynchronous job's status before considering the polling
 * loop stopped.
 */
public class ReconnectAsyncJobPollingErrorStrategy extends ByCountAsyncJobPollingErrorStrategy {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ReconnectAsyncJobPollingErrorStrategy.class);

    /**
     * Twenty minutes since the last successful poll.
     */
    private static final long RECONNECT_TIMEOUT_SECONDS = 20 * 60;
    private long m_timeoutSeconds;
    private Instant m_lastSuccess;

    ReconnectAsyncJobPollingErrorStrategy() {
        m_timeoutSeconds = RECONNECT_TIMEOUT_SECONDS;
        // Null until the first success; until then, errors are counted like the base strategy.
        m_lastSuccess = null;
    }

    ReconnectAsyncJobPollingErrorStrategy(long timeout) {
        m_timeoutSeconds = timeout;
        m_lastSuccess = null;
    }

    @Override
    public void pollSucceeded() {
        super.pollSucceeded();
        m_lastSuccess = Instant.now();
    }

    @Override
    public void pollError(Exception ex) throws Exception {
        // Only apply this strategy to Tabadmin exceptions after a success
        if (m_lastSuccess != null && ex instanceof TabadminServerException) {
            long elapsed = Duration.between(m_lastSuccess, Instant.now()).getSeconds();
            // With the error count reset by each success, this is the only exit for server errors
            // after a success.
            if (elapsed >= m_timeoutSeconds) {
                S_LOGGER.error("Timed out attempting to retrieve async job status. Stopping polling.");
                throw ex;
            }
        } else {
            super.pollError(ex);
        }
    }
}
