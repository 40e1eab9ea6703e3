/*
 * Uses the single-requirement restriction base to flag a node that runs Interactive without
 * Vizportal. It also lets modifyServices drop Interactive from such a node's service set. Both
 * apply only while shared.containers.enabled is true.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

/**
 * If shared containers are enabled, Interactive service cannot run without Vizportal
 */
@Component
public class VizportalRestrictsInteractiveConstraint extends ServiceRestrictionConstraint {

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.VIZPORTAL.getServiceName();
  }

  @Override
  public String getRestrictedService() {
    return ServiceConfiguration.INTERACTIVE.getServiceName();
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // The topology argument is unused; the configuration flag alone gates the rule.
    return config.getBoolean("shared.containers.enabled");
  }
}
