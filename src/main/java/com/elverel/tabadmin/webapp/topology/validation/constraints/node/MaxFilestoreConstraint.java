/*
 * Limits the filestore service to at most one instance per node, reported as an error, using the
 * generic max-instance check and message.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Max count of Filestore instances.
 */
@Component
public class MaxFilestoreConstraint implements IMaxInstanceConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.FILESTORE.getServiceName();
    }

    @Override
    public int getMaxCount() {
        // With a limit of 1, a second instance on the same node produces a violation.
        return 1;
    }

    @Override
    public String getName() {
        // The simple class name serves as the constraint's name.
        return getClass().getSimpleName();
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return TopologyConstraintSeverity.ERROR;
    }

}
