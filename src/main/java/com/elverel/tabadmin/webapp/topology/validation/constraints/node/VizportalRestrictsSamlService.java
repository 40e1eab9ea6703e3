/*
 * Flags a node that has the SAML service but no Vizportal, and lets modifyServices remove the SAML
 * service from such a set. Both apply only while wgserver.site_saml.enabled is true.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

/**
 * If Site SAML is enabled, SamlService cannot run without Vizportal
 */
@Component
public class VizportalRestrictsSamlService extends ServiceRestrictionConstraint {

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.VIZPORTAL.getServiceName();
  }

  @Override
  public String getRestrictedService() {
    return ServiceConfiguration.SAMLSERVICE.getServiceName();
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // This shares its gate with VizportalRequiresSamlServiceConstraint, so both directions of the
    // Vizportal and SAML pairing apply together.
    return config.getBoolean("wgserver.site_saml.enabled");
  }
}
