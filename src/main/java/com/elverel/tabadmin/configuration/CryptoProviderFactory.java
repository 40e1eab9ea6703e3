package com.elverel.tabadmin.configuration;

import com.vallalor.crypto.CryptoFactory;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.util.ConfigurationCryptoUtil;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.crypto.util.NoOpConfigurationCryptoProvider;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.configuration.builder.TopologyDerivedConfigurationBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

public class CryptoProviderFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoProviderFactory.class);
    /**
     * One shared instance is handed out everywhere, so it must hold no per-call state.
     */
    private static final IConfigurationCryptoProvider NO_OP_CRYPTO_PROVIDER = new NoOpConfigurationCryptoProvider();

    /**
     * Constructs a new IConfigurationCryptoProvider instance from an actual ICryptoConfig instance.
     *
     * @param cryptoConfig Configuration to use in the construction of the IConfigurationCryptoProvider
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromCryptoConfig(final ICryptoConfig cryptoConfig) throws IOException {
        return ConfigurationCryptoUtil.getInstance(cryptoConfig);
    }

    /**
     * Constructs a new IConfigurationCryptoProvider instance from the given application properties.
     *
     * @param properties Properties to use in the construction of the IConfigurationCryptoProvider
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromApplicationProperties(final Properties properties) throws IOException {
        return CryptoFactory.initializeCrypto(properties);
    }

    /**
     * Constructs a new IConfigurationCryptoProvider from the configuration used by a running service.
     * No other source is read.
     *
     * @param configuration Configuration object used to resolve properties
     * @return An IConfigurationCryptoProvider instance
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromServiceConfiguration(final IConfiguration configuration) {
        // A key the configuration lacks resolves to whatever getProperty returns for it; nothing
        // else is consulted.
        return CryptoFactory.initializeCrypto(key -> configuration.getProperty(key));
    }

    /**
     * Constructs a new IConfigurationCryptoProvider whose values are resolved from the provided Spring environment.
     *
     * @param environment Spring environment used to resolve properties
     * @return An IConfigurationCryptoProvider instance
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromSpringEnvironment(final Environment environment) throws IOException {
        return CryptoFactory.initializeCrypto(key -> environment.getProperty(key));

    }

    /**
     * Constructs a new IConfigurationCryptoProvider from a provided map of configuration items, generally derived by some other means.
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromConfigMap(final Map<String, Object> configuration) throws IOException {
        // A present key with a null value would throw here when toString is called; only absent
        // keys give null.
        return CryptoFactory.initializeCrypto(key -> configuration.containsKey(key) ? configuration.get(key).toString() : null);
    }

    /**
     * Constructs a new IConfigurationCryptoProvider instance from the configuration used by the currently running
     * service. Shared cluster configuration values take precedence; the service configuration is used as the
     * fallback for a requested key.
     *
     * @param configuration Configuration to use in the construction of the IConfigurationCryptoProvider
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromServiceConfigurationWithOverrides(final IConfiguration configuration, final IClusterConfiguration clusterConfiguration) throws IOException {
        return CryptoFactory.initializeCrypto(key -> {
            // A key whose shared value is missing or not castable to String yields an empty
            // Optional, so the service configuration is used instead.
            final Optional<String> override = clusterConfiguration.tryGetSharedValueWithoutOverrides(key, String.class);
            // orElse evaluates configuration.getProperty eagerly, so the service configuration is
            // read even when the override wins.
            return override.orElse(configuration.getProperty(key));
        });
    }

    /**
     * Constructs a new IConfigurationCryptoProvider instance from a configuration bundle obtained by the other
     * various configuration builders.
     *
     * @param configurationSettings Configuration settings used to provide configuration values
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromWorkgroupConfigSettings(final IConfigurationSettings configurationSettings) throws IOException {
        return CryptoFactory.initializeCrypto(key -> configurationSettings.getString(key));
    }

    /**
     * Constructs a new IConfigurationCryptoProvider instance from an existing BootstrapConfiguration object.
     * The other configuration files are parsed from disk.
     *
     * @param bootstrapConfigSettings Bootstrap configuration to use in the construction of the IConfigurationCryptoProvider
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromBootstrapConfiguration(final IConfigurationSettings bootstrapConfigSettings) throws IOException {
        // A missing "config.source.file" setting, or a path that does not exist, gives empty user
        // settings rather than an error.
        IConfigurationSettings userSettings = getConfigSettings(bootstrapConfigSettings.getString("config.source.file") == null ? null :
                Paths.get(bootstrapConfigSettings.getString("config.source.file")));
        IConfigurationSettings featuresSettings = getConfigSettings(bootstrapConfigSettings.getString("config.source.features_file") == null ? null :
                Paths.get(bootstrapConfigSettings.getString("config.source.features_file")));
        IConfigurationSettings configDefaultsSettings = ConfigDefaultSettings.parse(bootstrapConfigSettings);
        // Lookup order is user, then features, then defaults; the first non-null value wins.
        return constructConfigurationCryptoProviderFromMultipleConfigFiles(userSettings, featuresSettings, configDefaultsSettings);
    }

    /**
     * Constructs a new IConfigurationCryptoProvider instance from an existing BootstrapConfiguration object and an existing user configuration.
     * But will parse the other configuration files [feat, defaults] via files on disk.
     *
     * @param userSettings user configuration
     * @param bootstrapConfigSettings Bootstrap configuration to use in the construction of the IConfigurationCryptoProvider
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromUserAndBootstrapConfigurations(final IConfigurationSettings userSettings,
                                                                                                                    final IConfigurationSettings bootstrapConfigSettings) throws IOException {
        // The caller's user settings replace the file named by "config.source.file"; only features
        // and defaults come from disk.
        IConfigurationSettings featuresSettings = getConfigSettings(bootstrapConfigSettings.getString("config.source.features_file") == null ? null :
                Paths.get(bootstrapConfigSettings.getString("config.source.features_file")));
        IConfigurationSettings configDefaultsSettings = ConfigDefaultSettings.parse(bootstrapConfigSettings);
        return constructConfigurationCryptoProviderFromMultipleConfigFiles(userSettings, featuresSettings, configDefaultsSettings);
    }

    /**
     * Constructs a new IConfigurationCryptoProvider instance from an existing BootstrapConfiguration object that will be
     * built from the provided TabServiceEnvironment.
     *
     * @param tabServiceEnvironment Environment context
     * @return An IConfigurationCryptoProvider instance
     * @throws IOException
     */
    public static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromTabServiceEnvironment(final TabServiceEnvironment tabServiceEnvironment) throws IOException {
        IConfigurationSettings bootstrapConfiguration = new BootstrapConfigurationBuilder(tabServiceEnvironment).build();
        // Builds the bootstrap settings fresh on each call, so every call rereads the files from
        // disk.
        return constructConfigurationCryptoProviderFromBootstrapConfiguration(bootstrapConfiguration);
    }

    /**
     * Get the NoOpCryptoProvider.
     * You can use it if you want to read from something that you know is "clean" and already-decrypted.
     * @return A NoOpCryptoProvider instance.
     */
    public static IConfigurationCryptoProvider getNoOpCryptoProvider() {
        return NO_OP_CRYPTO_PROVIDER;
    }

    /**
     * Helper function that constructs the IConfigurationCryptoProvider from the user configuration settings,
     * features configuration settings and config-defaults configuration settings.
     *
     * The settings are searched in order of
     * 1) User config
     * 2) Features config
     * 3) Defaults config
     *
     * @param userSettings User configuration
     * @param featuresSettings Features configuration
     * @param configDefaultsSettings Configuration, generally generated from evaluating the config-defaults file
     * @throws IOException
     */
    private static IConfigurationCryptoProvider constructConfigurationCryptoProviderFromMultipleConfigFiles(
            final IConfigurationSettings userSettings,
            final IConfigurationSettings featuresSettings,
            final IConfigurationSettings configDefaultsSettings) throws IOException {
        return CryptoFactory.initializeCrypto(key -> {
            String value = userSettings.getString(key);
            if (value != null) {
                return value;
            }
            value = featuresSettings.getString(key);
            if (value != null) {
                return value;
            }
            // Returns null when no source has the key; an empty string from an earlier source
            // still wins since only null falls through.
            value = configDefaultsSettings.getString(key);
            return value;
        });
    }

    /**
     * Parses the configuration settings for a given filepath.
     * If the path is null or the file does not exist, an empty settings object is returned.
     *
     * @param configFilePath Filepath from where the settings are to be parsed.
     * @return An IConfigurationSettings instance, possibly empty.
     * @throws IOException
     */
    private static IConfigurationSettings getConfigSettings(Path configFilePath) throws IOException {
        if (configFilePath == null || Files.notExists(configFilePath)) {
            // We instantiate an empty configuration object to avoid NPEs on queries
            return ConfigurationSettingsImpl.newConfigurationSettings();
        } else {
            LOGGER.debug("Reading config settings from {}.", configFilePath);
            // Files are read with the no-op provider, so values stay as stored and any decryption
            // is left to the provider built over them.
            return ConfigurationSettingsImpl.newConfigurationSettingsFromFile(configFilePath, NO_OP_CRYPTO_PROVIDER);
        }
    }

    private static class ConfigDefaultSettings {
        /**
         * Returns an instance of IConfigurationSettings from config-defaults after being evaluated via FreeMarker
         * on a copy of the bootstrapConfigSettings argument. Return an empty settings object if the config-defaults
         * file is missing.
         *
         * @param bootstrapConfigSettings Bootstrap configuration
         * @throws IOException
         */
        private static IConfigurationSettings parse(IConfigurationSettings bootstrapConfigSettings) throws IOException {
            // FreeMarker evaluation works on a copy so the caller's bootstrap settings are never
            // changed by it.
            IConfigurationSettings bootstrapConfigSettingsCopy = bootstrapConfigSettings.newCopy();
            Path configDefaultFile = bootstrapConfigSettingsCopy.getString("config.template.dir") == null ?
                    null :
                    Paths.get(bootstrapConfigSettingsCopy.getString("config.template.dir"), "config-defaults.yml.ftl");

            // A null path is logged as "null" here; both cases fall back to empty defaults.
            if (configDefaultFile == null || Files.notExists(configDefaultFile)) {
                LOGGER.warn("Config defaults file {} is missing.", configDefaultFile);
                return ConfigurationSettingsImpl.newConfigurationSettings();
            } else {
                return FreemarkerProcessor.getInstance().evaluateConfigDefaults(
                        configDefaultFile,
                        bootstrapConfigSettingsCopy,
                        ConfigurationSettingsImpl.newConfigurationSettings(),
                        new TopologyDerivedConfigurationBuilder().build());
            }
        }
    }
}
