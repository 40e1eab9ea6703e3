/*
 * Spring component making FlowProcessor depend on Backgrounder at error severity, in both
 * on-premise and online environments. It defines no isEnabled of its own, so whether it is active
 * comes from the interface default.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class FlowProcessorRequiresBackgrounderConstraint implements IServiceDependencyConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.FLOWPROCESSOR.getServiceName();
    }

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.BACKGROUNDER.getServiceName();
    }

    @Override
    public List<TopologyConstraintEnvironment> getApplicableEnvironments() {
        // Two environments are listed; any other environment leaves the rule inapplicable.
        return ImmutableList.of(TopologyConstraintEnvironment.ON_PREMISE, TopologyConstraintEnvironment.ONLINE);
    }

    @Override
    public String getName() {
        // The simple class name is used as the constraint name.
        return this.getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }
}
