package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Decides whether a topology deployment needs a cluster restart and which
 * hot services it updates.
 */
    public class HotTopology {
      private final IConfiguration m_configuration;
      /**
       * Only changes confined to these services can avoid a cluster restart when hot topology is
       * enabled.
       */
      private static final Set<String> HOT_SERVICES = ImmutableSet.of(
          ServiceConfiguration.NONINTERACTIVE.getServiceName(),
          ServiceConfiguration.BACKGROUNDER.getServiceName(),
          ServiceConfiguration.FLOWPROCESSOR.getServiceName(),
          ServiceConfiguration.VIZQLSERVER.getServiceName());

      public HotTopology(IConfiguration configuration) {
        m_configuration = configuration;
      }

      private boolean isHotTopologyEnabled() {
        // Defaults to false when the flag is absent, which means a restart is always needed.
        return m_configuration.getProperty("features.HotTopologyServiceRegistry", Boolean.class, false);
      }

      /**
       * Determine if cluster restart is needed based on what has changed in the pending topology.
       * We need to restart the cluster whenever:
       *   <ul>
       *   <li>Hot topology is disabled.</li>
       *   <li>The topology changes a service that is not a hot service.</li>
       *   <li>A node has a role set in the deployment.</li>
       *   <li>Flowprocessor is deployed without backgrounder.</li>
       *   </ul>
       */
      public boolean isClusterRestartNeeded(TopologyDeployment deployment) throws Exception {
        // Starts true, so with hot topology disabled only the role and flowprocessor rules below
        // can matter, and restart stays required.
        boolean shouldRestart = true;

        if (isHotTopologyEnabled()) {
          boolean containsNonHot = deployment.getServiceIdentities()
              .values()
              .stream()
              .anyMatch(serviceIdentity -> !HOT_SERVICES.contains(serviceIdentity.getBaseName()));
          // We need to restart the cluster if any non-hot service changes
          shouldRestart &= containsNonHot;
        }

        // Restart cluster if any node has a role set
        shouldRestart |= deployment.getRolePerNodeMap()
            .values()
            .stream()
            .anyMatch(role -> role != null);

        // Restart if flowprocessor is deployed without backgrounder
        if (!shouldRestart) {
          // Checked only when nothing else already forces a restart; a flowprocessor added alone
          // needs a restart.
          shouldRestart |= containsServiceDeployment(deployment, ServiceConfiguration.FLOWPROCESSOR.getServiceName())
              && !containsServiceDeployment(deployment, ServiceConfiguration.BACKGROUNDER.getServiceName());
        }

        return shouldRestart;
      }

      private boolean containsServiceDeployment(TopologyDeployment deployment, String serviceName) {

        // A service counts as deployed when its requested state is NONE or ENABLED; disable
        // requests are ignored.
        return deployment.getServicesPerNode()
            .values()
            .stream()
            .anyMatch(crs ->
                serviceName.equals(crs.getServiceIdentity().getBaseName())
                    && (ControllerRequestedService.ControllerRequestedServiceState.NONE.equals(crs.getRequestedDeploymentState())
                    || ControllerRequestedService.ControllerRequestedServiceState.ENABLED.equals(crs.getRequestedDeploymentState())));
      }

      /**
       * Returns an empty set when hot topology is disabled, and otherwise the base names of hot
       * services in the deployment with duplicates collapsed.
       */
      public Set<String> getHotServicesBeingUpdated(TopologyDeployment deployment) {
        Set<String> result = new HashSet<>();
        if (isHotTopologyEnabled()) {
          result = deployment.getServiceIdentities()
              .values()
              .stream()
              .filter(serviceIdentity -> HOT_SERVICES.contains(serviceIdentity.getBaseName()))
              .map(ServiceIdentity::getBaseName)
              .collect(Collectors.toSet());
        }
        return result;
      }
    }
