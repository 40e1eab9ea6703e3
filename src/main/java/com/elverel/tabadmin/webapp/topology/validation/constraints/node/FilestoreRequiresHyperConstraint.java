/*
 * Spring component making Filestore depend on Hyper at error severity. Two gates apply: isEnabled
 * switches the whole rule on from configuration, and isEnabledForNode excludes external nodes.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Requires Hyper on non-external nodes running Filestore, unless NATS is enabled.
 */
@Component
public class FilestoreRequiresHyperConstraint implements IServiceDependencyConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.FILESTORE.getServiceName();
    }

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.HYPER.getServiceName();
    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public boolean isEnabledForNode(final ClusterNode node) {
        // External nodes are skipped, so a Filestore on an external node needs no Hyper.
        return !node.isExternal();
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // Both conditions must hold. Example: if the filestore check passes but nats.enabled is
        // true, the result is false and the rule is off.
        return isFilestoreEnabled(config) && !config.getBoolean("nats.enabled");
    }
}
