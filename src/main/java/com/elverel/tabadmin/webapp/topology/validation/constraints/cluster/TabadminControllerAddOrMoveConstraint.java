/*
 * Rejects any tabadmin controller path in the proposed topology that is not already among the
 * current controller paths, which are read through the lazily injected TopologyService. Keeping a
 * controller where it is or removing one passes, but any new path fails. All new paths are
 * reported together in one error violation.
 */
package com.elverel.tabadmin.webapp.topology.validation.constraints.cluster;

import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintPath;
import com.elverel.tabadmin.webapp.topology.validation.TopologyConstraintSeverity;
import com.elverel.tabadmin.webapp.topology.validation.TopologyValidationHelper;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;
import com.elverel.tabadmin.webapp.topology.validation.constraints.ITopologyConstraint;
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
 * The controller cannot be added or moved between nodes.
 */
@Component
public class TabadminControllerAddOrMoveConstraint implements ITopologyConstraint
{
    private static final String NAME = TabadminControllerAddOrMoveConstraint.class.getSimpleName();
    private static final String DESCRIPTION_KEY = "topology.constraint.cluster.add_or_move_controller";
    /**
     * Set only by the constructor and used by validate to read the current controller placement.
     */
    private TopologyService m_topologyService;

    @Autowired
    public TabadminControllerAddOrMoveConstraint(@Lazy TopologyService topologyService)
    {
        m_topologyService = topologyService;
    }

    @Override
    public List<ViolatedTopologyConstraint>
        validate(VersionedTopology topology, IConfigurationSettings config, ClusterStatusType status)
    {
        final List<TopologyConstraintPath> potentialControllerPaths =
            TopologyValidationHelper.getPotentialPathsForService(ServiceConfiguration.TABADMINCONTROLLER, topology);
        final List<TopologyConstraintPath> currentControllerPaths =
            TopologyValidationHelper.getCurrentPathsForService(ServiceConfiguration.TABADMINCONTROLLER, m_topologyService);

        // filter potential controller paths for only the ones which aren't in the current topology,
        // i.e. they are newly added or moved to a new node
        final List<TopologyConstraintPath> newControllerPaths =
            potentialControllerPaths.stream().filter(potentialPath -> !currentControllerPaths.contains(potentialPath)).
                collect(Collectors.toList());

        if (!newControllerPaths.isEmpty())
        {
            // The violation lists only the offending new paths, not the paths that stay in place.
            return Collections.singletonList(new ViolatedTopologyConstraintBuilder(this)
                .withPaths(newControllerPaths)
                .build());
        }

        return new ArrayList<>();
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION_KEY;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public TopologyConstraintSeverity getSeverity() { return TopologyConstraintSeverity.ERROR; }
}
