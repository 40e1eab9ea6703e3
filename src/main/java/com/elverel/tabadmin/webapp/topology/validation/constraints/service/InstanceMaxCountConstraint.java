/*
 * Finds services that run more instances on a single node than the service.max_procs setting
 * allows. The limit is read once, then the callback visits each node and service pair in the
 * topology and compares that pair's instance count with the limit. Each pair over the limit adds
 * one error violation, whose path names the node and the service. The method returns an empty list
 * when every pair is within the limit.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.service;

import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.topology.VersionedTopologyIterables;
import com.elverel.tabadmin.webapp.exceptions.BrokenConfigurationException;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Flags any service whose instance count on a single node exceeds the configured
 * service.max_procs.
 */
@Component
public class InstanceMaxCountConstraint implements ITopologyConstraint {

	private static final String NAME = InstanceMaxCountConstraint.class.getSimpleName();
	private static final String DESCRIPTION_ID = "topology.constraint.service.service_over_max_procs.error";
	/**
	 * Public, so other code can read the same setting this constraint checks.
	 */
	public static final String MAX_PROCS_KEY = "service.max_procs";

	@Override
	public List<ViolatedTopologyConstraint> validate(VersionedTopology topology, IConfigurationSettings config,
													 ClusterStatusType clusterStatus) {
		List<ViolatedTopologyConstraint> servicesOverMaxProcs = new ArrayList<>();
		// Read once per validate call. A malformed value aborts validation with
		// BrokenConfigurationException instead of returning violations.
		final Long maxProcesses = readMaxProcessesFromConfig(config);

		// The count is per node, not cluster-wide. With a limit of 2, two instances on node A and
		// two on node B both pass.
		VersionedTopologyIterables
				.getServiceIterable(topology)
				.forEach((nodeId, serviceName, services) -> {
					// The limit is exclusive: with max_procs 2, two instances pass and three are
					// reported.
					if (services.size() > maxProcesses) {
						// The description data are, in order, the instance count, service name,
						// node id and limit, for example "3", the service name, the node id, "2".
						// The path gives the node and the service and leaves its third part empty.
						servicesOverMaxProcs.add(new ViolatedTopologyConstraint(
								getName(),
								getDescription(),
								Arrays.asList(Integer.toString(services.size()), serviceName, nodeId, maxProcesses.toString()),
								getSeverity(),
								Arrays.asList(
										new TopologyConstraintPath(
												Optional.of(nodeId),
												Optional.of(serviceName),
												Optional.empty()))));
					}
				});
		return servicesOverMaxProcs;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION_ID;
	}

	@Override
	public TopologyConstraintSeverity getSeverity() {
		return TopologyConstraintSeverity.ERROR;
	}

	private Long readMaxProcessesFromConfig(final IConfigurationSettings config) {
		try {
			return config.getLong(MAX_PROCS_KEY);
		} catch (final NumberFormatException ex) {
			// Only a NumberFormatException is converted; the new exception names the key. Other
			// exceptions from getLong pass through unchanged.
			throw new BrokenConfigurationException(MAX_PROCS_KEY);
		}
	}
}
