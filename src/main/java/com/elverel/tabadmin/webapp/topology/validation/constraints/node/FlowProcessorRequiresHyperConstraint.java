/*
 * Spring component making FlowProcessor depend on Hyper at error severity, in on-premise and
 * online environments. It is active only while the inherited isFilestoreEnabled check passes for
 * the configuration.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * This class is used to ensure that Flow Processor is always co-located with Hyper.
 */
@Component
public class FlowProcessorRequiresHyperConstraint implements IServiceDependencyConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.FLOWPROCESSOR.getServiceName();
    }

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.HYPER.getServiceName();
    }

    @Override
    public List<TopologyConstraintEnvironment> getApplicableEnvironments() {
        // ONLINE is listed as well as ON_PREMISE; any other environment leaves the rule
        // inapplicable.
        return ImmutableList.of(TopologyConstraintEnvironment.ON_PREMISE, TopologyConstraintEnvironment.ONLINE);
    }

    @Override
    public String getName() {
        // The class's simple name identifies the constraint, so renaming the class renames the
        // rule.
        return this.getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // The topology is ignored. For example, a configuration where isFilestoreEnabled returns
        // false disables the rule no matter which nodes run Hyper.
        return isFilestoreEnabled(config);
    }
}
