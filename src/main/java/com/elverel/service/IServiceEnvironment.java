package com.elverel.service;

import java.nio.file.Path;

/**
 * The directories and names of one service instance on a node.
 */
public interface IServiceEnvironment {
    /** @return the directory of the service's package */
    Path getServiceDir();

    /** @return the instance's configuration directory */
    Path getConfigDir();

    /** @return the instance's data directory */
    Path getDataDir();

    /** @return the instance's temporary directory */
    Path getTempDir();

    /** @return the instance's log directory */
    Path getLogDir();

    /** @return the instance's cache directory */
    Path getCacheDir();

    /** @return the directory that receives crash dumps */
    Path getCrashDumpDir();

    /** @return the service's base name, e.g. "tabadmincontroller" */
    String getBaseName();

    /** @return the instance's name, e.g. "tabadmincontroller_0" */
    String getInstanceName();
}
