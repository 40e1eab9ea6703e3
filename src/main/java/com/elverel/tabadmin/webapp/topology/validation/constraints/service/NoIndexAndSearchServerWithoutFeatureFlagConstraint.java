/*
 * Pairs the index and search server service name from ServiceConfiguration with the setting key
 * features.OpenSearchEnabled and a description key. These are the three values
 * IServiceFeatureFlagConstraint asks of each implementation.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoIndexAndSearchServerWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.INDEXANDSEARCHSERVER.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.OpenSearchEnabled";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_index_and_search_server_without_feature_flag";
    }
}
