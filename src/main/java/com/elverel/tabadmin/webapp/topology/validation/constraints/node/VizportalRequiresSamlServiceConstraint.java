/*
 * Declares Vizportal as depending on the SAML service, applied only while the
 * wgserver.site_saml.enabled setting is true. Severity, name and description are not overridden
 * here.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;

import org.springframework.stereotype.Component;

/**
 * Enabling of vizportal requires Saml service to be enabled if Site_SAML is enabled
 */
@Component
public class VizportalRequiresSamlServiceConstraint implements IServiceDependencyConstraint {

  @Override
  public String getServiceName() {
    return ServiceConfiguration.VIZPORTAL.getServiceName();
  }

  @Override
  public String getRequiredService() {
    return ServiceConfiguration.SAMLSERVICE.getServiceName();
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // This is the same setting VizportalRestrictsSamlService reads, so the two rules switch on and
    // off together.
    return config.getBoolean("wgserver.site_saml.enabled");
  }
}
