/*
 * Judges a JVM-based service alive by reading the Runtime MXBean's Uptime attribute over JMX RMI
 * on localhost. It uses the environment's port named "jmx". A positive uptime gives ACTIVE. Zero
 * uptime, a missing port or any exception gives a timestamped non-active status with a detail
 * message. execute therefore always returns a present Optional.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.JmxStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;

import java.util.Optional;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * JmxStatusQueryService gives status for a service by querying its JVM uptime over JMX.
 *
 */
@Component
public class JmxStatusQueryService
        implements IStatusQueryService<JmxStatusQueryDataType> {

    /**
     * Standard platform attribute giving milliseconds since the target JVM started.
     */
    private static final String UPTIME_JMX_ATTRIBUTE = "Uptime";
    /**
     * Object name of the standard platform Runtime MXBean.
     */
    private static final String RUNTIME_JMX_BEAN = "java.lang:type=Runtime";

    private final IStatusQueryHelper m_helper;

    @Autowired
    public JmxStatusQueryService(IStatusQueryHelper helper) {
        m_helper = helper;
    }

    /**
     * Wraps the result unconditionally; failures are encoded in the status itself.
     */
    @Override public Optional<ServiceInstanceStatus> execute(JmxStatusQueryDataType statusQueryDataType, ServiceEnvironment serviceEnvironment) {
        return Optional.of(queryStatusUsingJmx(serviceEnvironment));
    }

    /**
     * Queries the local JVM status. Good for sanity checking that the JVM is running properly and also to perform
     * other JMX operations.
     *
     * @return The status of the JVM.
     */
    private ServiceInstanceStatus queryStatusUsingJmx(ServiceEnvironment serviceEnvironment) {
        // Looks up the named "jmx" port rather than the generic status port.
        Optional<Integer> port = m_helper.getPort(serviceEnvironment, "jmx");
        if (!port.isPresent()) {
            return ServiceInstanceStatusBuilder.newInstance()
                    .withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                    .build();
        }
        String url = String.format("service:jmx:rmi:///jndi/rmi://%s:%s/jmxrmi", "localhost", port.get());
        // Try-with-resources closes the connector on every return and exception path.
        try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(url))) {
            ObjectName mBeanName = new ObjectName(RUNTIME_JMX_BEAN);
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // The attribute is cast to Long. If it has another type, the resulting exception is
            // handled by the catch below and reported as DOWN.
            long uptime = ((Long)connection.getAttribute(mBeanName, UPTIME_JMX_ATTRIBUTE)).longValue();
            // Only a strictly positive uptime counts as ACTIVE; zero or below is reported as DOWN.
            if (uptime > 0) {
                return ServiceInstanceStatusBuilder.newInstance()
                        .withCurrentTimestamp()
                        .withProcessStatus(ServiceProcessStatus.ACTIVE)
                        .build();
            } else {
                return ServiceInstanceStatusBuilder.newInstance()
                        .withCurrentTimestamp()
                        .withProcessStatus(ServiceProcessStatus.DOWN)
                        .withDetailMessage("Service uptime is 0 for " + serviceEnvironment.getInstanceName())
                        .build();
            }
        } catch (Exception e) {
            // Covers connection failures, malformed URL or name, and attribute errors alike. The
            // exception message is appended so the cause is visible in the status.
            return ServiceInstanceStatusBuilder.newInstance()
                    .withCurrentTimestamp()
                    .withProcessStatus(ServiceProcessStatus.DOWN)
                    .withDetailMessage("Exception occurred when retrieving status for " + serviceEnvironment.getInstanceName() + ". " + e.getMessage())
                    .build();
        }
    }
}
