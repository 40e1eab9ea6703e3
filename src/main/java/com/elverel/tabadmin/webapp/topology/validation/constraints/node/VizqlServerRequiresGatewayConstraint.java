/*
 * Declares, as a Spring component, a dependency rule in which the vizqlserver service requires the
 * gateway service, reported at error severity.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

@Component
public class VizqlServerRequiresGatewayConstraint implements IServiceDependencyConstraint {

	/**
	 * A message key rather than display text; getDescription hands it back unchanged.
	 */
	private static final String DESCRIPTION_KEY = "topology.constraint.node.gateway_requirement.error";

	@Override
	public String getServiceName() {
		return ServiceConfiguration.VIZQLSERVER.getServiceName();
	}

	@Override
	public String getRequiredService() {
		return ServiceConfiguration.GATEWAY.getServiceName();
	}

	@Override
	public String getName() {
		// Uses the runtime class's simple name, so a subclass would report its own name.
		return getClass().getSimpleName();
	}

	@Override
	public String getDescription() {
		return DESCRIPTION_KEY;
	}

	@Override
	public TopologyConstraintSeverity getSeverity() {
		return TopologyConstraintSeverity.ERROR;
	}

}
