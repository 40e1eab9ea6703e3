package com.elverel.service;

import java.nio.file.Path;
import java.util.function.Function;

/**
 * The directories of a service environment.
 */
public enum ServiceDirectoryType {
    /**
     * Each constant holds the getter for its directory, so the path is asked of the given
     * environment on every call and never cached here. Adding a kind needs a getter on
     * IServiceEnvironment.
     */
    APP(IServiceEnvironment::getServiceDir),
    CACHE(IServiceEnvironment::getCacheDir),
    CONFIGURATION(IServiceEnvironment::getConfigDir),
    CRASH_DUMP(IServiceEnvironment::getCrashDumpDir),
    DATA(IServiceEnvironment::getDataDir),
    LOG(IServiceEnvironment::getLogDir),
    TEMP(IServiceEnvironment::getTempDir);

    private final Function<IServiceEnvironment, Path> m_directory;

    ServiceDirectoryType(Function<IServiceEnvironment, Path> directory) {
        m_directory = directory;
    }

    /**
     * @param environment the service environment
     * @return this directory of that environment
     */
    public Path getDirectoryPath(IServiceEnvironment environment) {
        return m_directory.apply(environment);
    }
}
