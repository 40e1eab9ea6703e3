/*
 * Pairs the flow processor service name from ServiceConfiguration with the setting key
 * features.MaestroServerV1 and a description key, supplying them to IServiceFeatureFlagConstraint.
 * The order of the overrides has no effect.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoFlowProcessorWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getFeatureFlagConfigKey() {
        return "features.MaestroServerV1";
    }

    @Override
    public String getServiceName() {
        return ServiceConfiguration.FLOWPROCESSOR.getServiceName();
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_flow_processor_without_feature_flag";
    }
}
