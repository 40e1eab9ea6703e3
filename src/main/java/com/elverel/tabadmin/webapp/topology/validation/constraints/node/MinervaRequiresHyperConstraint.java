/*
 * Pairs Minerva, as the dependent service, with Hyper, as its required service, under the
 * dependency-constraint contract at ERROR severity. The rule is switched on only when the
 * inherited isFilestoreEnabled check on the configuration passes.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Minerva cannot be enabled without having Hyper service enabled
 */
@Component
public class MinervaRequiresHyperConstraint implements IServiceDependencyConstraint {

  @Override
  public String getServiceName() {
    return ServiceConfiguration.MINERVA.getServiceName();
  }

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.HYPER.getServiceName();
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // The topology argument is ignored, so whether the rule applies rests on the configuration
    // alone, through isFilestoreEnabled.
    return isFilestoreEnabled(config);
  }
}
