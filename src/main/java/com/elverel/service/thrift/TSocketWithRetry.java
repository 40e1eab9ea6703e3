package com.elverel.service.thrift;

import com.google.common.base.Preconditions;

import java.time.Duration;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Thrift socket whose open() tries to connect several times, waiting between attempts, before it
 * gives up. Useful for services that may still be starting.
 */
public class TSocketWithRetry extends TSocket {
    private static final Logger s_logger = LoggerFactory.getLogger(TSocketWithRetry.class);

    private final String m_host;
    private final int m_port;
    /**
     * With these defaults there is one attempt and no wait, so open() acts like a plain TSocket
     * until setRetry is called.
     */
    private int m_maxAttempts = 1;
    private Duration m_retryDelay = Duration.ZERO;

    /**
     * A socket that connects with a single attempt until {@link #setRetry} is called.
     */
    public TSocketWithRetry(String host, int port) throws TTransportException {
        super(host, port);
        m_host = host;
        m_port = port;
    }

    /**
     * @param timeout the connect and read timeout in milliseconds
     * @param maxAttempts how many times to try connecting
     * @param retryDelay the wait between attempts
     */
    public TSocketWithRetry(String host, int port, int timeout, int maxAttempts, Duration retryDelay)
            throws TTransportException {
        this(host, port, timeout, timeout, maxAttempts, retryDelay);
    }

    /**
     * @param socketTimeout the read timeout in milliseconds
     * @param connectTimeout the connect timeout in milliseconds
     * @param maxAttempts how many times to try connecting
     * @param retryDelay the wait between attempts
     */
    public TSocketWithRetry(String host, int port, int socketTimeout, int connectTimeout, int maxAttempts,
                            Duration retryDelay) throws TTransportException {
        super(host, port);
        m_host = host;
        m_port = port;
        // Both timeouts are set before any open() and apply to every attempt. With 3 attempts, a
        // 2000 ms connect timeout and a 500 ms delay, open() can take about 3 × 2000 + 2 × 500 =
        // 7000 ms before it fails.
        setSocketTimeout(socketTimeout);
        setConnectTimeout(connectTimeout);
        setRetry(maxAttempts, retryDelay);
    }

    /**
     * Sets how often open() tries to connect.
     *
     * @param maxAttempts how many times to try; at least 1
     * @param retryDelay the wait between attempts
     */
    public void setRetry(int maxAttempts, Duration retryDelay) {
        // Bad arguments throw IllegalArgumentException and leave the earlier settings in place. A
        // zero delay is allowed and retries at once.
        Preconditions.checkArgument(maxAttempts >= 1, "maxAttempts must be at least 1");
        Preconditions.checkArgument(retryDelay != null && !retryDelay.isNegative(), "retryDelay is invalid");
        m_maxAttempts = maxAttempts;
        m_retryDelay = retryDelay;
    }

    /**
     * Connects, trying again after the retry delay when an attempt fails.
     *
     * @throws TTransportException the failure of the last attempt, or if interrupted while waiting
     */
    @Override
    public void open() throws TTransportException {
        // The loop ends only in three ways: a successful open, a rethrow of the last attempt's
        // failure, or an interruption during the wait.
        for (int attempt = 1; ; attempt++) {
            try {
                super.open();
                return;
            } catch (TTransportException e) {
                // The last failure is rethrown unchanged, so callers see the real connect error
                // rather than a retry wrapper.
                if (attempt >= m_maxAttempts) {
                    throw e;
                }
                s_logger.debug("Connecting to {}:{} failed (attempt {} of {}), retrying in {} ms", m_host, m_port,
                        attempt, m_maxAttempts, m_retryDelay.toMillis(), e);
            }
            try {
                Thread.sleep(m_retryDelay.toMillis());
            } catch (InterruptedException e) {
                // The interrupt flag is restored before throwing, so code further up can still see
                // that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new TTransportException(TTransportException.NOT_OPEN,
                        "Interrupted while connecting to " + m_host + ":" + m_port, e);
            }
        }
    }
}
