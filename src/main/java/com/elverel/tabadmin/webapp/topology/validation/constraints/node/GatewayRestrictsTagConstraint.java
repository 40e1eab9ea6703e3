/*
 * Spring component naming Gateway as the required service and the API gateway service as the
 * restricted one. It applies only when a feature flag is set.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

@Component
public class GatewayRestrictsTagConstraint extends ServiceRestrictionConstraint {

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.GATEWAY.getServiceName();
    }

    @Override
    public String getRestrictedService() {
        return ServiceConfiguration.APIGATEWAY.getServiceName();
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // Reads the API gateway feature flag; when the flag is false, the restriction is off.
        return config.getBoolean("features.TableauAPIGateway");
    }

}
