/*
 * Declares Vizportal as depending on Gateway, reported at ERROR severity under its own
 * gateway-requirement message key and the simple class name. It does not override isEnabled,
 * unlike the Hyper dependency rules in this package.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Enabling of vizportal requires Gateway service to be enabled as well.
 */
@Component
public class VizportalRequiresGatewayConstraint implements IServiceDependencyConstraint {

  /**
   * This is the message key supplied through getDescription for violations of this rule.
   */
  private static final String DESCRIPTION_KEY =
      "topology.constraint.node.gateway_requirement.error";

  @Override
  public String getServiceName() {
    return ServiceConfiguration.VIZPORTAL.getServiceName();
  }

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.GATEWAY.getServiceName();
  }

  @Override
  public String getName() {
    // The simple class name serves as the rule identifier.
    return this.getClass().getSimpleName();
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
