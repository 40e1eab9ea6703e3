/*
 * Reports an error for every service instance in the proposed topology whose version string
 * differs from the version the service environment reported at construction. validate walks every
 * instance through VersionedTopologyIterables and builds each violation directly, with the
 * expected version as its argument. The constraint declares itself applicable only to on-premise
 * environments. Its name, description key and severity come from constants.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.instance;

import com.google.common.collect.Lists;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tests if all service instances are the same version as the TabAdmin binary.
 */
@Component
public class BinaryVersionServerConstraint implements ITopologyConstraint {
  /**
   * The simple class name is used as the constraint name inside every violation built here and
   * returned by getName.
   */
  private static final String NAME = BinaryVersionServerConstraint.class.getSimpleName();
  private static final String DESCRIPTION_KEY = "topology.constraint.instance.binary_version_server";
  private static final TopologyConstraintSeverity SEVERITY = TopologyConstraintSeverity.ERROR;
  /**
   * Only on-premise environments apply. getApplicableEnvironments returns an unmodifiable view, so
   * callers cannot alter this shared static list.
   */
  private static final List<TopologyConstraintEnvironment> APPLICABLE_ENVIRONMENTS =
    Lists.newArrayList(TopologyConstraintEnvironment.ON_PREMISE);

  /**
   * Read once in the constructor, so a later change to the environment's version is not picked up
   * by this instance.
   */
  private String m_binaryVersion;

  @Autowired
  public BinaryVersionServerConstraint(ServiceEnvironment environment) {
    m_binaryVersion = environment.getVersion();
  }

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology,
                                                   IConfigurationSettings config,
                                                   ClusterStatusType clusterStatus) {

    final List<ViolatedTopologyConstraint> violatedConstraints = Lists.newArrayList();
    VersionedTopologyIterables
      .getServiceInstanceIterable(topology)
      .forEach((nodeId, serviceName, service) -> {
        // This is an exact, case-sensitive string comparison. A version differing only in case or
        // in surrounding whitespace counts as a mismatch.
        if (!service.getVersion().equals(m_binaryVersion)) {
          TopologyConstraintPath violationPath = new TopologyConstraintPath(nodeId, serviceName,
                                                                            service.getInstanceId());
          // Each mismatched instance gets its own violation, whose single argument is the binary
          // version and whose single path names node, service and instance.
          ViolatedTopologyConstraint constraint = new ViolatedTopologyConstraint(
            NAME, DESCRIPTION_KEY, Lists.newArrayList(m_binaryVersion),
            SEVERITY, Lists.newArrayList(violationPath));
          violatedConstraints.add(constraint);
        }
      });
    return violatedConstraints;
  }

  @Override
  public List<TopologyConstraintEnvironment> getApplicableEnvironments() {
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
