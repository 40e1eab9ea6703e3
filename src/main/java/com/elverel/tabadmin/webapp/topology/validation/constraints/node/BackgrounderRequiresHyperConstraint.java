/*
 * Declares a Spring component that makes the Backgrounder service depend on Hyper, at error
 * severity. It is active only while the inherited isFilestoreEnabled check passes for the
 * configuration.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class BackgrounderRequiresHyperConstraint implements IServiceDependencyConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.BACKGROUNDER.getServiceName();
    }

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.HYPER.getServiceName();
    }

    @Override
    public String getName() {
        // The simple class name serves as the constraint's name, so renaming the class changes it.
        return this.getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // The topology argument is not read, so only the configuration decides whether this rule
        // applies.
        return isFilestoreEnabled(config);
    }
}
