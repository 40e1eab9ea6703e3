/*
 * Requires at least one client file service instance and reports a shortfall as an error. All
 * counting and violation building come from the IEnabledServiceMinCountConstraint default
 * validate. This class only supplies the constant name, severity, service name and minimum that it
 * reads.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class ClientFileServiceMinCountConstraint implements IEnabledServiceMinCountConstraint {
    /**
     * The simple class name serves as the constraint's name.
     */
    private static final String NAME = ClientFileServiceMinCountConstraint.class.getSimpleName();
    private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;
    private static final String CLIENTFILESERVICE_NAME = ServiceConfiguration.CLIENTFILESERVICE.getServiceName();
    private static final Integer SERVICE_MIN_COUNT = 1;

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
        return CLIENTFILESERVICE_NAME;
    }

    @Override
    public Integer getMinCount() {
        return SERVICE_MIN_COUNT;
    }
}
