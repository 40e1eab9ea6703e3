package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Sets;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.util.UrlHelper;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The node roles defined for backgrounder handle all job types for each job category.
 * The job categories are FLOWS, SUBSCRIPTIONS, REFRESHES and OTHERS. To handle all jobs in that
 * category, at least one backgrounder needs to cover each category.
 */
@Component
public class TopologyRolesHandleAllJobsConstraint implements ITopologyConstraint {
  /**
   * These are the job categories that the backgrounder roles together must cover. A "no-" role is
   * split on "-", so it matches these names exactly.
   */
  private static final Set<String> ALL_JOBS = Set.of("flows", "subscriptions", "refreshes", "others");
  private static final String DESCRIPTION_KEY = "topology.constraint.cluster.topology_roles_handle_all_jobs.error";
  private static final String URL_TOKEN = "server-tsm_noderoles";

  @Override
  public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType clusterStatus) {
    final List<ViolatedTopologyConstraint> topologyRolesHandleAllJobsViolation = new ArrayList<>();
    // The help link is resolved using the JVM default locale and is passed as the only description
    // data.
    final String helpLink = UrlHelper.getUrlByToken(URL_TOKEN, Locale.getDefault().toString());
    final List<String> descriptionData = new ArrayList<>();
    descriptionData.add(helpLink);

    if (!isValidTopologyRoles(getBackgrounderRoles(topology))) {
      topologyRolesHandleAllJobsViolation.add(new ViolatedTopologyConstraint(getName(), DESCRIPTION_KEY, descriptionData, getSeverity(), Collections.emptyList()));
    }

    return topologyRolesHandleAllJobsViolation;
  }

  @Override
  public boolean isEnabled(VersionedTopology topology, IConfigurationSettings config) {
    // The constraint can be switched off entirely through this configuration key.
    return !config.getBoolean(("topology.roles_handle_all_jobs_constraint_disabled"));
  }

  /**
   * If no backgrounder exists, the set of roles is empty and the topology is invalid.
   */
  private boolean isValidTopologyRoles(final HashSet<String> roles) {
    // any node that handles all jobs makes the topology valid
    if (roles.contains(BackgroundJobNodeRole.ALL_JOBS.getUserVisibleStr())
            || roles.contains(BackgroundJobNodeRole.EXTRACT_QUERIES.getUserVisibleStr())
            || roles.contains(BackgroundJobNodeRole.EXTRACT_QUERIES_INTERACTIVE.getUserVisibleStr())) {
      return true;
    }
    // The set starts with every category still unhandled, and categories are removed as roles
    // cover them.
    Set<String> allJobs = new HashSet<>(TopologyRolesHandleAllJobsConstraint.ALL_JOBS);
    for (String role : roles) {
      // As an example, "no-flows" splits into {no, flows}. Intersecting {flows, subscriptions,
      // refreshes, others} with that set leaves {flows}, since every category except flows is now
      // handled. A later "flows" role then empties the set.
      HashSet<String> actualRoles = new HashSet<>(Arrays.asList(role.split("-")));
      /*
       * If the role (besides the ones that handle all jobs) starts with "no", the role
       * handles all the job categories minus the role specified after the "no-" prefix. We
       * have to iterate and constantly update allJobs to keep track of which role is
       * missing. If the role does not have a "no" prefix, it handles only the job
       * categories specified. We have then to remove the ones specified from the allJobs
       * set.
       * Since backgrounder roles can overlap, multiple roles can handle a job class, but
       * for a topology to be valid, there just needs to be a role that handles the job
       * class.
       * This approach achieves that as any role with a "no" prefix uses an intersection of
       * the sets, and if some role handles the job class, the element is removed, hence
       * we ignore the common job classes that are handled by multiple roles and instead
       * discard them at the first occurrence.
       */
      allJobs = role.startsWith("no-") ? new HashSet<>(Sets.intersection(allJobs, actualRoles)) : new HashSet<>(Sets.difference(allJobs, actualRoles));
      // If the size of allJobs is now 0, it means that the role handles EVERY job category,
      // hence it's a valid topology, so we can return true.
      if (allJobs.size() == 0) {
        return true;
      }
    }
    // Since the size is not 0, the topology doesn't handle every job category, and it
    // doesn't contain a role that handles all categories, so we return false
    return false;
  }

  /**
   * Get the roles of the BACKGROUNDER nodes in the topology
   *
   * @param topology the topology to be validated
   * @return a set of strings with each distinct BACKGROUNDER role
   */
  private HashSet<String> getBackgrounderRoles(VersionedTopology topology) {
    // Roles are de-duplicated, so several nodes sharing one role count only once.
    final HashSet<String> distinctRolesInTopology = new HashSet<>();
    for (final Versioned<ClusterNode> versionedClusterNode : topology.getClusterNodes().values()) {
      final ClusterNode clusterNode = versionedClusterNode.getObject();
      // Only nodes that list the backgrounder service contribute a role. The requested deployment
      // state is not checked here.
      if (containsServiceWithName(clusterNode.getServices(), ServiceConfiguration.BACKGROUNDER.getServiceName())) {
        // if the BACKGROUNDER service is not configured with a role, all the job classes
        // are handled by it
        if (clusterNode.getRole() == null || clusterNode.getRole().isBlank()) {
          distinctRolesInTopology.add(BackgroundJobNodeRole.ALL_JOBS.getUserVisibleStr());
        } else {
          // Stored role strings are converted to their user-visible form, so the comparisons above
          // use the user-visible names.
          distinctRolesInTopology.add(BackgroundJobNodeRole.getUserVisibleStrFromZKNodeRoleStr(clusterNode.getRole()));
        }
      }
    }
    return distinctRolesInTopology;
  }

  /**
   * Indicates whether the services contain a service with the specified name.
   *
   * @param services the set of services to check
   * @param serviceName the name of the services
   * @return true if the set contains a service with the specified name, otherwise false
   */
  private boolean containsServiceWithName(Set<ControllerRequestedService> services, String serviceName) {
    return services.stream().anyMatch(service -> service.getName().equals(serviceName));
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public String getDescription() {
    return DESCRIPTION_KEY;
  }

  @Override
  public TopologyConstraintSeverity getSeverity() {
    return TopologyConstraintSeverity.ERROR;
  }
}
