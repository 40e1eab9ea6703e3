/*
 * Enables the disabled services of a requested topology deployment, waits for them to run, and can
 * later roll them back by disabling only those that were disabled at the start. The constructor
 * records that initial disabled set. Each enable pass removes entries from m_currentlyDisabled and
 * recomputes m_currentlyEnabled, which doWaitForServices then uses as its filter. Rollback resets
 * both trackers to the initial record. Enable and wait failures are rethrown unchecked, while
 * rollback failures are only logged.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Throwables;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.topology.TopologyService;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatefulTopologyHelper {
    private static Logger s_logger = LoggerFactory.getLogger(StatefulTopologyHelper.class);

    /**
     * The actual services in the requested topology
     */
    private final TopologyDeployment m_servicesToEnable;

    /**
     * The requested services that were not enabled when this helper was created
     */
    private final TopologyDeployment m_initiallyDisabled;

    /**
     * The topology we are currently in the process of enabling, and the ones we have to wait for
     */
    private TopologyDeployment m_currentlyEnabled;

    /**
     * The requested services that are currently disabled.
     */
    private TopologyDeployment m_currentlyDisabled;

    /**
     * Create the state of the transaction
     */
    public StatefulTopologyHelper(TopologyDeployment servicesToEnable) {
        m_servicesToEnable = servicesToEnable;

        // A service counts as initially disabled when its requested state is anything other than
        // ENABLED, not only when it is explicitly disabled.
        m_initiallyDisabled = servicesToEnable.filter((s, cs) ->
            cs.getRequestedDeploymentState() != ControllerRequestedService.ControllerRequestedServiceState.ENABLED);

        // Starts equal to the initial record; enabling only ever removes entries from it.
        m_currentlyDisabled = new TopologyDeployment(m_initiallyDisabled.getServicesPerNode());

        // The complement of the disabled set within the request.
        m_currentlyEnabled = servicesToEnable
            .filter((s, cs) -> !m_currentlyDisabled.containsService(s, cs));
    }

    public void doEnableServices(TopologyService topologyService, Predicate<String> serviceFilter) {
        final TopologyDeployment toEnable = m_servicesToEnable.filterByServiceName(serviceFilter);
        // Only services that match the filter and are still disabled count as work. For example,
        // if the filter matches A and B and only B is disabled, the intersection is {B}, so the
        // enable call goes ahead.
        final TopologyDeployment toEnableThatAreDisabled = TopologyDeployment.intersection(toEnable, m_currentlyDisabled);

        if (toEnableThatAreDisabled.isEmpty()) {
            s_logger.info("{} are all already enabled. No need to update topology.", toEnable);
        } else {
            s_logger.info("Enabling {}", toEnable);
            try {
                // The predicate covers all of toEnable, including already enabled services such as
                // A in the example, not just the intersection.
                topologyService.enableMaintenanceInstances(toEnable.getServicePredicate());
            } catch (Exception e) {
                // Checked and unchecked exceptions alike are wrapped, and the trackers below are
                // left unchanged.
                throw new RuntimeException(e);
            }

            // Update topology tracker
            m_currentlyDisabled = m_currentlyDisabled
                .filter((s, cs) -> !toEnable.containsService(s, cs));

            // Recomputed from the reduced disabled set, so later waits cover both the originally
            // enabled and the newly enabled services.
            m_currentlyEnabled = m_servicesToEnable.filter((s, cs) ->
                !m_currentlyDisabled.containsService(s, cs));
        }
    }

    /**
     * Enable all our services.
     */
    public void doEnableServices(TopologyService topologyService) {
        // A filter that accepts every name, so every still-disabled requested service is enabled.
        doEnableServices(topologyService, service -> true);
    }

    /**
     * Wait for the currently enabled services to be running.
     */
    public void doWaitForServices(ServiceStatusWatcher statusWatcher) {
        // Call this after doEnableServices so the filter includes what was just enabled.
        s_logger.info("Waiting for {} to be running", m_currentlyEnabled);
        try {
            statusWatcher.getBuilder()
                         .withServiceFilter(m_currentlyEnabled.getServicePredicate())
                         .waitForServices();
        } catch (Exception ex) {
            // Unchecked exceptions propagate unchanged, and only checked ones are wrapped.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    @Deprecated
    public void doWaitForEnabledServicesToStop(ServiceStatusWatcher statusWatcher) {
        // Watches the whole requested deployment rather than the tracked enabled or disabled
        // subsets.
        s_logger.info("Waiting for {} to be stopped", m_servicesToEnable);
        try {
            statusWatcher.getBuilder()
                    .withServiceFilter(m_servicesToEnable.getServicePredicate())
                    .waitForServices();
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Roll back any services we started up
     */
    public void doDisableServices(TopologyService topologyService) {
        try {
            // An empty initial record means nothing was enabled by this helper, so nothing is
            // disabled.
            if (m_initiallyDisabled.isEmpty()) {
                s_logger.info("No work to do. All of {} were initially enabled and should keep running", m_servicesToEnable);
            } else {
                s_logger.info("Disabling {} because they were stopped at the beginning of the action", m_initiallyDisabled);
                topologyService.disableServiceInstances(m_initiallyDisabled.getServicePredicate());
                // Restores the trackers to the state the constructor set up.
                m_currentlyDisabled = new TopologyDeployment(m_initiallyDisabled.getServicesPerNode());
                m_currentlyEnabled = m_servicesToEnable.filter((s, cs) -> !m_currentlyDisabled.containsService(s, cs));
            }
        } catch (Exception ex) {
            // The error is logged and swallowed, so rollback never fails the caller.
            s_logger.warn("Error disabling {}.  Will ignore and continue", m_initiallyDisabled, ex);
        }
    }

    /**
     * Wait for the initially disabled services to stop
     */
    public void doWaitForDisabledServicesToStop(ServiceStatusWatcher statusWatcher) {
        try {
            if (m_initiallyDisabled.isEmpty()) {
                s_logger.info("No work to do. All of {} were initially enabled and should keep running", m_servicesToEnable);
            } else {
                s_logger.info("Waiting for {} to be stopped", m_initiallyDisabled);
                // Waits only on services that were disabled at the start, leaving the initially
                // enabled ones out.
                statusWatcher.getBuilder().withServiceFilter(m_initiallyDisabled.getServicePredicate()).waitForServices();
            }
        } catch (Exception ex) {
            // Swallowed in the same way as errors in doDisableServices.
            s_logger.warn("Error waiting for {} to stop.  Will ignore and continue", m_initiallyDisabled, ex);
        }

    }

    /**
     * The full requested deployment as passed to the constructor.
     */
    public TopologyDeployment getServicesToEnable() {
        return m_servicesToEnable;
    }

    /**
     * The disabled record taken at construction, which rollback disables again.
     */
    public TopologyDeployment getInitiallyDisabled() {
        return m_initiallyDisabled;
    }
}
