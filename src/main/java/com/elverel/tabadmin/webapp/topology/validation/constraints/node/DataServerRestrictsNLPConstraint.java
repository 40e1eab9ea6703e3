/*
 * Spring component naming DataServer as the required service and NLP as the restricted one. The
 * inherited rule is gated on a configuration flag.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

@Component
public class DataServerRestrictsNLPConstraint extends ServiceRestrictionConstraint {

    @Override
    public String getRequiredService() {
        return ServiceConfiguration.DATASERVER.getServiceName();
    }

    @Override
    public String getRestrictedService() {
        return ServiceConfiguration.NLP.getServiceName();
    }

    @Override
    public boolean isEnabled(final VersionedTopology topo, final IConfigurationSettings config) {
        // Reads nlpservice_enabled; when it is false, this restriction is not applied at all.
        return config.getBoolean("nlpservice_enabled");
    }
}
