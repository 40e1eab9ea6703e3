/*
 * Pairs the QUERYPOLICY service name from ServiceConfiguration with the setting key
 * features.QueryPolicies and a description key. These are the three values it supplies to
 * IServiceFeatureFlagConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoQueryPolicyServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.QUERYPOLICY.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.QueryPolicies";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_querypolicy_without_feature_flag";
    }
}
