/*
 * Reports a Tomcat container's status by first applying an optional license check and then
 * requesting the Tomcat manager's text list over HTTP on localhost. The license check matters only
 * when features.FlowProcessorLicensing is true. An unlicensed result returns UNLICENSED at once,
 * and an IOException while gathering license inputs gives STATUS_UNAVAILABLE. Otherwise the status
 * port, the environment's microservice context names and the manager credentials from
 * configuration are handed to an HttpStatusMonitor, which produces the status. Every path returns
 * a present Optional.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.Services;
import com.elverel.service.status.HttpMicroserviceStatusFactory;
import com.elverel.service.status.HttpStatusMonitor;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.TomcatContainerStatusQueryDataType;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.status.licensing.ITomcatContainerAppLicenseChecker;
import com.elverel.tabadmin.status.licensing.TomcatContainerAppLicenseCheckerFactory;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.client.methods.RequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TomcatContainerStatusQueryService implements IStatusQueryService<TomcatContainerStatusQueryDataType> {

    private static final int STATUS_QUERY_TIMEOUT = 4000;  // 4s
    private final IStatusQueryHelper m_helper;
    private final IConfiguration m_config;
    private static Logger s_logger = LoggerFactory.getLogger(TomcatContainerStatusQueryService.class);

    @Autowired
    public TomcatContainerStatusQueryService(IStatusQueryHelper helper, IConfiguration config) {
        m_helper = helper;
        m_config = config;
    }

    @Override
    @SuppressWarnings("java:S138")
    public Optional<ServiceInstanceStatus> execute(TomcatContainerStatusQueryDataType data, ServiceEnvironment environment) {
        // The checker is chosen by the environment's base name and is built on every call, even
        // when the licensing feature is off.
        ITomcatContainerAppLicenseChecker licenseChecker = TomcatContainerAppLicenseCheckerFactory.create(environment.getBaseName());
        try {
            // The target id and gateway hosts are fetched before the feature flag is read, so an
            // IOException while getting them still gives STATUS_UNAVAILABLE when licensing is
            // disabled.
            String targetId = m_helper.getTargetId(environment);
            List<String> gatewayHosts = m_helper.getGatewayHosts();
            // The flag defaults to false when it is unset, and && skips the license check entirely
            // when the flag is false.
            if (m_config.getProperty("features.FlowProcessorLicensing",
                                     boolean.class,
                                     false)
                && !licenseChecker.isLicensingSatisfied(gatewayHosts, targetId)) {
                return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                                                               .withProcessStatus(ServiceProcessStatus.UNLICENSED)
                                                               .withDetailMessage(environment.getInstanceName() +
                                                                                  " is unlicensed.")
                                                               .build());
            }
        } catch (IOException e) {
            // Only IOException is caught here, so other exceptions from the license step propagate
            // to the caller.
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage("License check did not succeed for " + environment.getInstanceName())
                    .build());
        }

        // Without a status port, no HTTP request is made.
        Optional<Integer> port = m_helper.getStatusPort(environment);
        if (!port.isPresent()) {
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                                                           .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                                                           .withDetailMessage("No port found for "
                                                                              + environment.getInstanceName())
                                                           .build());
        }

        URL url;

        try {
            url = new URL("http", "localhost", port.get(), "/manager/text/list");
        } catch (Exception e) {
            return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                                                           .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                                                           .withDetailMessage(e.getMessage())
                                                           .build());
        }
        // The resolved context names are logged at debug level before they are passed to the
        // status factory.
        Map<String, String> microserviceContextNames = Services.getMicroserviceContextNames(environment);
        s_logger.debug("Microservice context names have been resolved to: {}", microserviceContextNames);
        // The factory receives the context-name map, and the monitor is given
        // STATUS_QUERY_TIMEOUT, which is 4000 ms.
        HttpStatusMonitor<ServiceInstanceStatus> monitor = new HttpStatusMonitor<>(new HttpMicroserviceStatusFactory(microserviceContextNames), url, STATUS_QUERY_TIMEOUT);
        // Requests are sent as HTTP GET.
        monitor.setRequestBuilderFactory(RequestBuilder::get);
        // The credentials are joined as username:password. If either property is unset,
        // String.format writes the text null in its place.
        monitor.setBasicAuthString(String.format("%s:%s", m_config.getProperty("tomcatcontainer.manager.username"),
                                                          m_config.getProperty("tomcatcontainer.manager.password")));
        return Optional.of(monitor.getStatus());
    }
}
