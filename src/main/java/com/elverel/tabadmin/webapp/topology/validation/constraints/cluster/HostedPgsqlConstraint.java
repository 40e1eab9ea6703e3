package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.Lists;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.IConfigurationSettingsAdapter;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * This constraint enforces that no repository or pgsql is placed on the cluster if hosted Postgres is disabled.
 */
@Component
public class HostedPgsqlConstraint extends PgsqlConstraint {
    public static final String EXTERNAL_PGSQL_DESCRIPTION = "topology.constraint.cluster.external_pgsql.error";

    @Override
    protected Optional<ViolatedTopologyConstraint> validate(
            List<TopologyConstraintPath> pgsqlPaths, IConfigurationSettings configurationSettings) {

        // Checked first so the configuration is not read when nothing is assigned.
        if (pgsqlPaths.isEmpty()) {
            return Optional.empty();
        }

        // When external Postgres is disabled our Constraint does not apply
        boolean enablesExternalPostgres =
                ExternalPostgresConfiguration.configurationEnablesExternalPgsql(
                        new IConfigurationSettingsAdapter(configurationSettings));
        if (!enablesExternalPostgres) {
            return Optional.empty();
        }

        // External PostgreSQL is enabled, so if there are any Postgres services assigned anywhere, we report an error
        return Optional.of(new ViolatedTopologyConstraint(
                getName(), getDescription(), Lists.newArrayList(), getSeverity(), pgsqlPaths));
    }

    @Override
    public String getDescription() {
        return EXTERNAL_PGSQL_DESCRIPTION;
    }

    @Override
    public Collection<TopologyConstraintEnvironment> getApplicableEnvironments() {
        // Only these two environments apply this check; others skip it.
        return Lists.newArrayList(
                TopologyConstraintEnvironment.ONLINE,
                TopologyConstraintEnvironment.PUBLIC);
    }
}
