/*
 * Pairs the predictive modeling service name from ServiceConfiguration with the setting key
 * features.PredictiveModeling and a description key. These are the three values
 * IServiceFeatureFlagConstraint requires; every other behavior comes from the interface.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoPredictiveModelingWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.PREDICTIVEMODELING.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.PredictiveModeling";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_predictivemodeling_without_feature_flag";
    }
}
