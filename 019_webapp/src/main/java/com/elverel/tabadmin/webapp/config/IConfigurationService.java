package com.elverel.tabadmin.webapp.config;

import java.util.Collection;

/**
 * Version operations match those on ITopologyService: promote pending changes, set the requested
 * version and prune old versions.
 */
public interface IConfigurationService {
    public Collection<String> getVersions() throws Exception;

    public void promotePendingChanges(
            final String newPendingChangesVersion) throws Exception;

    public String setRequestedVersion(final String newRequestedVersion) throws Exception;

    public String getRequestedVersion();

    public void deleteUnusedVersionsNotModifiedSince(long timeInMs) throws Exception;
}
