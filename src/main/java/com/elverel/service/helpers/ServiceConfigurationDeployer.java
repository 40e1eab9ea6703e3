package com.elverel.service.helpers;

import com.google.common.collect.ImmutableMap;
import com.elverel.service.TabServiceEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays out a service instance's directories and reports the settings that describe them.
 */
public class ServiceConfigurationDeployer {
    private static final Logger s_logger = LoggerFactory.getLogger(ServiceConfigurationDeployer.class);

    private final TabServiceEnvironment m_environment;

    /**
     * @param environment the service environment
     */
    public ServiceConfigurationDeployer(TabServiceEnvironment environment) {
        m_environment = environment;
    }

    /**
     * Creates the instance's configuration, data, temporary and log directories.
     *
     * @param isInstall whether this is part of an install
     * @param isUpgrade whether this is part of an upgrade
     * @throws IOException if a directory cannot be created
     */
    public void deploy(boolean isInstall, boolean isUpgrade) throws IOException {
        // The install and upgrade flags only reach the log; the directories are created the same
        // way either way.
        s_logger.info("Deploying the directories of {} (install: {}, upgrade: {})",
                m_environment.getInstanceName(), isInstall, isUpgrade);
        for (Path dir : new Path[] { m_environment.getConfigDir(), m_environment.getDataDir(),
                m_environment.getTempDir(), m_environment.getLogDir() }) {
            // Existing directories are left as they are, so deploy can run again on an upgrade
            // without failing.
            Files.createDirectories(dir);
        }
    }

    /**
     * @return the settings the service reads about its own layout
     */
    public Map<String, Object> getNativeSettings() {
        // Gives the path with the platform's own separators.
        return ImmutableMap.of("service.config.dir", m_environment.getConfigDir().toString());
    }
}
