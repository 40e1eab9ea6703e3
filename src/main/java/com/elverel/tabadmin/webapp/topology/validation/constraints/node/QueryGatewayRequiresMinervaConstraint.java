/*
 * Pairs Query Gateway, as the dependent service, with Minerva, as its required service, at ERROR
 * severity. The rule is active only when the inherited isFilestoreEnabled check on the
 * configuration passes, so it is gated the same way as MinervaRequiresHyperConstraint.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Query Gateway cannot be enabled without having Minerva service enabled
 */
@Component
public class QueryGatewayRequiresMinervaConstraint implements IServiceDependencyConstraint {

  @Override
  public String getServiceName() {
    return ServiceConfiguration.QUERYGATEWAY.getServiceName();
  }

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.MINERVA.getServiceName();
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // The topology is not consulted; the result of isFilestoreEnabled(config) alone decides
    // whether the rule applies.
    return isFilestoreEnabled(config);
  }

}
