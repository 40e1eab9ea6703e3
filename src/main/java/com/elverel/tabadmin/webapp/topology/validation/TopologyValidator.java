/*
 * Runs the current environment's topology constraints against a topology and gathers their
 * violations. validate first checks server initialization and a disable flag. It then fetches
 * cluster status once and passes it to every enabled constraint, timing each one, logging its
 * violations and collecting them in constraint order. validateAndThrowIfError builds on validate
 * and turns any ERROR-severity violation into an InvalidTopologyException.
 */
package com.elverel.tabadmin.webapp.topology.validation;

import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.exceptions.InvalidTopologyException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class TopologyValidator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TopologyValidator.class);

    /**
     * Injected lazily as a field, so the watcher is resolved on first use in validate rather than
     * when this component is constructed.
     */
    @Autowired
    @Lazy
    private ServiceStatusWatcher m_statusWatcher;
    private final TopologyConstraintFactory m_constraintFactory;
    private final ClusterPropertiesService m_clusterPropertiesService;

    @Autowired
    public TopologyValidator(TopologyConstraintFactory constraintFactory,
                             ClusterPropertiesService clusterPropertiesService)
    {
        m_constraintFactory = constraintFactory;
        m_clusterPropertiesService = clusterPropertiesService;
    }

    /*
     * Validates a topology against the set of known topology constraints for the current environment, returning all violated topology constraints.
     */
    public List<ViolatedTopologyConstraint> validate(final VersionedTopology topology, IConfigurationSettings config) throws Exception
    {
        // Before initialization no constraint runs. Both early exits return an immutable empty
        // list, unlike the mutable list built after a full run.
        if (!m_clusterPropertiesService.getInitializationState().equals(InitializationStateType.Initialized))
        {
            LOGGER.debug("Server hasn't been initialized. Not validating topology.");
            return ImmutableList.of();
        }

        // The flag defaults to false, so validation runs unless configuration explicitly sets it
        // to true.
        if (config.getBoolean("topology.validation_disabled", false))
        {
            LOGGER.debug("Topology validation is disabled with a config: {}", "topology.validation_disabled");
            return ImmutableList.of();
        }

        Collection<ITopologyConstraint> constraints = m_constraintFactory.getTopologyConstraints();
        LOGGER.info("Validating topology {}. Testing {} {}", topology.getName(), constraints.size(), constraints.size() == 1 ? "constraint" : "constraints");
        List<ViolatedTopologyConstraint> violatedConstraints = new ArrayList<>();
        // Fetched once before the loop so that every enabled constraint receives the same status
        // object.
        ClusterStatusType clusterStatus = m_statusWatcher.getClusterStatusForAllServices();

        constraints.forEach(constraint -> {
            if (constraint.isEnabled(topology, config))
            {
                Instant startTime = Instant.now();
                List<ViolatedTopologyConstraint> violated = constraint.validate(topology, config, clusterStatus);
                Duration executionTime = Duration.between(startTime, Instant.now());
                // Only runs strictly longer than one second are warned about. For example, 1200 ms
                // logs a warning and exactly 1000 ms does not.
                if (executionTime.compareTo(Duration.ofSeconds(1)) > 0)
                {
                    LOGGER.warn("Execution for constraint '{}' took longer than one second. ({}ms)", constraint.getName(), executionTime.toMillis());
                }
                logConstraintViolations(constraint, violated);
                // Violations are appended in the order the factory returns constraints, so each
                // constraint's violations stay together in the result.
                violatedConstraints.addAll(violated);
            }
            else
            {
                LOGGER.trace("{} is not enabled.", constraint.getName());
            }
        });

        LOGGER.info("{} topology {} violated.", violatedConstraints.size(), violatedConstraints.size() == 1 ? "constraint" : "constraints");

        return violatedConstraints;
    }

    /*
     * Validates the topology, and throws InvalidTopologyException if there are any ERROR violations. Otherwise it's valid (warnings don't invalidate).
     */
    public void validateAndThrowIfError(final VersionedTopology topology, IConfigurationSettings config) throws Exception
    {
         List<ViolatedTopologyConstraint> violatedConstraints = validate(topology, config);
         // Checks each violation's own severity, so a result containing only WARNING violations
         // passes. The exception carries the full list, warnings included.
         boolean hasErrorConstraint = violatedConstraints.stream().anyMatch(constraint -> constraint.getSeverity().equals(TopologyConstraintSeverity.ERROR));

         if (hasErrorConstraint)
         {
             throw new InvalidTopologyException(topology, topology.getName(), violatedConstraints);
         }
    }

    /**
     * The log level follows the constraint's severity, not each violation's. Each violation gets
     * one line listing its paths joined by commas.
     */
    private void logConstraintViolations(ITopologyConstraint constraint, List<ViolatedTopologyConstraint> violatedConstraints)
    {
        int numViolated = violatedConstraints.size();
        if (numViolated == 0)
            LOGGER.trace("{} has 0 violations", constraint.getName());

        for (ViolatedTopologyConstraint violatedConstraint : violatedConstraints)
        {
            String pathString = String.join(", ", violatedConstraint.getPaths().stream()
                .map(this::convertPathToString)
                .collect(Collectors.toList()));
            String message = String.format("%s has violation at %s: %s", constraint.getName(), violatedConstraint.getPaths().size() == 1 ? "path" : "paths", pathString);
            if (constraint.getSeverity() == TopologyConstraintSeverity.WARNING)
            {
                LOGGER.warn(message);
            }
            else
            {
                LOGGER.error(message);
            }
        }
    }

    /**
     * Builds node:service_instance from whichever parts are present, and appends the instance only
     * after a service name. For example, n1, svc and 2 give n1:svc_2, while n1 and instance 2 with
     * no service give n1:.
     */
    private String convertPathToString(TopologyConstraintPath path)
    {
        StringBuilder stringBuilder = new StringBuilder();
        if (path.getNodeId().isPresent())
        {
            stringBuilder.append(path.getNodeId().get());
            stringBuilder.append(":");
        }
        if (path.getServiceName().isPresent())
        {
            stringBuilder.append(path.getServiceName().get());
            if (path.getInstanceId().isPresent())
            {
                stringBuilder.append("_");
                stringBuilder.append(path.getInstanceId().get());
            }
        }

        return stringBuilder.toString();
    }
}
