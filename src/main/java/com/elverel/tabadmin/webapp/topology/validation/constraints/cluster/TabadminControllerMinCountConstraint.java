/*
 * Supplies the tabadmin controller service name and a minimum count of one to
 * IEnabledServiceMinCountConstraint, which performs the counting. This class holds no state and
 * only returns these values along with ERROR severity.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Ensure at least one node in the cluster has the controller service assigned to it
 */
@Component
public class TabadminControllerMinCountConstraint implements IEnabledServiceMinCountConstraint {
    private static final String NAME = TabadminControllerMinCountConstraint.class.getSimpleName();
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;

    /**
     * Read once when the class is loaded and returned by getServiceName to name the service that
     * the interface counts.
     */
    private static final String TABADMINCONTROLLER_SERVICE_NAME = ServiceConfiguration.TABADMINCONTROLLER.getServiceName();
    /**
     * Returned by getMinCount as the threshold for the interface's count check.
     */
    private static final Integer TABADMINCONTROLLER_SERVICE_MIN_COUNT = 1;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() {
        return SEVERITY;
    }

    @Override
    public String getServiceName() {
        return TABADMINCONTROLLER_SERVICE_NAME;
    }

    @Override
    public Integer getMinCount() {
        return TABADMINCONTROLLER_SERVICE_MIN_COUNT;
    }
}
