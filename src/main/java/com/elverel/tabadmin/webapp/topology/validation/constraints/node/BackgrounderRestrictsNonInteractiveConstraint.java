/*
 * Spring component naming Backgrounder as the required service and NonInteractive as the
 * restricted one. It overrides the inherited isEnabled so that the restriction applies only when
 * shared containers are on.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

/**
 * Backgrounder Restricts NonInteractive constraint.
 */
@Component
public class BackgrounderRestrictsNonInteractiveConstraint extends ServiceRestrictionConstraint {

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.BACKGROUNDER.getServiceName();
    }

    @Override
    public String getRestrictedService() {
        return ServiceConfiguration.NONINTERACTIVE.getServiceName();
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // This reads the same setting as BackgrounderRequiresNonInteractiveConstraint, so the two
        // rules switch on and off together.
        return config.getBoolean("shared.containers.enabled");
    }
}
