/*
 * Spring component that hands the ClusterController service name to IExactlyOneServiceConstraint
 * and reports a count mismatch at error severity. No counting logic of its own is defined in this
 * class.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Constraint to avoid zero, two, or many ClusterController services.
 */
@Component
public class ExactlyOneClusterControllerConstraint implements IExactlyOneServiceConstraint {

    @Override
    public String getServiceName() {
        return ServiceConfiguration.CLUSTERCONTROLLER.getServiceName();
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
