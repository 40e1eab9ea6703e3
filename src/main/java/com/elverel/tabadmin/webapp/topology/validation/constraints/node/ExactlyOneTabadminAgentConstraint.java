/*
 * Spring component that hands the TabadminAgent service name to IExactlyOneServiceConstraint and
 * reports a count mismatch at error severity. No counting logic of its own is defined in this
 * class.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Constraint enforcing tabadmin agent service has exactly one member across cluster
 */
@Component
public class ExactlyOneTabadminAgentConstraint implements IExactlyOneServiceConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.TABADMINAGENT.getServiceName();
    }

    @Override
    public String getName() {
        // Uses the simple class name as the constraint name, so a rename changes how the
        // constraint is identified.
        return this.getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }
}
