/*
 * Spring component making the DataServer service depend on Hyper at error severity. It is active
 * only while the inherited isFilestoreEnabled check passes, and its name comes from the interface
 * because getName is not overridden.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class DataServerRequiresHyperConstraint implements IServiceDependencyConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.DATASERVER.getServiceName();
    }

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.HYPER.getServiceName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // Only the configuration decides; the topology argument is not read.
        return isFilestoreEnabled(config);
    }
}
