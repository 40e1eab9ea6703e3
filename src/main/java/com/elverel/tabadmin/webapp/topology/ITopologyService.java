package com.elverel.tabadmin.webapp.topology;

import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.topology.ClusterNode;
import com.elverel.tabadmin.topology.ControllerRequestedService;
import com.elverel.tabadmin.topology.NodeTopologyDiff;
import com.elverel.tabadmin.topology.VersionedTopology;
import com.elverel.tabadmin.webapp.topology.validation.ViolatedTopologyConstraint;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

/**
 * Pending changes are staged with setPendingTopology, then copied into a numbered version by
 * promotePendingChanges. getRequestedVersion names the version to apply to the cluster. The result
 * of setPendingTopology holds the topology together with any violated constraints.
 */
public interface ITopologyService
{
    /**
     * Get all the topology versions.
     * @return all the topology versions.
     */
    Collection<String> getVersions();

    /**
     * Get the topology visitable with the specified version or nothing if there is no
     * topology with the specified version number.
     * @param version the version of the topology to retrieve
     * @return an optional containing the topology with the specified version or nothing if there is no
     * topology with the specified version number.
     */
    Optional<ITopologyVisitable> getTopologyVisitable(String version)
        throws Exception;

    /**
     * Set the pending changes topology visitable.  This may cause the currently stored topology visitable
     * to be overwritten.
     * @param topologyVisitable the value to set
     * @throws Exception
     */
    SetPendingTopologyVisitableResult setPendingTopology(ITopologyVisitable topologyVisitable, boolean validateOnly)
        throws Exception;

    /**
     * Copy the pending changes topology into the topology with the specified version.
     * @param topologyVersion
     * @throws Exception
     */
    public void promotePendingChanges(String topologyVersion)
        throws Exception;

    /**
     * Change the requested topology version.
     * @param newRequestedVersion
     * @return the real requested version (see the implementation of this function for details)
     * @throws Exception
     */
    String setRequestedVersion(String newRequestedVersion)
        throws Exception;

    /**
     * Get the requested topology version.
     * @return the version number that tabadmin should apply to the cluster
     */
    public String getRequestedVersion();

    /**
     * Delete a topology version.
     * @param topologyVersion
     * @throws Exception
     */
    public void deleteTopology(String topologyVersion)
        throws Exception;

    /**
     * Pruning counterpart to deleteTopology. The cutoff is a timestamp in milliseconds, in the
     * same form as the IConfigurationService method of the same name.
     */
    void deleteUnusedVersionsNotModifiedSince(long timestampInMs)
        throws Exception;

    /**
     * Apply per-node diffs to the pending topology.
     * @param nodeDiffs the diffs, keyed by node id
     * @return the pending topology and its violated constraints
     * @throws Exception
     */
    SetPendingTopologyResult applyDiffToPending(Map<String, NodeTopologyDiff> nodeDiffs)
        throws Exception;

    /**
     * Add the services of a deployment to the pending topology.
     * @param deployment the services to add
     * @return the new pending topology
     * @throws Exception
     */
    VersionedTopology addPendingServices(TopologyDeployment deployment)
        throws Exception;

    /**
     * Remove the services of a deployment from the pending topology.
     * @param deployment the services to remove
     * @return the new pending topology
     * @throws Exception
     */
    VersionedTopology removePendingServices(TopologyDeployment deployment)
        throws Exception;

    /**
     * Copy the pending changes topology into a new topology version.
     * @return the new version
     * @throws Exception
     */
    String promotePendingChanges()
        throws Exception;

    /**
     * Validate a topology against the configuration of the given version.
     * @return the violated constraints
     * @throws Exception
     */
    List<ViolatedTopologyConstraint> validateTopology(VersionedTopology topology, String configurationVersion)
        throws Exception;

    /**
     * Promote the pending changes, make them the requested version and point the nodes at it.
     * @return the new version
     * @throws Exception
     */
    String promotePendingSetRequestedAndUpdateNodes()
        throws Exception;

    /**
     * Enable the service instances the filter accepts.
     * @throws Exception
     */
    void enableServiceInstances(BiPredicate<String, ServiceIdentity> nodeServiceFilter)
        throws Exception;

    /**
     * Enable the maintenance service instances the filter accepts.
     * @throws Exception
     */
    void enableMaintenanceInstances(BiPredicate<String, ServiceIdentity> nodeServiceFilter)
        throws Exception;

    /**
     * Disable the service instances the filter accepts.
     * @throws Exception
     */
    void disableServiceInstances(BiPredicate<String, ServiceIdentity> nodeServiceFilter)
        throws Exception;

    /**
     * Get the pending changes topology.
     * @return the pending topology
     * @throws Exception
     */
    VersionedTopology getPendingTopology()
        throws Exception;

    /**
     * Get the topology with the specified version.
     * @return the topology, or nothing if there is no such version
     * @throws Exception
     */
    Optional<VersionedTopology> getTopology(String topologyVersion)
        throws Exception;

    /**
     * Store a topology.
     * @return the stored topology
     * @throws Exception
     */
    VersionedTopology setTopology(VersionedTopology topology)
        throws Exception;

    /**
     * Get the topology each node is on, external nodes excluded.
     * @return the cluster nodes, keyed by node id
     * @throws Exception
     */
    Map<String, ClusterNode> getCurrentTopology()
        throws Exception;

    /**
     * Get the topology each node is on, external nodes included.
     * @return the cluster nodes, keyed by node id
     * @throws Exception
     */
    Map<String, ClusterNode> getCurrentTopologyIncludingExternal()
        throws Exception;

    /**
     * Throw if the pending topology differs from the requested one.
     * @throws Exception
     */
    void validateNoPendingTopologyChanges()
        throws Exception;

    /**
     * Whether a service of the given name is in the given services.
     * @return true if it is present
     */
    boolean isServicePresent(Collection<ControllerRequestedService> topo, String serviceName);
}
