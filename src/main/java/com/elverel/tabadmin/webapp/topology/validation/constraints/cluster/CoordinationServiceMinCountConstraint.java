/*
 * Requires at least one instance of the service named by ServiceConfiguration.ZOOKEEPER, with
 * error severity. The shared default validate in IEnabledServiceMinCountConstraint counts matching
 * instances and reports one violation when the count is below the minimum returned here.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class CoordinationServiceMinCountConstraint implements IEnabledServiceMinCountConstraint {
    private static final String NAME = CoordinationServiceMinCountConstraint.class.getSimpleName();
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;
    private static final String COORDINATION_SERVICE_NAME = ServiceConfiguration.ZOOKEEPER.getServiceName();
    /**
     * With a minimum of 1, a topology with no such instance yields exactly one violation; one or
     * more yields none.
     */
    private static final Integer COORDINATION_SERVICE_MIN_COUNT = 1;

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
        return COORDINATION_SERVICE_NAME;
    }

    @Override
    public Integer getMinCount() {
        return COORDINATION_SERVICE_MIN_COUNT;
    }
}
