/*
 * Pairs the FLOWMINERVA service name from ServiceConfiguration with the setting key
 * features.MaestroFlowEditingServerV1 and a description key. These are the values it hands to
 * IServiceFeatureFlagConstraint, which supplies all other behavior.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoFlowMinervaServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.FLOWMINERVA.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.MaestroFlowEditingServerV1";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_flow_minerva_service_without_feature_flag";
    }
}
