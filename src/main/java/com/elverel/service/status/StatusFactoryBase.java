package com.elverel.service.status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the status factories: logs the first error of a run of failed probes at error level and
 * the following ones at debug level, until a successful probe resets the count.
 */
public abstract class StatusFactoryBase
{
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    /**
     * Read and written only inside the synchronized methods, under this object's lock.
     */
    private int m_errorCount;

    /**
     * @return the logger of the concrete factory
     */
    protected Logger getLogger()
    {
        return m_logger;
    }

    /**
     * Logs a failed probe; only the first one since the last reset is logged as an error.
     *
     * @param message what failed
     * @param exception the cause, or null
     */
    protected synchronized void logError(String message, Exception exception)
    {
        // The post-increment means the first failure sees 0 and logs at error level; the third in
        // a row logs at debug as "failure 3 in a row".
        if (m_errorCount++ == 0)
        {
            m_logger.error(message, exception);
        }
        else
        {
            // The exception is the argument after the last placeholder, so SLF4J logs it as the
            // throwable with its stack trace.
            m_logger.debug("{} (failure {} in a row)", message, m_errorCount, exception);
        }
    }

    /**
     * Marks a successful probe, so the next failure is logged as an error again.
     */
    protected synchronized void resetErrorCount()
    {
        m_errorCount = 0;
    }
}
