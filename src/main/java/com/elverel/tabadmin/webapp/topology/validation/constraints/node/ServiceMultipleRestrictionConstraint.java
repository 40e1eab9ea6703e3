/*
 * Base for rules that forbid a restricted service on a node unless at least one of a set of
 * required services sits beside it. Subclasses supply the required set, the restricted name and
 * any enabling checks. validate reports each offending node, and modifyServices strips the
 * restricted service from a service set that breaks the rule. Both paths share
 * hasConstraintViolation, so detection and removal use the same test.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.node;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restricts presence of a service if all of the required services are missing from a node
 */
public abstract class ServiceMultipleRestrictionConstraint implements ITopologyConstraint {
  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceMultipleRestrictionConstraint.class);

  /**
   * This is the shared message key. validate fills it with three arguments in this order: the
   * comma-joined required names, the node id, and the restricted service name.
   */
  private static final String DESCRIPTION_KEY = "topology.constraint.node.generic_service_restriction_constraint";

  /**
   *
   * @return the services of which at least one is required for the restricted service
   */
  public abstract Set<String> getRequiredServices();

  /**
   * @return the restricted service defined by the constraint
   */
  public abstract String getRestrictedService();

  @Override
  public String getDescription() {
    return DESCRIPTION_KEY;
  }

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType status) {
    List<ViolatedTopologyConstraint> restrictedWithoutRequirement = Lists.newArrayList();
    VersionedTopologyIterables.getNodeIterable(topology).forEachNode((nodeId, node) -> {
      // isEnabledForNode filters nodes before the service check. A node without the restricted
      // service is never flagged, however few services it has.
      if (isEnabledForNode(node) && hasConstraintViolation(node.getServices())) {
        restrictedWithoutRequirement.add(new ViolatedTopologyConstraintBuilder(this)
                .withDescriptionData(ImmutableList.of(String.join(", ", getRequiredServices()), nodeId, getRestrictedService()))
                .withNodeId(nodeId)
                .withServiceName(getRestrictedService())
                .build());
      }
    });
    return restrictedWithoutRequirement;
  }

  @Override
  public Set<ControllerRequestedService> modifyServices(Set<ControllerRequestedService> services, String version, IConfigurationSettings config) {
    // When there is no violation, the caller's set is returned unchanged. Otherwise a new set is
    // built that leaves out every entry whose name matches the restricted service, ignoring case.
    // This path does not consult isEnabledForNode.
    if (hasConstraintViolation(services)) {
      services = services.stream()
              .filter(service -> !service.getName().equalsIgnoreCase(getRestrictedService()))
              .collect(Collectors.toSet());

      LOGGER.info("Removed {} service based on restriction(s) from {}", getRestrictedService(), getRequiredServices());
    }

    return services;
  }

  /**
   * A single pass decides the result. A name equal to the restricted service, ignoring case, marks
   * it present; any other name is lowercased and looked up in getRequiredServices, so that set
   * must hold lowercase names to match. Example: services {R, X}, with R restricted and X not in
   * the required set, give hasRestrictedService true and hasService false, so the method returns
   * true. Adding any required service makes it return false.
   */
  private boolean hasConstraintViolation(Set<ControllerRequestedService> services) {
    boolean hasService = false;
    boolean hasRestrictedService = false;

    for (ControllerRequestedService service : services) {
      if (service.getName().equalsIgnoreCase(getRestrictedService())) {
        hasRestrictedService = true;
      } else if (getRequiredServices().contains(service.getName().toLowerCase())) {
        hasService = true;
      }
    }

    return !hasService && hasRestrictedService;
  }
}
