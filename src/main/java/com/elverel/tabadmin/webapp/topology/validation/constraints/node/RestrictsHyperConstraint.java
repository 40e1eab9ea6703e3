/*
 * Uses the shared multiple-restriction base to restrict Hyper. On a node that is not external,
 * Hyper is reported when none of the eight listed services sits beside it on the same node. The
 * base modifyServices drops Hyper from a service set that breaks the rule. The whole rule is off
 * while the nats.enabled setting is true.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.VersionedTopology;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Unless NATS is enabled, Hyper service cannot run on a non-external node
 * that has none of the listed services
 */
@Component
public class RestrictsHyperConstraint extends ServiceMultipleRestrictionConstraint {

  /**
   * The names are lowercased because the base class lowercases each node service name before
   * calling contains on this set. Any name added here must also be lowercase, or it will never
   * match.
   */
  private static final Set<String> SERVICE_NAMES = ImmutableSet.of(
    ServiceConfiguration.FILESTORE.getServiceName().toLowerCase(),
    ServiceConfiguration.FLOWPROCESSOR.getServiceName().toLowerCase(),
    ServiceConfiguration.FLOWMINERVA.getServiceName().toLowerCase(),
    ServiceConfiguration.BACKGROUNDER.getServiceName().toLowerCase(),
    ServiceConfiguration.DATASERVER.getServiceName().toLowerCase(),
    ServiceConfiguration.VIZQLSERVER.getServiceName().toLowerCase(),
    ServiceConfiguration.VIZPORTAL.getServiceName().toLowerCase(),
    ServiceConfiguration.MINERVA.getServiceName().toLowerCase());

  @Override
  public Set<String> getRequiredServices() {
    return SERVICE_NAMES;
  }

  @Override
  public String getRestrictedService() {
    return ServiceConfiguration.HYPER.getServiceName();
  }

  @Override
  public boolean isEnabledForNode(ClusterNode node) {
    // External nodes are never reported by the base validate loop, whatever services they run.
    return !node.isExternal();
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // The flag is inverted: the rule applies only while nats.enabled reads false.
    return !config.getBoolean("nats.enabled");
  }
}
