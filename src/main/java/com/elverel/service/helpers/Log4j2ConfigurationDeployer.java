package com.elverel.service.helpers;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Resources;
import com.elverel.service.TabServiceEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Writes a service's log4j2 configurations into its configuration directory from the templates on
 * the classpath, and points the service's JVM at the shared one.
 */
public class Log4j2ConfigurationDeployer implements IJavaServiceConfigurationProvider {
    static final String SHARED_CONTROL_LOG4J2_XML = "log4j2.xml";
    static final String TSM_LOG4J2_XML = "log4j2-tsm.xml";
    private static final String LOG_DIR_PLACEHOLDER = "@LOG_DIR@";
    private static final String INSTANCE_NAME_PLACEHOLDER = "@INSTANCE_NAME@";

    private final TabServiceEnvironment m_environment;

    Log4j2ConfigurationDeployer(TabServiceEnvironment environment) {
        m_environment = environment;
    }

    /**
     * Writes the configuration the service runs with: it logs to
     * {@code <log dir>/<instance name>.log}.
     */
    public void deploySharedControlLog4j2Xml() throws IOException {
        deploy("log4j2-service.xml", SHARED_CONTROL_LOG4J2_XML);
    }

    /**
     * Writes the configuration of the administration command line, which logs to
     * {@code <log dir>/tsm.log}.
     */
    public void deployTsmLog4j2Xml() throws IOException {
        deploy("log4j2-tsm.xml", TSM_LOG4J2_XML);
    }

    @Override
    public List<String> getJvmOptions() {
        // Only the shared file is handed to the JVM, as a file: URI; the tsm file is written but
        // not referenced here.
        return ImmutableList.of("-Dlog4j.configurationFile="
                + m_environment.getConfigDir().resolve(SHARED_CONTROL_LOG4J2_XML).toUri());
    }

    private void deploy(String template, String target) throws IOException {
        // Every occurrence of each placeholder is replaced. Backslashes become forward slashes,
        // e.g. C:\logs\svc becomes C:/logs/svc, so the XML gets one separator style on every
        // platform.
        String xml = Resources.toString(Resources.getResource(template), StandardCharsets.UTF_8)
                .replace(LOG_DIR_PLACEHOLDER, m_environment.getLogDir().toString().replace('\\', '/'))
                .replace(INSTANCE_NAME_PLACEHOLDER, m_environment.getInstanceName());
        Path file = m_environment.getConfigDir().resolve(target);
        // Creates the configuration directory on a first deploy and does nothing when it already
        // exists.
        Files.createDirectories(file.getParent());
        // Overwrites any earlier file, so each deploy rewrites it from the template.
        Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
    }
}
