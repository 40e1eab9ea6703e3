package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives a Java service its own truststore: a copy of the bundled JRE's cacerts in the configuration
 * directory.
 */
public class JavaTrustStoreDeployer {
    private static final Logger s_logger = LoggerFactory.getLogger(JavaTrustStoreDeployer.class);

    private final ServiceEnvironment m_environment;
    private final IConfigurationSettings m_bootstrapConfig;

    /**
     * @param environment the service environment
     * @param bootstrapConfig the bootstrap configuration, which names the JRE's cacerts
     *        ({@code repository.cacerts}) and the target ({@code config.target.cacerts.file})
     * @param appConfig the service's configuration
     */
    public JavaTrustStoreDeployer(ServiceEnvironment environment, IConfigurationSettings bootstrapConfig,
            IConfigurationSettings appConfig) {
        m_environment = environment;
        m_bootstrapConfig = bootstrapConfig;
    }

    /**
     * Copies the JRE's cacerts to the target, replacing an older copy.
     *
     * @throws IOException if the cacerts cannot be copied
     */
    public void deployJavaTrustStore() throws IOException {
        // Paths are used as configured; relative ones resolve against the process's working
        // directory.
        Path source = Paths.get(m_bootstrapConfig.getString("repository.cacerts"));
        Path target = Paths.get(m_bootstrapConfig.getString("config.target.cacerts.file"));
        s_logger.debug("Deploying the Java truststore of {} from {} to {}", m_environment.getInstanceName(), source, target);
        // The target's directory may not exist yet on a first deployment.
        Files.createDirectories(target.getParent());
        // REPLACE_EXISTING lets the deployment run again; without it a second run fails with
        // FileAlreadyExistsException.
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
