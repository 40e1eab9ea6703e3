package com.elverel.tabadmin.configuration.process;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.elverel.config.ServiceRegistrationHolder;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.exceptions.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class for configuring processes with a common mechanism.
 * This class processes configuration files based on templates and performs then at the
 * end compares them to the existing services' configuration to know if any were changed
 * and if any services should be restarted.
 * 
 * Each tempPath+currentPath pair managed by {@link #addTempl(Path, Path, boolean)} corresponds to each other. The tempPath are located
 * in the same directory as the destination file.
 *
 */
public abstract class ProcessConf {

    /**
     * Named after the runtime subclass so its log lines show the concrete process.
     */
    private final Logger m_logger = LoggerFactory.getLogger(this.getClass());
    private final FtlTemplateFileProcessor m_processor = new FtlTemplateFileProcessor();
    private final Map<Path, Path> m_srcToTemp = new HashMap<Path, Path>();
    private final Map<Path, Path> m_srcToDest = new HashMap<Path, Path>();
    private final Set<Path> m_filesRequiringRestart = new HashSet<Path>();
    private final IConfigurationSettings m_bootstrapSettings;

    protected ProcessConf(ServiceEnvironment svcEnv) {
        // Bootstrap settings are built once here and reused by every generate call.
        Preconditions.checkArgument(svcEnv != null, "svcEnv is null");

        try {
            m_bootstrapSettings = new BootstrapConfigurationBuilder(TabServiceEnvironment.newEnvironment(svcEnv)).build();
        } catch (IOException e) {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.UNKNOWN, "Failed creating bootstrap configuration", e);
        }
    }

    /**
     * Generates the configuration files for the corresponding process.
     * if any previous template+currentPath were added, they will be processed
     * and saved to each corresponding currentPath.
     * @param staticConfig the static configuration settings.
     * @param dynamicConfig the dynamic configuration settings.
     * @param instanceInfo the service instance list organized by service.
     * @param registrationHolder the currently registered service instance.
     * @return true or false if any of the restart required file got changed.
     */
    public boolean generate(Properties staticConfig,
                            Properties dynamicConfig,
                            ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                            ServiceRegistrationHolder registrationHolder) {
        Preconditions.checkArgument(staticConfig != null, "staticConfig is null");
        Preconditions.checkArgument(dynamicConfig != null, "dynamicConfig is null");
        Preconditions.checkArgument(instanceInfo != null, "instanceInfo is null");
        Preconditions.checkArgument(registrationHolder != null, "registration holder is null");

        getLogger().info("generating configuration...");

        // flatten all configuration into the same data map
        Map<String, Object> data = new HashMap<String, Object>();
        // Discovery keys from static and dynamic config are dropped so only the flattened
        // discovery data below defines them.
        staticConfig.entrySet()
                    .stream()
                    .filter((entry) -> !entry.getKey().toString().contains("discovery."))
                    .forEach((entry) -> data.put(entry.getKey().toString(), convert(entry.getValue())));
        // Dynamic settings are written after static ones, so for a shared key the dynamic value
        // wins.
        dynamicConfig.entrySet()
                .stream()
                .filter((entry) -> !entry.getKey().toString().contains("discovery."))
                .forEach((entry) -> data.put(entry.getKey().toString(), convert(entry.getValue())));
        // Discovery data is added last and overwrites any plain setting with the same key.
        data.putAll(ServiceDiscoveryUtils.flatten(instanceInfo, registrationHolder.getInfo().getHost()));
        data.putAll(ServiceDiscoveryUtils.flatten(registrationHolder.getInfo()));
        IConfigurationSettings appSettings = ConfigurationSettingsImpl.newConfigurationSettings(data);

        m_processor.generateConfigFiles(m_bootstrapSettings, appSettings, m_srcToTemp);

        boolean changed = false;
        for (Path src : m_srcToTemp.keySet()) {
            Path temp = m_srcToTemp.get(src);
            File tempFile = temp.toFile();
            // Every registered template must have produced its temp file; a missing one stops the
            // whole run, leaving later files unchanged.
            if (!tempFile.exists()) {
                throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_GENERATE_CONFIG_FILES,
                                                 String.format("failed to generate config file %s", tempFile));
            }

            Path dest = m_srcToDest.get(src);
            File destFile = dest.toFile();
            getLogger().debug("generating {} into {}", src, dest);

            try {
                // A destination is only rewritten when absent or different, so unchanged files
                // keep their timestamps and do not report a restart.
                if (!destFile.exists() || !FileUtils.contentEquals(tempFile, destFile)) {
                    getLogger().info("{} changed; replacing previous file {}", src, dest);
                    FileUtils.copyFile(tempFile, destFile);

                    /*
                     * The caller would like to know if any of the services updated requires restarts.
                     */
                    if (m_filesRequiringRestart.contains(dest)) {
                        getLogger().info("{} changed, which requires restart", dest);
                        changed = true;
                    }
                }
            } catch (IOException e) {
                throw new ConfigurationException(ServiceEnvironmentConfigurationResult.UNKNOWN, "failed comparing config files", e);
            } finally {
                // The temp file is removed whether the copy succeeded or failed.
                FileUtils.deleteQuietly(tempFile);
            }
        }

        return changed;
    }

    /**
     * Add a pair of configuration template and desired path into this instance.
     * @param src the original configuration file.
     * @param dest the destination path for the generated configuration file.
     * @param requiresRestart true if this file is running but should be restarted after this file is generated.
     */
    protected void addTempl(Path src, Path dest, boolean requiresRestart) {
        Preconditions.checkArgument(src != null, "src is null");
        Preconditions.checkArgument(dest != null, "dest is null");
        // Source and destination must differ because the destination is overwritten from generated
        // output.
        Preconditions.checkArgument(!src.equals(dest), "src equals dest");

        // Adding the same source again replaces its earlier destination and temp path.
        m_srcToDest.put(src, dest);
        String tmpFilename = dest.getFileName().toString() + ".tmp";
        // The temp file sits beside the destination, for example app.conf gives app.conf.tmp in
        // the same folder.
        Path tmpFile = dest.resolveSibling(tmpFilename);  // place the temp file in the same directory as the destination
        m_srcToTemp.put(src, tmpFile);

        if (requiresRestart) {
            m_filesRequiringRestart.add(dest);
        }
    }

    protected Logger getLogger() {
        return m_logger;
    }

    /**
     * Strings that parse as long become Long and "true"/"false" in any case become Boolean; for
     * example "8080" gives 8080L and "TRUE" gives true, while "1.5" stays a String.
     */
    private Object convert(Object value) {
        if (!(value instanceof String)) {
            return value;
        }

        try {
            return Long.parseLong((String)value);
        } catch (NumberFormatException e) {
            // ignore - not a number
        }

        String lc = ((String)value).toLowerCase();
        if ("true".equals(lc)) {
            return true;
        }

        if ("false".equals(lc)) {
            return false;
        }

        return value;
    }
}
