/*
 * Rebuilds a cluster topology so that each non-external node requests the services implied by the
 * pending configuration, the product license and the platform. addNeededServices walks every node
 * and pushes its service set through a fixed chain of set transformations: service managers, then
 * the agent, then dependent services, then flag-driven exclusions, then disabled webapp services.
 * Most dependent services copy the requested state and version of a service they depend on. The
 * order of the chain matters, because later rules look for services that earlier rules added. For
 * example, Minerva follows a query gateway added just before it, and Hyper follows a flow
 * processor or Minerva added earlier.
 */
package com.elverel.tabadmin.webapp.topology;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sun.jna.Platform;
import com.elverel.domain.backgroundjobs.BackgroundJobNodeRole;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalStorageConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.storage.Versioned;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.ControllerRequestedService.ControllerRequestedServiceState;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.IProductKeyService;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TopologyRequiredServices {
  /**
   * Shared by all instances; used only for debug and error messages about which services were
   * added or removed.
   */
  private static Logger s_logger = LoggerFactory.getLogger(TopologyRequiredServices.class);
  /**
   * Answers the licensing questions (flows capability, data management bundle) that gate the
   * conductor and the centralized connection services.
   */
  private final IProductKeyService m_productKeyService;
  /**
   * Read only for the Linux flag that drops the service manager entirely.
   */
  private final IConfiguration m_springEnvironment;
  /**
   * Its enabled and pending states decide whether Hyper is kept on a node that has no service
   * needing it.
   */
  private final ExternalStorageConfiguration m_externalStorageConfiguration;
  /**
   * Supplies the fallback version when a node has no services to take a version from.
   */
  private final ServiceEnvironment m_serviceEnvironment;
  /**
   * Used only to read the site SAML setting from the requested configuration version.
   */
  private final ConfigurationService m_configurationService;

  /**
   * Spring injects all collaborators; the class holds no mutable state, so one instance can serve
   * every call.
   */
  @Autowired
  public TopologyRequiredServices(IProductKeyService productKeyService,
                                  IConfiguration springEnvironment,
                                  ExternalStorageConfiguration externalStorageConfiguration,
                                  ServiceEnvironment serviceEnvironment,
                                  ConfigurationService configurationService) {
    m_productKeyService = productKeyService;
    m_springEnvironment = springEnvironment;
    m_externalStorageConfiguration = externalStorageConfiguration;
    m_serviceEnvironment = serviceEnvironment;
    m_configurationService = configurationService;
  }

  /**
   * For every non-external node of the topology, adds or removes the services
   * required by the pending configuration and the services present on the node.
   */
  public VersionedTopology addNeededServices(VersionedTopology topo, IConfigurationSettings pendingConfig) {
    String topoName = topo.getName();
    Map<String, Versioned<ClusterNode>> clusterNodes = Maps.newHashMap();
    topo.getClusterNodes().forEach((nodeId, versionedNode) -> {
          if (versionedNode.getObject().isExternal()) {
            // external nodes are kept as they are
          } else {
            // Only the node's payload is replaced here; the rebuilt node keeps its place under the
            // same node id in the returned map.
            versionedNode = versionedNode.map(clusterNode -> {
              String nodeRole = clusterNode.getRole();
              // A node with no role is treated as the all-jobs role, and that string is also
              // written back into the rebuilt node.
              nodeRole = nodeRole == null ? BackgroundJobNodeRole.ALL_JOBS.getZKNodeRoleStr() : nodeRole;
              // The service manager goes in first, so the version computed next already covers it;
              // on a node with no services at all, the version falls back to the service
              // environment version.
              Set<ControllerRequestedService> services = addServiceManagers(clusterNode.getServices());
              // Every service this method creates on the node, apart from the dependent ones, is
              // stamped with this single version.
              String version = getLatestVersion(services);

              // If the agent already exists, its current state is left untouched; only a missing
              // agent is created enabled.
              services = ensureServiceIsAdded(services,
                              ServiceConfiguration.TABADMINAGENT.getServiceName(),
                              ControllerRequestedServiceState.ENABLED,
                              version);

              // the flow processor follows the backgrounder when conductor is deployed
              if (shouldDeployConductor(pendingConfig, nodeRole)) {
                // The flow processor is created with the backgrounder's state and version; if the
                // node has no backgrounder, any flow processor is removed.
                services = modifyServiceIfNeeded(services, ServiceConfiguration.BACKGROUNDER, ServiceConfiguration.FLOWPROCESSOR);
              } else {
                services = ensureServiceIsExcluded(services, ServiceConfiguration.FLOWPROCESSOR);
              }
              // Removed unconditionally on every node, whatever the flags say.
              services = ensureServiceIsExcluded(services, "flowqueryservice");

              // Adding services for the Flow Editing.
              if (isFeatureEnabled(pendingConfig, "features.MaestroFlowEditingServerV1")) {
                // Flow Minerva follows an existing flow editor; the flow editor itself is never
                // created here and must already be on the node.
                services = modifyServiceIfNeeded(services, ServiceConfiguration.FLOWEDITOR, ServiceConfiguration.FLOWMINERVA);
                // Add-only: a gateway is created with the flow editor's state when missing, but an
                // existing gateway is never removed even if no flow editor exists.
                services = modifyServiceIfNeeded(services,
                        (ControllerRequestedService service) -> {
                          return service.getName().equals(ServiceConfiguration.FLOWEDITOR.getServiceName());
                        },
                        ServiceConfiguration.GATEWAY, true);
                s_logger.debug("Flow editing flag is on. Added required services: {}", services);
              } else {
                services = ensureServiceIsExcluded(services, ServiceConfiguration.FLOWMINERVA);
                services = ensureServiceIsExcluded(services, ServiceConfiguration.FLOWEDITOR);
                s_logger.debug("Flow editing flag is off. Removed services: {}", services);
              }

              if (shouldDeployCentralizedConnectionManagementServices(pendingConfig)) {
                // The backgrounder gates all four services below, and they run in this order on
                // purpose: Minerva then looks for the query gateway just added, and the extract
                // service looks for the published connections service just added.
                services = modifyServiceIfNeeded(services, ServiceConfiguration.BACKGROUNDER, ServiceConfiguration.QUERYGATEWAY);
                services = modifyServiceIfNeeded(services, ServiceConfiguration.BACKGROUNDER, ServiceConfiguration.QUERYPOLICY);
                services = modifyServiceIfNeeded(services, ServiceConfiguration.BACKGROUNDER, ServiceConfiguration.PUBLISHEDCONNECTIONS);
                services = modifyServiceIfNeeded(services, ServiceConfiguration.BACKGROUNDER, ServiceConfiguration.DATAPROFILING);

                services = modifyServiceIfNeeded(services, ServiceConfiguration.QUERYGATEWAY, ServiceConfiguration.MINERVA);
                services = modifyServiceIfNeeded(services, ServiceConfiguration.PUBLISHEDCONNECTIONS, ServiceConfiguration.EXTRACTSERVICE);
              }

              // Hyper is only adjusted when both HA flags are on; otherwise whatever Hyper entry
              // the node has is kept as is.
              if (isFilestoreEnabled(pendingConfig)) {
                services = modifyHyperIfNeeded(services, m_externalStorageConfiguration.isEnabled()
                                                    || m_externalStorageConfiguration.isEnablePending());
              }

              // Each of these flag-driven rules removes the dependent service when its flag is
              // off, even if the required service is present.
              services = modifyServiceIfNeeded(services, ServiceConfiguration.VIZPORTAL,
                      ServiceConfiguration.ANALYTICSEXTENSIONS, "features.ExtSvcSiteLevelSettings", pendingConfig);
              services = modifyServiceIfNeeded(services, ServiceConfiguration.VIZPORTAL, ServiceConfiguration.AUTHNSERVICE,
                      "features.AuthnServiceShadow", pendingConfig);
              services = modifyServiceIfNeeded(services, ServiceConfiguration.DATASERVER, ServiceConfiguration.NLP,
                      "nlpservice_enabled", pendingConfig);
              services = modifyServiceIfNeeded(services, ServiceConfiguration.GATEWAY, ServiceConfiguration.APIGATEWAY,
                      "features.TableauAPIGateway", pendingConfig);
              services = modifyServiceIfNeeded(services, ServiceConfiguration.TDSSERVICE,
                      ServiceConfiguration.TDSNATIVESERVICE, "features.TDSNativeServiceDeploy", pendingConfig);
              services = modifyServiceIfNeeded(services, ServiceConfiguration.VIZDATASERVICE,
                      ServiceConfiguration.VIZDATANATIVESERVICE, "features.VizDataServiceDeploy", pendingConfig);
              // Runs after every rule that can touch the portal, so SAML sees the portal entry as
              // it will be saved.
              services = modifySamlServiceIfNeeded(services);

              // Interactive follows the portal and non-interactive follows the backgrounder; with
              // the flag off, both are stripped even when those hosts exist.
              if (isSharedContainersEnabled(pendingConfig)) {
                services = modifyServiceIfNeeded(services, ServiceConfiguration.VIZPORTAL, ServiceConfiguration.INTERACTIVE);
                services = modifyServiceIfNeeded(services, ServiceConfiguration.BACKGROUNDER, ServiceConfiguration.NONINTERACTIVE);
              } else {
                services = ensureServiceIsExcluded(services, ServiceConfiguration.INTERACTIVE);
                services = ensureServiceIsExcluded(services, ServiceConfiguration.NONINTERACTIVE);
                s_logger.debug("Shared containers is disabled with a config: {}", "shared.containers.enabled");
              }

              if (isFeatureEnabled(pendingConfig, "vizportal.webhooks.server.enabled")) {
                services = modifyServiceIfNeeded(services, ServiceConfiguration.VIZPORTAL, ServiceConfiguration.WEBHOOKS);
              } else {
                services = ensureServiceIsExcluded(services, ServiceConfiguration.WEBHOOKS);
                s_logger.debug("Webhooks service is disabled with a config: {}",
                    "vizportal.webhooks.server.enabled");
              }

              // Tabadmin webapp services, always added in the disabled state
              services = ensureServiceIsAdded(services,
                                              ServiceConfiguration.DATABASEMAINTENANCE.getServiceName(),
                                              ControllerRequestedServiceState.DISABLED,
                                              version);

              services = ensureServiceIsAdded(services,
                                              ServiceConfiguration.BACKUPRESTORE.getServiceName(),
                                              ControllerRequestedServiceState.DISABLED,
                                              version);

              services = ensureServiceIsAdded(services,
                                              ServiceConfiguration.SITEIMPORTEXPORT.getServiceName(),
                                              ControllerRequestedServiceState.DISABLED,
                                              version);
              // The node is rebuilt from just the final service set, the defaulted role and the
              // original host name.
              return new ClusterNode.Builder()
                      .withServices(services)
                      .withRole(nodeRole)
                      .withHostName(clusterNode.getHostName())
                      .build();
            });
          }
          // External nodes reach this line unchanged, so the result holds every node of the input
          // topology.
          clusterNodes.put(nodeId, versionedNode);
        }
    );
    // A new topology under the same name is returned; the input topology object is not modified.
    return new VersionedTopology(topoName, clusterNodes);
  }

  /**
   * Adds Hyper with the state of any service that needs it (filestore, flow processor, backgrounder and others).
   *
   * @param topo                              current topo which contains all deployed/undeployed services
   * @param externalFileStoreEnabledOrPending if true, Hyper is never removed when none of those services is present
   * @return updated set of services
   */
  private Set<ControllerRequestedService> modifyHyperIfNeeded(Collection<ControllerRequestedService> topo,
                                                              boolean externalFileStoreEnabledOrPending) {
    // Hyper takes the state and version of whichever matching service findAny returns from a hash
    // set, so with several candidates in different states the choice is unspecified. With none of
    // them present, Hyper is removed unless the external file store flag makes this call add-only.
    return modifyServiceIfNeeded(topo,
            (ControllerRequestedService service) -> {
              return service.getName().equals(ServiceConfiguration.FILESTORE.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.FLOWPROCESSOR.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.FLOWMINERVA.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.BACKGROUNDER.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.DATASERVER.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.VIZDATASERVICE.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.VIZPORTAL.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.VIZQLSERVER.getServiceName()) ||
                 service.getName().equals(ServiceConfiguration.MINERVA.getServiceName());
            },
            ServiceConfiguration.HYPER,
            externalFileStoreEnabledOrPending);
  }

  /**
   * SAML service deployment depends on VIZPORTAL state and SAML configuration
   * if a site portal is enabled for saml login, SAML is deployed with the same state as VIZPORTAL
   * otherwise, SAML is disabled
   */
  private Set<ControllerRequestedService> modifySamlServiceIfNeeded(Collection<ControllerRequestedService> topo) {
    // Working copy, so the caller's collection is never mutated by the add below.
    Set<ControllerRequestedService> services = Sets.newHashSet(topo);

    Predicate<? super ControllerRequestedService> serviceFilter = (ControllerRequestedService service) ->
        service.getName().equals(ServiceConfiguration.VIZPORTAL.getServiceName());

    Optional<ControllerRequestedService> service = topo.stream()
                                                       .filter(serviceFilter)
                                                       .findAny();
    ServiceConfiguration serviceToModify = ServiceConfiguration.SAMLSERVICE;

    // Without a portal on the node, any SAML entry is removed.
    if (!service.isPresent()) {
      return ensureServiceIsExcluded(services, serviceToModify);
    }

    // Example: portal ENABLED and site SAML on gives SAML ENABLED; site SAML off gives DISABLED.
    // An already existing SAML entry is kept as it is in both cases.
    ControllerRequestedServiceState requestedDeploymentState = isSiteSamlConfigurationEnabled()
        ? service.get().getRequestedDeploymentState()
        : ControllerRequestedServiceState.DISABLED;
    return ensureServiceIsAdded(services, serviceToModify.getServiceName(), requestedDeploymentState, service.get().getVersion());
  }

  /**
   * If a feature flag is turned on, this handler checks if a requiredService is in topo and then modify a desired service accordingly to the
   * state of the requiredService
   */
  private Set<ControllerRequestedService> modifyServiceIfNeeded(Collection<ControllerRequestedService> topo,
                                                                ServiceConfiguration requiredService,
                                                                ServiceConfiguration serviceToModify,
                                                                String featureFlag,
                                                                IConfigurationSettings pendingConfig) {
    // The caller's collection is copied so that removal or addition never touches the input.
    Set<ControllerRequestedService> services = Sets.newHashSet(topo);
    boolean isFeatureEnabled = isFeatureEnabled(pendingConfig, featureFlag);
    if (!isFeatureEnabled) {
      return ensureServiceIsExcluded(services, serviceToModify);
    }

    // Modify service since required service should exist in topo
    return modifyServiceIfNeeded(topo,
                                 (ControllerRequestedService service) -> {
                                   return service.getName().equals(requiredService.getServiceName());
                                 },
                                 serviceToModify,
                                 false);
  }

  /**
   * Checks if a requiredService is in topo and then modify a desired service accordingly to the state of the requiredService
   */
  private Set<ControllerRequestedService> modifyServiceIfNeeded(Collection<ControllerRequestedService> topo,
                                                                ServiceConfiguration requiredService,
                                                                ServiceConfiguration serviceToModify) {
    // Same as the flag form with the flag treated as always on: the dependent service exists only
    // while the required one does.
    return modifyServiceIfNeeded(topo,
                                 (ControllerRequestedService service) -> {
                                   return service.getName().equals(requiredService.getServiceName());
                                 },
                                 serviceToModify,
                                 false);
  }

  /**
   * Checks if a required service is in topo and then modify a desired service accordingly to the state of the required service
   *
   * @param topo current topo which contains all deployed/undeployed services
   * @param addOnly if true, the desired service is not removed when no required service is present
   * @return updated set of services
   */
  private Set<ControllerRequestedService> modifyServiceIfNeeded(Collection<ControllerRequestedService> topo,
                                                                Predicate<ControllerRequestedService> serviceFilter,
                                                                ServiceConfiguration serviceToModify,
                                                                boolean addOnly) {
    // All other overloads funnel into this one, which is the only place a dependent service copies
    // state and version from another service.
    Set<ControllerRequestedService> services = Sets.newHashSet(topo);
    Optional<ControllerRequestedService> requiredService = topo.stream()
                                                               .filter(serviceFilter)
                                                               .findAny();

    // Example: dependent service present but required service gone; with addOnly false it is
    // stripped, with addOnly true the set comes back unchanged.
    if (!requiredService.isPresent()) {
      return addOnly ? services : ensureServiceIsExcluded(services, serviceToModify);
    }

    // Because the add below skips any name that is already present, the copied state applies only
    // when the service is first created; later changes to the required service's state are not
    // propagated.
    return ensureServiceIsAdded(services,
                                serviceToModify.getServiceName(),
                                requiredService.get().getRequestedDeploymentState(),
                                requiredService.get().getVersion());
  }

  /**
   * add a new deployed/undeployed service if it is not present within the passed services Set
   */
  private Set<ControllerRequestedService> ensureServiceIsAdded(Set<ControllerRequestedService> services,
                                                               String serviceName,
                                                               ControllerRequestedServiceState state,
                                                               String version) {
    // Presence is decided by name only, so an existing entry with another state, version or
    // instance id blocks the add.
    Optional<ControllerRequestedService> desiredServiceInstance = services.stream()
                                                                          .filter(service -> service.getName().equals(serviceName))
                                                                          .findAny();
    // Mutates and returns the same set that was passed in; new entries always get instance id 0.
    if (!desiredServiceInstance.isPresent()) {
      services.add(new ControllerRequestedService.Builder()
                         .withName(serviceName)
                         .withRequestedDeploymentState(state)
                         .withInstanceId(0)
                         .withVersion(version)
                         .build());
    }
    return services;
  }

  private Set<ControllerRequestedService> ensureServiceIsExcluded(Set<ControllerRequestedService> services,
                                                                  ServiceConfiguration absentService) {
    // Convenience form that matches on the configuration's service name.
    return ensureServiceIsExcluded(services, absentService.getServiceName());
  }

  /**
   * Builds and returns a new set rather than editing the argument, so callers must keep the
   * returned value; an absent name yields an equal copy.
   */
  private Set<ControllerRequestedService> ensureServiceIsExcluded(Set<ControllerRequestedService> services,
                          String absentServiceName) {
    //if service should not be there, ensure it is not
    services = services.stream()
        .filter(service -> !service.getName().equals(absentServiceName))
        .collect(Collectors.toSet());
    return services;
  }

  /**
   * Returns a copy of the node's services with the service manager ("tabsvc") added or removed as
   * the platform, flags and services require.
   */
  private Set<ControllerRequestedService> addServiceManagers(Collection<ControllerRequestedService> topo) {
    Set<ControllerRequestedService> services = Sets.newHashSet(topo);

    // On Linux with this property on, the service manager is removed and never re-added; the
    // property defaults to false when unset.
    if (Platform.isLinux()
        && m_springEnvironment.getProperty("features.TsmNoTabsvcOnLinux", Boolean.class, false)) {
      services.removeIf(service -> service.getName().equals("tabsvc"));
      return services;
    }

    // Services outside the core list are the ones the service manager runs; core services alone
    // never cause it to be added.
    Set<ControllerRequestedService> tabsvcServices = topo.stream()
                                               .filter(this::isManagedByTabSvc)
                                               .collect(Collectors.toSet());

    Optional<ControllerRequestedService> tabsvc = topo.stream()
                                  .filter(service -> service.getName().equals("tabsvc"))
                                  .findAny();

    // Example: node with only core services gives no tabsvc; node with one non-core service at
    // version V and no tabsvc gets tabsvc ENABLED at V. An existing tabsvc is kept untouched.
    if (!tabsvc.isPresent() && !tabsvcServices.isEmpty()) {
      String latestVersion = getLatestVersion(tabsvcServices);

      services.add(new ControllerRequestedService.Builder()
          .withName("tabsvc")
          .withRequestedDeploymentState(ControllerRequestedServiceState.ENABLED)
          .withInstanceId(0)
          .withVersion(latestVersion)
          .build());
    }

    return services;
  }

  /**
   * Picks the greatest version in natural String order via a TreeSet, so duplicates collapse; with
   * no services it falls back to the running environment's version.
   */
  private String getLatestVersion(Collection<ControllerRequestedService> services) {
    SortedSet<String> versions = services
            .stream()
            .map(ControllerRequestedService::getVersion)
            .collect(Collectors.toCollection(TreeSet::new));

    if (versions.isEmpty()) {
      return m_serviceEnvironment.getVersion();
    }
    return versions.last();
  }

  private boolean isManagedByTabSvc(ControllerRequestedService service) {
    // Anything not named in the core services list counts as managed, including services added by
    // this class.
    return !ServiceConfiguration.CORE_SERVICES.contains(service.getName());
  }

  private boolean shouldDeployConductor(IConfigurationSettings pendingConfig, String nodeRole) {
    // The role test accepts a null or empty role or one listed among the flow-enabled roles. At
    // the call site the role is already defaulted, so it is never null there.
    boolean flowsFeatureFlag = pendingConfig.getBoolean("features.MaestroServerV1");
    boolean roleAllowsFlowProcessor = Strings.isNullOrEmpty(nodeRole) ||
            BackgroundJobNodeRole.FLOWS_ENABLED_ROLES.contains(nodeRole);

    if (flowsFeatureFlag && roleAllowsFlowProcessor) {
      // Flow editing being on short-circuits the licensing check, so the conductor is deployed
      // even without a flows license.
      if (pendingConfig.getBoolean("features.MaestroFlowEditingServerV1")) {
        return true;
      }
      boolean flowProcessorLicensingFeatureFlag = pendingConfig.getBoolean("features.FlowProcessorLicensing");
      // The license is consulted only when the licensing flag is on; with that flag off the flows
      // feature and role alone decide.
      if (flowProcessorLicensingFeatureFlag
          && !m_productKeyService.hasFlowsCapability()) {
        s_logger.debug("shouldDeployConductor: licenseHasFlowsCapability: {false}");
        return false;
      }
      return true;
    }
    // Reached when the flows flag is off or the role excludes flows; the log records which of the
    // two was false.
    s_logger.debug("shouldDeployConductor: flowsFeatureFlag - {}, roleAllowsFlows - {}",
            flowsFeatureFlag, roleAllowsFlowProcessor);
    return false;
  }

  private boolean shouldDeployCentralizedConnectionManagementServices(IConfigurationSettings pendingConfig) {
    // Both the flag and the data management bundle license are required; the license is not
    // queried when the flag is off.
    return pendingConfig.getBoolean("features.CentralizedConnectionManagement")
            && m_productKeyService.isLicensedForDataManagementBundle();
  }

  private boolean isFeatureEnabled(IConfigurationSettings pendingConfig, String featureFlag) {
    // Thin wrapper so each flag check in the flow reads as a named feature test.
    return pendingConfig.getBoolean(featureFlag);
  }

  private boolean isFilestoreEnabled(IConfigurationSettings pendingConfig) {
    // Filestore handling needs both HA flags; HA alone is not enough.
    return (pendingConfig.getBoolean("ha2.enabled"))
            && pendingConfig.getBoolean("ha2.filestore.enabled");
  }

  /**
   * Public, unlike the other helpers. It reads the shared value without node overrides from the
   * requested configuration version, and treats a missing value as false.
   */
  public boolean isSiteSamlConfigurationEnabled() {
    try {
      IClusterConfiguration clusterConfiguration = m_configurationService.getUserConfiguration(m_configurationService.getRequestedVersion()).get();
      Optional<Boolean> siteSamlConfigValue = clusterConfiguration.tryGetSharedValueWithoutOverrides("wgserver.site_saml.enabled", Boolean.class);
      return ( siteSamlConfigValue.orElse(false) );
    } catch (Exception e) {
      s_logger.error("Cannot read the requested configuration");
      return false;
    }
  }

  private boolean isSharedContainersEnabled(IConfigurationSettings pendingConfig) {
    // Gates both the interactive and the non-interactive services together.
    return pendingConfig.getBoolean("shared.containers.enabled");
  }
}
