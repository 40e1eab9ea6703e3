/*
 * Declares a minimum count of one for the site import export service; only the count and the
 * service name are supplied here.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.elverel.service.ServiceConfiguration;

import org.springframework.stereotype.Component;

/**
 * Minimum count for site import export service
 */
@Component
public class SiteImportExportMinCount implements INodeMinCountConstraint {

  @Override
  public Integer getMinCount() {
    // The minimum is boxed as an Integer and fixed at 1.
    return 1;
  }

  @Override
  public String getServiceName() {
    return ServiceConfiguration.SITEIMPORTEXPORT.getServiceName();
  }
}
