/*
 * Defines the thirteen deployment job steps plus two fixed groupings of them, CONSTANT_STEPS and
 * PG_SYNC_STEPS. Every constant holds a message key and an error key under job.deployments,
 * returned through IJobStep. DeleteNodes belongs to neither grouping.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

import java.util.EnumSet;

public enum DeploymentsJobSteps implements IJobStep
{
    RetrieveTopology(
        "job.deployments.step.retrieve_topology",
        "job.deployments.step.retrieve_topology.error"
    ),
    RetrieveConfiguration(
        "job.deployments.step.retrieve_configuration",
        "job.deployments.step.retrieve_configuration.error"
    ),
    ValidateTopology(
        "job.deployments.step.validate_topology",
        "job.deployments.step.validate_topology.error"
    ),
    EnablePostgresServices(
        "job.deployments.step.enable_postgres",
        "job.deployments.step.enable_postgres.error"
    ),
    WaitForPostgresToBeRunning(
        "job.deployments.step.wait_for_postgres",
        "job.deployments.step.wait_for_postgres.error"
    ),
    WaitForPostgresToBeSafeToRemove(
        "job.deployments.step.wait_for_sync",
        "job.deployments.step.wait_for_sync.error"
    ),
    DisablePostgresServices(
        "job.deployments.step.disable_postgres",
        "job.deployments.step.disable_postgres.error"
    ),
    WaitForPostgresToStop(
        "job.deployments.step.wait_for_postgres_stop",
        "job.deployments.step.wait_for_postgres_stop.error"
    ),
    UpdateNodeTopologies(
        "job.deployments.step.update_node_topologies",
        "job.deployments.step.update_node_topologies.error"
    ),
    WaitForUpdateTopologies(
        "job.deployments.step.wait_for_update_topologies",
        "job.deployments.step.wait_for_update_topologies.error"
    ),
    UpdateNodeConfigurations(
        "job.deployments.step.update_node_configurations",
        "job.deployments.step.update_node_configurations.error"
    ),
    NeedsStartServer(
        "job.deployments.step.needs_start_server",
        "job.deployments.step.needs_start_server.error"
    ),
    DeleteNodes(
        "job.deployments.step.delete_nodes",
        "job.deployments.step.delete_nodes.error"
    );

    private String m_messageKey;
    private String m_errorKey;
    /**
     * Seven steps. EnumSet iterates in declaration order, not in the order passed to of():
     * NeedsStartServer is passed fourth but, being declared after UpdateNodeConfigurations, comes
     * last when iterated, after RetrieveTopology, RetrieveConfiguration, ValidateTopology,
     * UpdateNodeTopologies, WaitForUpdateTopologies and UpdateNodeConfigurations. Static fields
     * are initialized after all constants exist, so the constants can be referenced here.
     */
    public static final EnumSet<DeploymentsJobSteps> CONSTANT_STEPS = EnumSet.of(RetrieveTopology, RetrieveConfiguration, ValidateTopology, NeedsStartServer, UpdateNodeTopologies,
        WaitForUpdateTopologies, UpdateNodeConfigurations);
    /**
     * The five Postgres enable, wait and disable steps; the set does not overlap CONSTANT_STEPS,
     * and together the two sets cover every constant except DeleteNodes.
     */
    public static final EnumSet<DeploymentsJobSteps> PG_SYNC_STEPS = EnumSet.of(EnablePostgresServices, WaitForPostgresToBeRunning, WaitForPostgresToBeSafeToRemove, DisablePostgresServices, WaitForPostgresToStop);

    /**
     * Implicitly private, as every enum constructor is.
     */
    DeploymentsJobSteps(String messageKey, String errorKey)
    {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    @Override
    public String messageKey()
    {
        return m_messageKey;
    }

    @Override
    public String errorKey()
    {
        return m_errorKey;
    }
}
