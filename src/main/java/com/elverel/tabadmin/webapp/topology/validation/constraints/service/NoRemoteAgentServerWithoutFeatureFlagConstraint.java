/*
 * Pairs the REMOTEAGENTSERVER service name from ServiceConfiguration with the setting key
 * saas.bridge.enabled and a description key. These values are supplied to
 * IServiceFeatureFlagConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

@Component
public class NoRemoteAgentServerWithoutFeatureFlagConstraint implements IServiceFeatureFlagConstraint {
    @Override
    public String getServiceName() {
        return ServiceConfiguration.REMOTEAGENTSERVER.getServiceName();
    }

    @Override
    public String getFeatureFlagConfigKey() {
        // A plain setting key without the features. prefix.
        return "saas.bridge.enabled";
    }

    @Override
    public String getDescription() {
        return "topology.constraint.service.no_remoteagentserver_without_feature_flag";
    }
}
