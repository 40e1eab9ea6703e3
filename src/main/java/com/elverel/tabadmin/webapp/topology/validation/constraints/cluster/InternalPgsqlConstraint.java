package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * When external Postgres is disabled, checks that one or two Postgres services are assigned. If none or more than
 * two are assigned, a single constraint is reported covering all assigned Postgres paths (or the cluster when none
 * is assigned).
 * <p>
 * When external Postgres is enabled, this Constraint does not apply at all. See
 * {@link ExternalPgsqlConstraint} for details.
 */
@Component
public class InternalPgsqlConstraint extends PgsqlConstraint {
    private static final String INTERNAL_PGSQL_DESCRIPTION =
            "topology.constraint.cluster.internal_pgsql.error";

    @Override
    protected Optional<ViolatedTopologyConstraint> validate(List<TopologyConstraintPath> pgsqlPaths, IConfigurationSettings config) {
        // When external Postgres is enabled our Constraint does not apply
        if (ExternalPostgresConfiguration.configurationEnablesExternalPgsql(new IConfigurationSettingsAdapter(config))) {
            return Optional.empty();
        }

        // Constraint violation validation
        int size = pgsqlPaths.size();
        // Passes only for one or two assigned services; zero and three or more fall through to a
        // violation.
        if (size <= 2 && size != 0) {
            return Optional.empty();
        }

        // Creating Constraint
        List<TopologyConstraintPath> violatedPaths = pgsqlPaths;
        if (size == 0) {
            // When no actual Postgres nodes are assigned, the violation should be a constraint of type "cluster"
            violatedPaths = Lists.newArrayList(TopologyConstraintPath.CLUSTER);
        }
        return Optional.of(new ViolatedTopologyConstraint(
                getName(), getDescription(), descriptionData(size), getSeverity(), violatedPaths));
    }

    @Override
    public String getDescription() {
        return INTERNAL_PGSQL_DESCRIPTION;
    }

    private List<String> descriptionData(int size) {
        return Lists.newArrayList(Integer.toString(size));
    }
}
