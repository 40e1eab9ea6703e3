/*
 * Pairs the elastic server service name from ServiceConfiguration with the setting key
 * nlpservice_enabled and a description key. These are the three values it supplies to
 * IServiceFeatureFlagConstraint, and any further behavior comes from that interface.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoElasticServerWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.ELASTICSERVER.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        // Unlike most sibling keys, this one has no features. prefix.
        return "nlpservice_enabled";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_elastic_server_without_feature_flag";
    }
}
