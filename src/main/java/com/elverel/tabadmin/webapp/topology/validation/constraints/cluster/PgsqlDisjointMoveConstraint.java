/*
 * Rejects a proposed topology when none of its pgsql paths matches a pgsql path in the current
 * topology, which TopologyValidationHelper reads through the lazily injected TopologyService. The
 * check passes at once when any proposed pgsql path lies on an external node or when external
 * Postgres configuration is enabled. The single violation lists the current pgsql paths, that is,
 * where pgsql runs now, not the proposed ones. The constraint declares itself applicable only to
 * the ON_PREMISE environment.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.google.common.collect.ImmutableList;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidationHelper;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.TopologyConstraintEnvironment;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ViolatedTopologyConstraintBuilder;
import com.elverel.tabadmin.webapp.viewmodels.ClusterStatusType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Postgres must not move between servers.
 */
@Component
public class PgsqlDisjointMoveConstraint implements ITopologyConstraint
{
    private static final String NAME = PgsqlDisjointMoveConstraint.class.getSimpleName();
    private static final List<TopologyConstraintEnvironment> APPLICABLE_ENVIRONMENTS = ImmutableList.of(TopologyConstraintEnvironment.ON_PREMISE);
    private static final String DESCRIPTION_KEY = "topology.constraint.cluster.pgsql_disjoint_move";
    private TopologyService m_topologyService;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;

    @Autowired
    public PgsqlDisjointMoveConstraint(@Lazy TopologyService topologyService, ExternalPostgresConfiguration externalPostgresConfiguration)
    {
        m_topologyService = topologyService;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
    }

    @Override
    public List<ViolatedTopologyConstraint>
        validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType status)
    {
        // Proposed paths come from the topology under validation, and current paths come from the
        // topology the service holds.
        final List<TopologyConstraintPath> potentialPgsqlPaths = TopologyValidationHelper.getPotentialPathsForService(ServiceConfiguration.PGSQL, topology);
        final List<TopologyConstraintPath> currentPgsqlPaths = TopologyValidationHelper.getCurrentPathsForService(ServiceConfiguration.PGSQL, m_topologyService);

        // With an external repository or external postgres enabled, a disjoint move of pgsql is accepted
        if ((containsExternalRepository(potentialPgsqlPaths) || m_externalPostgresConfiguration.isEnabled()))
        {
            return new ArrayList<>();
        }

        // filter potential pgsql paths for only those already in the previous topology
        final List<TopologyConstraintPath> potentialInstancesInPreviousTopology =
            potentialPgsqlPaths.stream().filter(potentialPath -> currentPgsqlPaths.contains(potentialPath)).collect(Collectors.toList());

        // if there are no potential pgsql instances in the previous topology, it means pgsql
        // instances have been disjointly moved
        if (potentialInstancesInPreviousTopology.isEmpty())
        {
            return Collections.singletonList(
                new ViolatedTopologyConstraintBuilder(this)
                    .withPaths(currentPgsqlPaths)
                    .build());
        }

        return new ArrayList<>();
    }

    /**
     * A path matches only when NodeIdentifier reports its node ID as external and its service name
     * equals the pgsql service name. A single match anywhere in the list exempts the whole
     * topology.
     */
    boolean containsExternalRepository(final List<TopologyConstraintPath> psqlPaths) {
        return psqlPaths.stream().anyMatch(
            tcp ->
                    NodeIdentifier.isExternalNode(tcp.getNodeId().orElseGet(() -> "")) && ServiceConfiguration.PGSQL.getServiceName().equals(tcp.getServiceName().orElse(""))
        );
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION_KEY;
    }

    @Override
    public List<TopologyConstraintEnvironment> getApplicableEnvironments()
    {
        return APPLICABLE_ENVIRONMENTS;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() { return TopologyConstraintSeverity.ERROR; }
}
