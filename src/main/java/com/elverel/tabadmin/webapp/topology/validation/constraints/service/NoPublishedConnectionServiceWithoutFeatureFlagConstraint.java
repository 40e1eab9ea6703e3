/*
 * Pairs the PUBLISHEDCONNECTIONS service name from ServiceConfiguration with the setting key
 * features.CentralizedConnectionManagement and a description key, supplying them to
 * IServiceFeatureFlagConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoPublishedConnectionServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.PUBLISHEDCONNECTIONS.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        // The query gateway constraint returns this same key, so both constraints read one
        // setting.
        return "features.CentralizedConnectionManagement";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_publishedconnections_without_feature_flag";
    }
}
