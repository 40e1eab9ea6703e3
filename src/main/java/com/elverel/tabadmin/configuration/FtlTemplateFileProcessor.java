/*
 * Builds a service environment's bootstrap and application configurations and renders template
 * files into target files from them. The first method builds both configurations, lets an optional
 * customizer edit the application configuration, then calls the second overload, which passes the
 * template-to-target path map to the shared FreemarkerProcessor. Each method wraps any exception
 * it catches in a ConfigurationException with FAILED_GENERATE_CONFIG_FILES.
 */
package com.elverel.tabadmin.configuration;

import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.builder.AppConfigurationBuilder;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.exceptions.ConfigurationException;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

public class FtlTemplateFileProcessor
{
    /**
     * Generate configuration files from template files based on the current configuration,
     * returning the configurations we used when customizing them
     */
    public IConfigurationSettings generateConfigFiles(TabServiceEnvironment env,
                                                     Map<Path, Path> templateAndTargetFilePaths,
                                                     Optional<IServiceConfigCustomizer> serviceConfigCustomizer)
                                                     throws ConfigurationException
    {
        try
        {
            IConfigurationSettings bootstrapConfiguration =
                    (new BootstrapConfigurationBuilder(env)).build();
            // The application configuration is built from the bootstrap configuration, so the
            // bootstrap build must come first.
            IConfigurationSettings appConfig =
                    (new AppConfigurationBuilder(env).buildAndWriteConfigurations(bootstrapConfiguration));

            // if we have an appropriate customizer for this process, apply this now.
            serviceConfigCustomizer.ifPresent(c -> c.customize(appConfig));

            // The customizer has already run, so templates see its edits to appConfig.
            generateConfigFiles(bootstrapConfiguration, appConfig, templateAndTargetFilePaths);
            // The returned settings include any customizer changes.
            return appConfig;
        }
        catch (Exception e)
        {
            // A ConfigurationException thrown by the overload is also caught here and wrapped
            // again, this time with the environment's base name in the message.
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_GENERATE_CONFIG_FILES,
                                             String.format("Generating configuration files failed for %s", env.getBaseName()),
                                             e);
        }
    }

    /**
     * Generate configuration files from template files based on the given configurations
     */
    public void generateConfigFiles(IConfigurationSettings bootstrapConfiguration,
                                    IConfigurationSettings appConfig,
                                    Map<Path, Path> templateAndTargetFilePaths)
                                    throws ConfigurationException
    {
        try
        {
            // A null or empty map skips rendering, so no files are written and no exception is
            // raised.
            if (templateAndTargetFilePaths != null && templateAndTargetFilePaths.size() > 0)
            {
                // Both configurations are passed so templates can read values from either one.
                FreemarkerProcessor.getInstance().generateFilesFromTemplates(templateAndTargetFilePaths,
                                                                             bootstrapConfiguration,
                                                                             appConfig);
            }
        }
        catch (Exception e)
        {
            throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_GENERATE_CONFIG_FILES,
                                             "Generating configuration files failed.",
                                             e);
        }
    }
}
