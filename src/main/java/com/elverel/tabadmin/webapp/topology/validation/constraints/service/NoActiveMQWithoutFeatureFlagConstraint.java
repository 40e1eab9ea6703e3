/*
 * Binds the flag-gated service rule to ActiveMQ and the features.ActiveMQ key, so ActiveMQ is
 * reported and removed while that key is false.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoActiveMQWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.ACTIVEMQ.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        return "features.ActiveMQ";
    }

    @Override
    public String getDescription() {
        // A message key, not display text.
        return "topology.constraint.service.no_active_mq_without_feature_flag";
    }
}
