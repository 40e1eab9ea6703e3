package com.elverel.service;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A service environment with the paths of the product's configuration system: the templates the
 * configuration is rendered from, where it is rendered to, and the workgroup root.
 */
public class TabServiceEnvironment extends ServiceEnvironment {

    private TabServiceEnvironment(ServiceEnvironment environment) {
        super(environment);
    }

    /**
     * @param environment a service environment
     * @return the same environment with the configuration system's paths
     */
    public static TabServiceEnvironment newEnvironment(ServiceEnvironment environment) {
        // An environment that is already a TabServiceEnvironment is returned as is, never wrapped
        // twice.
        return environment instanceof TabServiceEnvironment
                ? (TabServiceEnvironment) environment
                : new TabServiceEnvironment(environment);
    }

    /**
     * @return the directory of the configuration templates, in the service directory
     */
    public Path getConfigTemplatesSourceDir() {
        return getServiceDir().resolve("templates");
    }

    /**
     * @return the directory the rendered configuration files go to
     */
    public Path getConfigTargetDir() {
        return getConfigDir();
    }

    /**
     * @return the workgroup root, the parent of the data root
     */
    public Path getWgUserRoot() {
        // For example, a data root of /srv/wg/data gives /srv/wg. A data root with no parent, such
        // as a bare "data", gives null.
        return Paths.get(getEnvironmentManifest().getRoots().getData()).getParent();
    }
}
