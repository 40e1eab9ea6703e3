/*
 * Requires a tabsvc service on each non-external node that hosts at least one service outside
 * ServiceConfiguration.CORE_SERVICES. validate reports such nodes when they lack tabsvc, and
 * modifyServices adds a tabsvc entry to a service set in the same situation. The constraint is
 * active unless the process runs on Linux with features.TsmNoTabsvcOnLinux set to true in the
 * injected IConfiguration. Platform detection goes through PlatformWrapper, which the second
 * constructor lets a caller replace.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.google.common.collect.Lists;
import com.sun.jna.Platform;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TabsvcWithFeatureFlagConstraint implements ITopologyConstraint
{
    /**
     * Holds the flag source read by isFeatureEnabled on each isEnabled call.
     */
    private final IConfiguration m_springEnvironment;
    /**
     * Message key returned by getDescription; because it is static, it can be read without an
     * instance.
     */
    public static String DESCRIPTION_KEY = "topology.constraint.node.tabsvc_with_feature_flag";
    private final PlatformWrapper m_platformWrapper;

    /**
     * Spring uses this constructor, which wires in the real JNA platform check.
     */
    @Autowired
    public TabsvcWithFeatureFlagConstraint(IConfiguration springEnvironment) {
        this(springEnvironment, new PlatformWrapper());
    }

    /**
     * Lets a caller supply its own PlatformWrapper, for example one whose isLinux returns a fixed
     * answer.
     */
    public TabsvcWithFeatureFlagConstraint(IConfiguration springEnvironment, PlatformWrapper platformWrapper) {
        m_springEnvironment = springEnvironment;
        m_platformWrapper = platformWrapper;
    }

    @Override
    public List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, final IConfigurationSettings configSettings, final ClusterStatusType clusterStatus) {
        List<ViolatedTopologyConstraint> invalidNodes = Lists.newArrayList();
        // Visits every node with its requested services and adds at most one violation per node.
        VersionedTopologyIterables.getNodeIterable(topology).forEach((nodeId, services) -> {
            // External nodes are exempt; returning from the lambda skips only this node.
            if(NodeIdentifier.isExternalNode(nodeId)) {
                return;
            }
            // Example: a node holding only core services gives an empty set, so no violation is
            // reported whether or not tabsvc is present.
            Set<ControllerRequestedService> businessServices =
                    services.stream()
                            .filter(s -> !ServiceConfiguration.CORE_SERVICES.contains(s.getName()))
                            .collect(Collectors.toSet());
            // The name match is exact and case-sensitive.
            Optional<ControllerRequestedService> tabsvc = services.stream()
                    .filter(s -> s.getName().equals("tabsvc"))
                    .findAny();
            // A node with one non-core service and no tabsvc gives one violation carrying that
            // node id and the service name tabsvc, with no instance id.
            if (!tabsvc.isPresent() && !businessServices.isEmpty()) {
                invalidNodes.add(new ViolatedTopologyConstraintBuilder(this).withNodeId(nodeId).withServiceName("tabsvc").build());
            }
        });

        return invalidNodes;
    }

    @Override
    public boolean isEnabled(final VersionedTopology topology, final IConfigurationSettings configSettings) {
        // True unless both conditions hold: running on Linux and the flag is true. Off Linux it is
        // always true; on Linux with the key absent, isFeatureEnabled yields false, so it is still
        // true.
        return !m_platformWrapper.isLinux() || !isFeatureEnabled();
    }

    @Override
    public String getDescription() {
        return DESCRIPTION_KEY;
    }

    /**
     * Adds to and returns the same set it receives, so the caller's set must be modifiable. There
     * is no external-node check here, because only one service set is given.
     */
    @Override
    public Set<ControllerRequestedService> modifyServices(Set<ControllerRequestedService> services, String version, IConfigurationSettings configSettings) {
        Set<ControllerRequestedService> businessServices =
                services.stream()
                        .filter(s -> !ServiceConfiguration.CORE_SERVICES.contains(s.getName()))
                        .collect(Collectors.toSet());
        Optional<ControllerRequestedService> tabsvc = services.stream()
                .filter(s -> s.getName().equals("tabsvc"))
                .findAny();
        // Same rule as validate: tabsvc is added only when it is missing and some non-core service
        // exists.
        if (!tabsvc.isPresent() && !businessServices.isEmpty()) {
            services.add(new ControllerRequestedService.Builder()
                    .withName("tabsvc")
                    .withRequestedDeploymentState(getRequestedServiceState("tabsvc", services))
                    .withInstanceId(0)
                    .withVersion(version)
                    .build());
        }
        return services;
    }

    /**
     * Reads the same key that NoTabsvcWithoutFeatureFlagConstraint uses, defaulting to false when
     * it is absent.
     */
    private boolean isFeatureEnabled() {
        return m_springEnvironment.getProperty("features.TsmNoTabsvcOnLinux", Boolean.class, false);
    }

    /**
     * Wraps JNA's static Platform.isLinux so that the second constructor can substitute it.
     */
    static class PlatformWrapper {
        public boolean isLinux() {
            return Platform.isLinux();
        }
    }
}
