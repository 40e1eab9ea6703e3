package com.elverel.tabadmin.webapp.topology.validation.constraints;

import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * An interface which any new validations must adhere to. Has optional pre and post processing hooks if needed, otherwise there are defaults.
 */
public interface ITopologyConstraint
{
    /**
     * The default methods below use ON_PREMISE as the only environment, the simple class name as
     * the name, and ERROR as the severity, so an implementation only has to supply validate and
     * getDescription.
     */
    Logger LOGGER = LoggerFactory.getLogger(ITopologyConstraint.class);

    /*
     * Given an input topology and set of configs, return all violated topology constraints.
     */
    List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType clusterStatus);

    /*
     * A set with all environments this constraint is applicable to. By default applies in On-Premise.
     */
    default Collection<TopologyConstraintEnvironment> getApplicableEnvironments()
    {
        // Constraints that do not override this never run in ONLINE or PUBLIC environments.
        return ImmutableList.of(TopologyConstraintEnvironment.ON_PREMISE);
    }

    /*
     * A name which identifies this topology constraint type. By default uses the class name.
     */
    default String getName()
    {
        // The name appears in logs and in violations. Two classes with the same simple name cannot
        // be told apart.
        return getClass().getSimpleName();
    }

    /*
     *  A descriptive string as to what topology constraint this is and what it's trying to help with.
     */
    String getDescription();

    /*
     *  The outcome of a topology constraint being violated. By default an ERROR (will throw an error if it is violated).
     */
    default TopologyConstraintSeverity getSeverity()
    {
        return TopologyConstraintSeverity.ERROR;
    }

    /*
     *  A flag which decides if this topology constraint is currently enabled or not.
     *  Defaults to true.
     */
    default boolean isEnabled(VersionedTopology topology, IConfigurationSettings config)
    {
        return true;
    }

    /*
     * Whether this topology constraint is enabled for a given node or not.
     * Can be used to conditionally enable or disable constraints for nodes with certain characteristics.
     */
    default boolean isEnabledForNode(ClusterNode node)
    {
        return true;
    }

    /**
     * Modify the set of requested services for the target topology.
     *
     * @param services the full set of services in the target topology
     * @param version the target version
     * @param config configuration settings
     *
     * @return the set of requested services, possibly modified. By default returned unchanged.
    */
    default Set<ControllerRequestedService> modifyServices(
            Set<ControllerRequestedService> services,
            String version,
            IConfigurationSettings config)
    {
        // The default returns the same set instance, not a copy.
        return services;
    }

    /**
     * @param servicesInTopology - the full set of services in the target topology
     */
    default ControllerRequestedService.ControllerRequestedServiceState getRequestedServiceState(
            String service,
            Set<ControllerRequestedService> servicesInTopology)
    {
        // Maintenance services are always requested as disabled and core services as enabled,
        // whatever the topology holds.
        if (ServiceConfiguration.MAINTENANCE_SERVICES.contains(service))
        {
            return ControllerRequestedService.ControllerRequestedServiceState.DISABLED;
        }
        else if (ServiceConfiguration.CORE_SERVICES.contains(service))
        {
            return ControllerRequestedService.ControllerRequestedServiceState.ENABLED;
        }
        else
        {
            // this is a business service in the target topology, use the requested state of the first business service found
            Optional<ControllerRequestedService> businessService = servicesInTopology.stream()
                    .filter(svc -> !(ServiceConfiguration.CORE_SERVICES.contains(svc.getName()) || ServiceConfiguration.MAINTENANCE_SERVICES.contains(svc.getName())))
                    .findFirst();

            // If the topology holds no business service, the default is ENABLED.
            return businessService.isPresent() ? businessService.get().getRequestedDeploymentState() : ControllerRequestedService.ControllerRequestedServiceState.ENABLED;
        }
    }
}
