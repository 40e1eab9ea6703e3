package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import java.util.Collections;
import java.util.Set;

/**
 * Restricts presence of a service if another service is missing from a node
 */
public abstract class ServiceRestrictionConstraint extends ServiceMultipleRestrictionConstraint {
  /**
   *
   * @return the service required for the restricted service
   */
  public abstract String getRequiredService();

  /**
   * A single required service becomes a one-element set. The base class looks up lowercased names,
   * so a mixed-case service name here would never match.
   */
  @Override
  public Set<String> getRequiredServices() {
    return Collections.singleton(getRequiredService());
  }
}
