/*
 * Spring component making FlowEditor depend on Hyper at error severity. It is limited to
 * on-premise environments and to configurations where the flow editing feature flag is on and the
 * inherited isFilestoreEnabled check passes.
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
 * Enforces the requirement that if FlowEditor is present, then so is Hyper,
 * applied on-premise only.
 */
@Component
public class FlowEditorRequiresHyperConstraint implements IServiceDependencyConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.FLOWEDITOR.getServiceName();
    }

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.HYPER.getServiceName();
    }

    @Override
    public List<TopologyConstraintEnvironment> getApplicableEnvironments() {
        // Only ON_PREMISE is listed, so the rule does not apply in any other environment.
        return ImmutableList.of(TopologyConstraintEnvironment.ON_PREMISE);
    }

    @Override
    public String getName() {
        // The simple class name doubles as the constraint name.
        return this.getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // The flag is read first; if it is false, isFilestoreEnabled is not evaluated.
        return config.getBoolean("features.MaestroFlowEditingServerV1") && isFilestoreEnabled(config);
    }
}
