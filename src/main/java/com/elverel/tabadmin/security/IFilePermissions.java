package com.elverel.tabadmin.security;

import com.elverel.service.IServiceEnvironment;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Set;

/**
 * File and directory permission operations for the service user and NetworkService.
 */
public interface IFilePermissions {

    /**
     * @throws UnsupportedOperationException For use only on Windows
     *
     * @return a runnable that restores the file permissions to the original state
     */
    public Runnable applyAndReturnUndo(IServiceEnvironment serviceEnv, String userName);

    /**
     * Applies needed File Permissions for the given service environment and user.
     *
     * @throws UnsupportedOperationException For use only on Windows
     *
     * @see #applyFilePermissions(Collection, Path, String)
     */
    public void applyFilePermissions(IServiceEnvironment serviceEnv, String userName) throws IOException;

    /**
     * Applies needed File Permissions to given directory for a specific user.
     *
     * @param ignoredDirs Do not change permission of those directories
     * @param rootDirectory Root path in which to change permissions of subfiles
     * @param userName Change file permission for this user
     *
     * @throws IOException
     */
    public void applyFilePermissions(
        Collection<Path> ignoredDirs, Path rootDirectory, String userName) throws IOException;

    /**
     * Recursively reset the ownership to the current user and ACLs to grant all permissions
     * to the current user.
     *
     * @throws IOException
     */
    public void resetPermissions(Path directory) throws IOException;

    /**
     * Recursively grant NetworkService the "Read-Execute" and "Write" permissions for
     * all paths in the set.
     */
    public void grantNetworkServiceFullPermissions(Set<Path> paths);

    /**
     * Recursively grant NetworkService the "Read-Execute" permission for all paths
     * in the set.
     */
    public void grantNetworkServiceReadExecute(Set<Path> paths);

    /**
     * Recursively reduces the file permissions of all paths in the set. Removes
     * Everyone's write/modify permission and the TabAdmin PROGRAMDATA_SOFTWARE write permission.
     */
    public void reducePermissionsToReadExecute(Set<Path> paths);

    /**
     * Secures the directory by removing NetworkService, Everyone, TabAdmin's
     * write permissions for the given paths.
     */
    public void secureServiceDirectory(Set<Path> paths);

    /**
     * Set the given paths to grant NetworkService "Read-Execute" permission
     * and removes NetworkService's write permission.
     */
    public void setNetworkServiceReadExecute(Set<Path> paths);

}
