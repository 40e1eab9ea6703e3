/*
 * Pairs the TDS service name from ServiceConfiguration with the setting key
 * features.TDSServiceDeploy and a description key. These are the values
 * IServiceFeatureFlagConstraint asks of each implementation.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoTDSServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.TDSSERVICE.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.TDSServiceDeploy";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_tds_service_without_feature_flag";
    }
}
