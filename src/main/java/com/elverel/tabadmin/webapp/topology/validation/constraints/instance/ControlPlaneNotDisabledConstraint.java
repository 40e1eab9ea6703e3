/*
 * Reports an error for each instance of the services listed in CONTROL_PLANE_NOT_DISABLED that the
 * proposed topology requests as DISABLED. validate walks every service instance through
 * VersionedTopologyIterables and builds one violation per match, with the service name as its
 * argument. The constraint applies only to on-premise environments. Its name, description key and
 * severity are constants.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.instance;

import com.google.common.collect.Lists;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Tests that no control plane service instance is disabled in the topology.
 */
@Component
public class ControlPlaneNotDisabledConstraint implements ITopologyConstraint {
  private static final String NAME = ControlPlaneNotDisabledConstraint.class.getSimpleName();
  private static final String DESCRIPTION_KEY = "topology.constraint.instance.control_plane_not_disabled";
  private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;
  private static final List<TopologyConstraintEnvironment> APPLICABLE_ENVIRONMENTS =
    Lists.newArrayList(TopologyConstraintEnvironment.ON_PREMISE);

  /**
   * Names are matched with List.contains, so exactly and case-sensitively. Instances of any other
   * service never produce a violation here.
   */
  private static final List<String> CONTROL_PLANE_NOT_DISABLED =
    Lists.newArrayList("tabadminagent", "tabsvc");

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology,
                                                   IConfigurationSettings config,
                                                   ClusterStatusType clusterStatus) {

    final List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();
    VersionedTopologyIterables
      .getServiceInstanceIterable(topology)
      .forEach((nodeId, serviceName, service) -> {
        // Only the DISABLED state is reported. A listed service requested as NONE, or in any other
        // state, passes this check.
        if (CONTROL_PLANE_NOT_DISABLED.contains(serviceName) &&
          service.getRequestedDeploymentState().equals(
            ControllerRequestedService.ControllerRequestedServiceState.DISABLED)) {
          // The path identifies the offending instance by node id, service name and instance id.
          TopologyConstraintPath violationPath = new TopologyConstraintPath(nodeId, serviceName,
                                                                            service.getInstanceId());
          // The single argument is the service name, so the message can say which control plane
          // service was disabled.
          ViolatedTopologyConstraint constraint = new ViolatedTopologyConstraint(
            NAME, DESCRIPTION_KEY, Lists.newArrayList(serviceName),
            SEVERITY, Lists.newArrayList(violationPath));
          violatedConstraints.add(constraint);
        }
      });
    return violatedConstraints;
  }

  @Override
  public List<TopologyConstraintEnvironment> getApplicableEnvironments() {
    // Returns an unmodifiable view, so callers cannot add environments to the shared static list.
    return Collections.unmodifiableList(APPLICABLE_ENVIRONMENTS);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION_KEY;
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return SEVERITY;
  }
}
