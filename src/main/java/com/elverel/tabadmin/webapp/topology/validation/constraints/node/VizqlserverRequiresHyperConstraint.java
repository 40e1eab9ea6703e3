/*
 * Declares, as a Spring component, a dependency rule in which vizqlserver requires the hyper
 * service at error severity. The rule applies only while the inherited filestore check on the
 * configuration passes.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class VizqlserverRequiresHyperConstraint implements IServiceDependencyConstraint {
	
	@Override
	public String getServiceName() {
		return ServiceConfiguration.VIZQLSERVER.getServiceName();
	}
	
	@Override
	public String getRequiredService() {
		return ServiceConfiguration.HYPER.getServiceName();
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public TopologyConstraintSeverity getSeverity() {
		return TopologyConstraintSeverity.ERROR;
	}

	@Override
	public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
		// The topology argument is ignored, so only the configuration decides whether this rule
		// applies.
		return isFilestoreEnabled(config);
	}


}
