package com.elverel.service.helpers;

import com.elverel.files.PropertiesFile;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings that a service generates for itself on its node (such as passwords) and keeps in a
 * properties file in its data directory, so they stay the same across runs.
 */
public abstract class LocalGeneratedSettingsProvider {
    protected final ServiceEnvironment m_serviceEnvironment;

    /**
     * @param serviceEnvironment the service environment
     */
    protected LocalGeneratedSettingsProvider(ServiceEnvironment serviceEnvironment) {
        m_serviceEnvironment = serviceEnvironment;
    }

    /**
     * Reads the generated settings, generating and saving the missing ones first when
     * {@link #shouldGenerate()} says so.
     *
     * @return the settings
     * @throws IOException if the file cannot be read or written
     */
    public IConfigurationSettings getSettings() throws IOException {
        // The file is read before deciding whether to generate, so values saved by an earlier run
        // reach the merge and are kept rather than generated anew.
        Properties properties = PropertiesFile.loadOrDefault(getLocalGeneratedPropertiesFileName());
        if (shouldGenerate()) {
            properties = mergeWithPreviouslyGeneratedProperties(properties);
            // The merged settings are saved before they are returned, so the next run reads the
            // same generated values. Nothing is written when shouldGenerate() is false.
            PropertiesFile.storeSorted(getLocalGeneratedPropertiesFileName(), properties);
        }
        // Without generation, the file's contents are returned as read.
        return ConfigurationSettingsImpl.newConfigurationSettings(properties);
    }

    /**
     * @return the file of the generated settings, {@code <data dir>/<base name>.generated.properties}
     */
    protected Path getLocalGeneratedPropertiesFileName() {
        return m_serviceEnvironment.getDataDir().resolve(m_serviceEnvironment.getBaseName() + ".generated.properties");
    }

    /**
     * @param properties the previously generated settings, possibly none
     * @return the settings with the missing ones generated
     */
    protected abstract Properties mergeWithPreviouslyGeneratedProperties(Properties properties);

    /**
     * @return whether settings need to be generated
     */
    protected abstract boolean shouldGenerate();
}
