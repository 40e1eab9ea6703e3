/*
 * Declares Vizportal as depending on Hyper at ERROR severity, identified by its simple class name.
 * The rule is active only when the inherited isFilestoreEnabled check on the configuration passes.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;

import org.springframework.stereotype.Component;

/**
 * Enabling of vizportal requires Hyper service to be enabled as well.
 */
@Component
public class VizportalRequiresHyperConstraint implements IServiceDependencyConstraint {

  @Override
  public String getServiceName() {
    return ServiceConfiguration.VIZPORTAL.getServiceName();
  }

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.HYPER.getServiceName();
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // The topology is not consulted; the result of isFilestoreEnabled(config) alone turns this
    // rule on or off, as in the Minerva and Query Gateway dependency rules.
    return isFilestoreEnabled(config);
  }
}
