package com.elverel.tabadmin.async;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a strategy that tolerates a limited number of exceptions when
 * polling for asynchronous job status before deciding to stop polling.
 */
public class ByCountAsyncJobPollingErrorStrategy implements IAsyncJobPollingErrorStrategy {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(ByCountAsyncJobPollingErrorStrategy.class);

    /**
     * Six consecutive failures end polling; the fifth is still tolerated.
     */
    private static final int ERRORS_ALLOWED = 5;
    private int m_errorCount = 0;

    ByCountAsyncJobPollingErrorStrategy() {
    }

    @Override
    public void pollSucceeded() {
        // A success resets the count, so only consecutive errors count toward the limit.
        m_errorCount = 0;
    }

    @Override
    public void pollError(Exception ex) throws Exception {
        m_errorCount++;
        if (m_errorCount > ERRORS_ALLOWED) {
            S_LOGGER.error("Exception {} of {} occurred when retrieving async job status. Stopping polling.", m_errorCount, ERRORS_ALLOWED);
            throw ex;
        } else {
            S_LOGGER.warn("Exception {} of {} occurred when retrieving async job status.", m_errorCount, ERRORS_ALLOWED, ex);
        }
    }
}
