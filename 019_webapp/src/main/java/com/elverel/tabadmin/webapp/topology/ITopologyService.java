package com.elverel.tabadmin.webapp.topology;

import java.util.Collection;
import java.util.Optional;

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

}
