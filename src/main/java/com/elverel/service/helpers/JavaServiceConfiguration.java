package com.elverel.service.helpers;

import com.google.common.base.Preconditions;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launch configuration of a Java service, saved as JSON in its configuration directory for the
 * service launcher: main class, class path, JVM options and the {@code run} argument. The JVM
 * options name the service directory, so the launched process infers the same
 * environment.
 */
public abstract class JavaServiceConfiguration {
    protected final ServiceEnvironment m_env;
    protected final IConfigurationSettings m_settings;
    protected final String m_baseServiceName;
    private final Iterable<IJavaServiceConfigurationProvider> m_additionalProviders;

    /**
     * @param env the service environment
     * @param settings the service's configuration
     * @param additionalProviders providers of further JVM options
     */
    protected JavaServiceConfiguration(ServiceEnvironment env, IConfigurationSettings settings,
            Iterable<IJavaServiceConfigurationProvider> additionalProviders) {
        m_env = Preconditions.checkNotNull(env, "env cannot be null");
        // Only env is checked; settings is stored as given.
        m_settings = settings;
        m_baseServiceName = env.getBaseName();
        m_additionalProviders = additionalProviders;
    }

    /**
     * @return the JVM options that this service adds to the common ones
     */
    protected abstract List<String> getExtraJVMOptions();

    /**
     * @return the name of the saved file in the configuration directory
     */
    public abstract String getOutputFileName();

    /**
     * Writes the launch configuration to the configuration directory.
     *
     * @throws IOException if the file cannot be written
     */
    public void save() throws IOException {
        // Order matters: service.dir first, then provider options in iteration order, then this
        // service's own. For a repeated -D option the JVM keeps the last, so the service's own
        // options win.
        List<String> jvmOptions = new ArrayList<>();
        jvmOptions.add("-Dservice.dir=" + m_env.getServiceDir());
        m_additionalProviders.forEach(provider -> jvmOptions.addAll(provider.getJvmOptions()));
        jvmOptions.addAll(getExtraJVMOptions());

        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("mainClass", m_env.getManifest().getMainClass());
        // Reuses this process's class path, split on the platform separator (';' on Windows, ':'
        // elsewhere), so the launched service loads the same jars.
        configuration.put("classpath", Arrays.asList(System.getProperty("java.class.path").split(java.io.File.pathSeparator)));
        configuration.put("jvmOptions", jvmOptions);
        // run is the only program argument passed to the main class.
        configuration.put("arguments", Arrays.asList("run"));

        Path file = m_env.getConfigDir().resolve(getOutputFileName());
        // The configuration directory may not exist yet on the first save.
        Files.createDirectories(file.getParent());
        // Overwrites any earlier file; LinkedHashMap keeps the keys in the order they were put.
        new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT).writeValue(file.toFile(), configuration);
    }
}
