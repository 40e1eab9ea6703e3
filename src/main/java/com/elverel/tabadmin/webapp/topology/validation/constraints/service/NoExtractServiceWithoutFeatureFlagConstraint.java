/*
 * Pairs the extract service name from ServiceConfiguration with the setting key
 * features.ExtractService and a description key. It supplies these values to
 * IServiceFeatureFlagConstraint and is registered with Spring through @Component.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoExtractServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.EXTRACTSERVICE.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.ExtractService";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_extractservice_without_feature_flag";
    }
}
