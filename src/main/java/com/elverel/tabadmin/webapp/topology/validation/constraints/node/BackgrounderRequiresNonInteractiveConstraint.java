/*
 * Declares a Spring component that makes the Backgrounder service depend on NonInteractive, active
 * only when shared containers are switched on in configuration. Severity and name come from the
 * interface, since this class overrides neither getSeverity nor getName.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

/**
 * Backgrounder requires NonInteractive constraint.
 */
@Component
public class BackgrounderRequiresNonInteractiveConstraint implements IServiceDependencyConstraint {

    /** {@inheritDoc} */
    @Override
    public String getServiceName() {
        return ServiceConfiguration.BACKGROUNDER.getServiceName();
    }

    /** {@inheritDoc} */
    @Override
    public String getRequiredService() {
        return ServiceConfiguration.NONINTERACTIVE.getServiceName();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // Reads the boolean setting shared.containers.enabled and does not consult the topology.
        return config.getBoolean("shared.containers.enabled");
    }
}
