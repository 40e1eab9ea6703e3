/*
 * Spring component naming Backgrounder as the required service and FlowProcessor as the restricted
 * one. Everything else, including when it applies, is inherited from ServiceRestrictionConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class  BackgrounderRestrictsFlowProcessorConstraint extends ServiceRestrictionConstraint {

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.BACKGROUNDER.getServiceName();
    }

    @Override
    public String getRestrictedService() {
        return ServiceConfiguration.FLOWPROCESSOR.getServiceName();
    }

}
