/*
 * Limits the coordination service to one instance per node, reported as an error.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Max count of Coordination service instances.
 */
@Component
public class MaxCoordinationServiceConstraint implements IMaxInstanceConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.ZOOKEEPER.getServiceName();
    }

    @Override
    public int getMaxCount() {
        // A node with two instances gives one violation; a node with none gives no violation.
        return 1;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

    @Override
    public String getDescription() {
        // Replaces the generic max-instance key; validate still passes its three description
        // arguments.
        return "topology.constraint.node.max_zk_instance.error";
    }
}
