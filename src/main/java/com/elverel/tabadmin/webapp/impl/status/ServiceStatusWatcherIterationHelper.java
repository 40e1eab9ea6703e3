package com.elverel.tabadmin.webapp.impl.status;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceStatusWatcherIterationHelper {

    private static final String WAIT_SECONDS_CONFIG_KEY = "tsm.status_watcher.wait_interval.seconds";

    private static Logger s_logger = LoggerFactory.getLogger(ServiceStatusWatcherIterationHelper.class);

    private final IConfiguration m_configuration;

    public ServiceStatusWatcherIterationHelper(IConfiguration configuration) {
        m_configuration = configuration;
    }

    /**
     * Runs the operation once immediately, then sleeps between retries until it reports success.
     * There is no iteration cap here; the operation itself must end the loop, e.g. by throwing on
     * timeout.
     */
    public void doInLoop(Function<StatusCountdownToTimeoutProps, StatusOperationState> serviceStatusOperation) throws InterruptedException {
        // Set initial state for the first run through the lambda
        StatusCountdownToTimeoutProps initialCountdownProps = new StatusCountdownToTimeoutProps(0, Instant.now());
        StatusOperationState state = serviceStatusOperation.apply(initialCountdownProps);
        // Once the operation reports success we will stop the loop
        while (!state.isSuccessful()) {
            sleep();
            // Continue using and updating a state object for the purpose of counting down to a timeout
            state = serviceStatusOperation.apply(state.getPropsToEnforceTimeout());
        }
    }

    /**
     * Sleep the thread to avoid busy spinning
     * @throws InterruptedException An exception thrown from Thread.sleep()
     */
    private void sleep() throws InterruptedException {
        // Read before every sleep, so a changed interval applies on the next iteration. Default is
        // 15 seconds.
        int waitSeconds = m_configuration.getProperty(
                ServiceStatusWatcherIterationHelper.WAIT_SECONDS_CONFIG_KEY,
                Integer.class,
                15);
        Duration waitDuration = Duration.ofSeconds(waitSeconds);
        s_logger.trace("Waiting {} seconds to check for status updates.", waitDuration.getSeconds());
        Thread.sleep(waitDuration.toMillis());
    }
}
