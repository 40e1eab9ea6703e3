/*
 * Reports the health of a local hyper instance, using either a plain TCP handshake or a load-based
 * query through the health-check module, chosen per call by a configuration flag. execute gets the
 * port from the status helper and dispatches to one of the two paths. Each path can also publish a
 * health record to Redis when the publish helper allows it. The instances share
 * m_noResponseStartTime, which marks when hyper stopped answering, so that a long run of timeouts
 * can be turned into DOWN when hung detection is enabled. A reply that is not DOWN clears it, and
 * every access to it goes through synchronized methods.
 */
package com.elverel.tabadmin.status;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.elverel.hyperhealth.HyperHealth;
import com.elverel.hyperhealth.HyperHealthRedisPublisher;
import com.elverel.hyperhealth.IHyperHealthProvider;
import com.elverel.hyperhealth.LoadBasedHyperHealthProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.HyperHealthCheckQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.TcpStatusFactory;
import com.elverel.service.status.TcpStatusMonitor;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.utils.Pair;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Get status of hyper either via the hyper health check module or via a TCP connection check.
 *
 */
@Component
public class HyperHealthCheckQueryService implements IStatusQueryService<HyperHealthCheckQueryDataType> {

    private static Logger s_logger = LoggerFactory.getLogger(HyperHealthCheckQueryService.class);

    /**
     * Supplies the status port for each environment; execute reads it on every call.
     */
    private final IStatusQueryHelper m_helper;
    /**
     * Feature flags and hyper credentials are read through this on each call, not cached in
     * fields.
     */
    private final IConfiguration m_config;

    // Used to decide whether hyper health is published and to get the hyper hostname for publishing
    private final IHyperStatusPublishHelper m_hyperStatusPublishHelper;

    /**
     * Load score (in percent) at or above which Hyper is considered busy.
     */
    private final int m_busyThreshold = 80;

    /**
     * Once Hyper stops responding, start tracking how long it has not responded. If it does not respond for this
     * many seconds, consider this a DOWN instance.
     */
    private final long m_noResponseSecondsThreshold = 150;

    // Timeout between request from agent to check health and a reply.
    private static final int STATUS_QUERY_TIMEOUT = 4000; // 4 seconds.
    /**
     * Passed to the load-based provider; the TCP path uses STATUS_QUERY_TIMEOUT instead.
     */
    private final long m_hyperHealthCheckTimeoutMillisecs = 2 * 1000; // 2 seconds.
    /**
     * Publish timeout handed to each Redis publisher built in publishHealthUsingHealthCheckModule.
     */
    private final long m_hyperHealthPublishTimeoutMillisecs = 2 * 1000; // 2 seconds.

    // If set to true, a timeout while querying Hyper's health reports Hyper as down.
    private boolean m_failOnTimeout = false;

    // Time at which Hyper was first seen not responding, or null if it is responding.
    private Long m_noResponseStartTime = null;

    /**
     * Status vocabulary of the ResultSet-based helpers (convertResultSetToHealthInfo and
     * createServiceInstanceStatus). The module path uses the hyperhealth library's own status enum
     * instead.
     */
    enum HyperHealthStatus {
        ACTIVE,
        BUSY,
        DOWN,
        NO_RESPONSE
    }

    @Autowired
    public HyperHealthCheckQueryService(IStatusQueryHelper helper,
                                        IConfiguration config,
                                        IHyperStatusPublishHelper hyperStatusPublishHelper) {
        m_helper = helper;
        m_config = config;
        m_hyperStatusPublishHelper = hyperStatusPublishHelper;

        // A missing driver class is rethrown as RuntimeException, so construction fails and no
        // instance is created.
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            s_logger.error("Can't load postgreSQL Driver: " + e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as above except the failOnTimeout parameter can be set.
     * 
     * @param helper
     * @param config
     * @param hyperStatusPublishHelper
     * @param failOnTimeout if true will fail the hyper health check if we get a timeout.
     */
    public HyperHealthCheckQueryService(IStatusQueryHelper helper,
                                        IConfiguration config,
                                        IHyperStatusPublishHelper hyperStatusPublishHelper, boolean failOnTimeout) {
        // Delegates first so the driver check and field assignments run, then replaces the default
        // false.
        this(helper, config, hyperStatusPublishHelper);

        this.m_failOnTimeout = failOnTimeout;
    }

    @VisibleForTesting
    Pair<Integer, HyperHealthStatus> convertResultSetToHealthInfo(ResultSet result) throws SQLException {
        // Only the first row is read. The "load" column is a fraction scaled to percent and then
        // truncated, so 0.85 gives 85 (BUSY, since 85 >= 80), while 0.799 gives 79.9, which
        // becomes 79 (ACTIVE). An empty result gives DOWN with a null score.
        if (result.next()) {
            Double loadScore = result.getDouble("load") * 100;
            s_logger.debug("Successfully got Hyper health score: " + loadScore.toString());
            HyperHealthStatus hyperState = loadScore.intValue() >= 
                                           m_busyThreshold ? HyperHealthStatus.BUSY : HyperHealthStatus.ACTIVE;

            return Pair.getPair(loadScore.intValue(), hyperState);
        } else {
            s_logger.error("ResultSet from busyness query is empty.");
            return Pair.getPair(null, HyperHealthStatus.DOWN);
        }
    }

    /**
     * Defaults to false. When false, timeouts and NO_RESPONSE never escalate to DOWN through the
     * elapsed-time clock.
     */
    private boolean isHungDetectionEnabled() {
        return m_config.getProperty("features.Hyper_HungDetection", Boolean.TYPE, false);
    }

    /**
     * Defaults to false, which selects the health-check module path in execute.
     */
    private boolean forceTCPHealthCheck() {
        return m_config.getProperty("hyper.force.tcp_healthcheck", Boolean.TYPE, false);
    }

    /**
     * Starts the clock on its first call and returns 0, so checking the elapsed time is also what
     * starts the timing. Later calls return whole seconds since the start, truncated: 150 999 ms
     * gives 150, which meets the 150 s threshold.
     */
    private synchronized long getNoResponseTimeElapseSecs() {
        if (m_noResponseStartTime == null) {
            m_noResponseStartTime = System.currentTimeMillis();
            return 0;
        } else { 
            return TimeUnit.SECONDS.convert(System.currentTimeMillis() - m_noResponseStartTime  , TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Ends the current no-response streak, so the next timeout starts a fresh count from zero.
     */
    private synchronized void resetNoResponseStartTime() {
        m_noResponseStartTime = null; 
    }

    /**
     * Lets tests backdate the start time to reach the threshold without waiting.
     */
    @VisibleForTesting
     synchronized void setNoResponseStartTime(Long noResponseStartTime) {
        this.m_noResponseStartTime = noResponseStartTime;
    }

    /**
     * Maps the internal enum to a timestamped process status. DOWN maps directly. NO_RESPONSE is
     * BUSY unless hung detection is on and 150 s have passed. ACTIVE and BUSY also clear the
     * no-response clock. A DOWN result neither starts nor clears the clock.
     */
    @VisibleForTesting
    Optional<ServiceInstanceStatus> createServiceInstanceStatus
            (ServiceEnvironment environment, Pair<Integer, HyperHealthStatus> hyperHealthInfo) {

        // Create instance status object with the current timestamp. 
        ServiceInstanceStatus status = ServiceInstanceStatusBuilder.newInstance()
                .withInstanceName(environment.getInstanceName())
                .withVersion(environment.getVersion())
                .withCurrentTimestamp()
                .build();

        HyperHealthStatus hyperHealthState = hyperHealthInfo.second;

        if (hyperHealthState.equals(HyperHealthStatus.DOWN)) {
            status.setProcessStatus(ServiceProcessStatus.DOWN);
        } else if (hyperHealthState.equals(HyperHealthStatus.NO_RESPONSE)) {
            if (isHungDetectionEnabled()) {
                // The first NO_RESPONSE starts the clock and reports BUSY. Later ones report DOWN
                // once elapsed seconds reach m_noResponseSecondsThreshold.
                status.setProcessStatus(getNoResponseTimeElapseSecs() >= m_noResponseSecondsThreshold ? ServiceProcessStatus.DOWN :
                            ServiceProcessStatus.BUSY);
            } else { 
                status.setProcessStatus(ServiceProcessStatus.BUSY);
            }
        } else {
            status.setProcessStatus(hyperHealthState.equals(HyperHealthStatus.ACTIVE) ?
                    ServiceProcessStatus.ACTIVE :
                    ServiceProcessStatus.BUSY);
            // Any answer other than DOWN or NO_RESPONSE means hyper responded, so the streak ends.
            resetNoResponseStartTime();
        }

        return Optional.of(status);
    }

    /**
     * Checks only that a TCP connection to localhost on the hyper port succeeds, with a 4 s
     * timeout. The monitor's status is returned as is, without the environment's instance name or
     * version.
     */
    private Optional<ServiceInstanceStatus> hyperTCPConnectionCheck(Integer hyperPort) {
        // Make a TCP handshake to verify whether Hyper is active or dead.
        TcpStatusMonitor<ServiceInstanceStatus> monitor = new TcpStatusMonitor<>(new TcpStatusFactory(),
                "localhost", hyperPort, STATUS_QUERY_TIMEOUT);

        ServiceInstanceStatus status = monitor.getStatus();
        
        // Even though publish health doesn't make sense in case of connection check still publish health if hyper
        // is configured to send health to opt in agents
        if (m_hyperStatusPublishHelper != null && m_hyperStatusPublishHelper.shouldPublishHealth()) {
            HyperHealth hyperHealth;
            // Only ACTIVE is published as ACTIVE with score 0.0. Every other monitor status is
            // published as DOWN with score -1.0.
            if(ServiceProcessStatus.ACTIVE.equals(status.getProcessStatus())){
                hyperHealth = new HyperHealth(com.elverel.hyperhealth.HyperHealthStatus.ACTIVE, 0.0);
            } else {
                hyperHealth = new HyperHealth(com.elverel.hyperhealth.HyperHealthStatus.DOWN, -1.0);
            }
            // Publish failures are logged and swallowed inside the callee, so the TCP status is
            // still returned.
            publishHealthUsingHealthCheckModule(hyperHealth, hyperPort);
        }
        return Optional.of(status);
    }

    /**
     * Either missing credential short-circuits to STATUS_UNAVAILABLE, with no query or publish.
     * That status carries no timestamp, version or process state beyond that.
     */
    private Optional<ServiceInstanceStatus> hyperHealthCheckUsingModule(Integer hyperPort, ServiceEnvironment environment) {
        String hyperUsername = m_config.getProperty("hyper.connection.init_user");
        String hyperPassword = m_config.getProperty("hyper.connection.init_password");

        if (hyperUsername == null || hyperPassword == null) {
            return Optional.of(ServiceInstanceStatusBuilder.newInstance().
                    withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE).
                    withDetailMessage("No username or password found for " + environment.getInstanceName()).build()
            );
        } else {
            // Never null here: a timeout is converted to a synthetic HyperHealth inside the
            // callee.
            HyperHealth hyperHealth = getHyperHealthUsingHealthCheckModule(hyperPort, hyperUsername, hyperPassword);

            // Publish only if user is opted in.
            if (m_hyperStatusPublishHelper != null && m_hyperStatusPublishHelper.shouldPublishHealth()) {
                // publish error is logged in the function its self
                publishHealthUsingHealthCheckModule(hyperHealth, hyperPort);
            }

            // Publishing happens before mapping, so Redis and the returned status see the same
            // HyperHealth.
            return createServiceInstanceStatusFromHyperHealth(environment, hyperHealth);
        }
    }

    /**
     * Builds a fresh provider on each call. A reply that is not DOWN clears the no-response clock.
     * A timeout becomes BUSY, or DOWN when failOnTimeout is set or hung detection is on with 150 s
     * or more elapsed. The synthetic result always carries load score 1.0.
     */
    private HyperHealth getHyperHealthUsingHealthCheckModule(Integer hyperPort, String hyperUsername, String hyperPassword) {
        HyperHealth hyperHealth = null;
        IHyperHealthProvider healthProvider = buildHealthProvider();

        try {
            hyperHealth = healthProvider.getHyperHealth("localhost", hyperPort, hyperUsername, hyperPassword);
            // A DOWN reply leaves the clock as it is, neither starting nor clearing it.
            if (!hyperHealth.getStatus().equals(com.elverel.hyperhealth.HyperHealthStatus.DOWN)) {
                // no point in doing this if we think Hyper is down.
                resetNoResponseStartTime();
            }
        } catch (TimeoutException ex) {
            s_logger.error("Timed out trying to query hyper's health on port {}", hyperPort);
            // A timeout means Hyper is busy, unless we fail on timeout or Hyper has not responded for too long.
            com.elverel.hyperhealth.HyperHealthStatus status; 

            // Short-circuiting matters: the clock is only started or read when failOnTimeout is
            // false and hung detection is on. With detection off, timeouts never start the clock.
            if (m_failOnTimeout == true || (isHungDetectionEnabled() == true && getNoResponseTimeElapseSecs() >= m_noResponseSecondsThreshold)) {
                status = com.elverel.hyperhealth.HyperHealthStatus.DOWN;
            } else {
                status = com.elverel.hyperhealth.HyperHealthStatus.BUSY;
            }

            hyperHealth = new HyperHealth(status, 1.0);
        }
        return hyperHealth;
    }

    /**
     * Builds a new publisher from the helper's Redis settings on each call. Any exception,
     * including one thrown by the helper's getters, is caught and logged at info level with its
     * root cause message.
     */
    private void publishHealthUsingHealthCheckModule(HyperHealth hyperHealth, Integer hyperPort) {
        try {
            HyperHealthRedisPublisher redisPublisher = new HyperHealthRedisPublisher.Builder()
                    .withRedisEndpoint(m_hyperStatusPublishHelper.getRedisEndpoint().toString())
                    .withRedisPassword(m_hyperStatusPublishHelper.getRedisPassword())
                    .withChannelName(m_hyperStatusPublishHelper.getRedisChannelName())
                    .withPublishTimeoutMilliSec(m_hyperHealthPublishTimeoutMillisecs)
                    .build();

            // Sends the load score together with the hostname and port, so receivers can tell
            // hyper instances apart.
            redisPublisher.publishHealthScore(hyperHealth.getLoadScore(),
                    m_hyperStatusPublishHelper.getHyperHostnameForPublish(),
                    hyperPort);
        } catch (Exception e) {
            // Failing to publish hyper health shouldn't interrupt normal operation.
            s_logger.info("Unable to publish Hyper's health : {}", Throwables.getRootCause(e).getMessage());
        }
    }

    /**
     * The percent threshold is converted to a fraction (80 becomes 0.8) so that it matches the
     * scale of the load values.
     */
    private IHyperHealthProvider buildHealthProvider() {
        return new LoadBasedHyperHealthProvider.Builder()
            .withBusyThreshold((double) m_busyThreshold / 100)
            .withTimeOutInMilliSec(m_hyperHealthCheckTimeoutMillisecs)
            .withSuppressErrors(true)
            .build();
    }

    /**
     * Same timestamped shape as createServiceInstanceStatus. It maps only BUSY, DOWN and ACTIVE
     * and adds no detail message.
     */
    @VisibleForTesting
    Optional<ServiceInstanceStatus> createServiceInstanceStatusFromHyperHealth(ServiceEnvironment environment,
                                                                               HyperHealth hyperHealth) {
        // Create instance status object with the current timestamp.
        ServiceInstanceStatus status = ServiceInstanceStatusBuilder.newInstance()
                .withInstanceName(environment.getInstanceName())
                .withVersion(environment.getVersion())
                .withCurrentTimestamp()
                .build();

        switch(hyperHealth.getStatus()) {
            case BUSY:
                status.setProcessStatus(ServiceProcessStatus.BUSY);
                break;
            case DOWN:
                status.setProcessStatus(ServiceProcessStatus.DOWN);
                break;
            case ACTIVE:
                status.setProcessStatus(ServiceProcessStatus.ACTIVE);
                break;
        }

        return Optional.of(status);
    }

    /**
     * The data argument is not consulted. The port and the TCP flag decide the path.
     */
    @Override public Optional<ServiceInstanceStatus> execute(HyperHealthCheckQueryDataType data,
                                                             ServiceEnvironment environment) {
        Optional<Integer> port = m_helper.getStatusPort(environment);
        
        // Without a port neither check can run, so the result is STATUS_UNAVAILABLE without a
        // timestamp.
        if (!port.isPresent()) {
            return Optional.of(ServiceInstanceStatusBuilder.newInstance().
                    withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE).
                    withDetailMessage("No port found for " + environment.getInstanceName()).build()
            );
        } else { 
            Integer hyperPort = port.get();

            // Read on each call, so a config change switches the path on the next query.
            if (forceTCPHealthCheck()) {
                s_logger.debug("Using TCP ping for hyper health check");
                return hyperTCPConnectionCheck(hyperPort);
            } else {
                s_logger.debug("Obtained Hyper status using health check module");
                return hyperHealthCheckUsingModule(hyperPort, environment);
            }

        }
    }
}
