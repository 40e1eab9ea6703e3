/*
 * Pairs the query gateway service name from ServiceConfiguration with the setting key
 * features.CentralizedConnectionManagement and a description key, supplying them to
 * IServiceFeatureFlagConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoQueryGatewayWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.QUERYGATEWAY.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        // Same key as the published connections constraint, so changing it affects both.
        return "features.CentralizedConnectionManagement";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_querygateway_without_feature_flag";
    }
}
