/*
 * Pairs the LICENSINGASASERVICE service name from ServiceConfiguration with the setting key
 * features.AtrForServerV1 and a description key. It supplies these to
 * IServiceFeatureFlagConstraint and is picked up by Spring through @Component.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoLicensingAsAServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.LICENSINGASASERVICE.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.AtrForServerV1";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_licensing_as_a_service_without_feature_flag";
    }
}
