package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * When external Postgres is enabled, exactly one external Postgres node must be assigned. This Constraint does
 * not consider internal Postgres instances. See {@link InternalPgsqlConstraint} for details.
 */
@Component
public class ExternalPgsqlConstraint extends PgsqlConstraint {

    @Override
    protected Optional<ViolatedTopologyConstraint> validate(List<TopologyConstraintPath> pgsqlPaths, IConfigurationSettings config) {
        // The adapter lets the settings be read through the IConfiguration type that the external
        // Postgres check takes.
        IConfiguration configuration = new IConfigurationSettingsAdapter(config);

        // When external Postgres is disabled our Constraint does not apply
        if (!ExternalPostgresConfiguration.configurationEnablesExternalPgsql(configuration)) {
            return Optional.empty();
        }

        // Exactly one external node must be assigned
        if (pgsqlPaths.size() == 1) {
            Optional<String> nodeId = pgsqlPaths.get(0).getNodeId();
            // A single path still fails when it has no node id or its node is not external.
            if (nodeId.isPresent() && NodeIdentifier.isExternalNode(nodeId.get())) {
                return Optional.empty();
            }
        }

        return Optional.of(new ViolatedTopologyConstraint(
                getName(), getDescription(), Lists.newArrayList(), getSeverity(), pgsqlPaths));
    }

    @Override
    public String getDescription() {
        return "topology.constraint.cluster.external_pgsql.error";
    }
}
