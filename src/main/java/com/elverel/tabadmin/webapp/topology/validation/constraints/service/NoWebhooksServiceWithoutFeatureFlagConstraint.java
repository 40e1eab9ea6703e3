/*
 * Pairs the webhooks service name from ServiceConfiguration with the setting key
 * vizportal.webhooks.server.enabled and a description key. These values are supplied to
 * IServiceFeatureFlagConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoWebhooksServiceWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.WEBHOOKS.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "vizportal.webhooks.server.enabled";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.topology.constraint.service.no_webhooks_without_feature_flag";
    }
}
