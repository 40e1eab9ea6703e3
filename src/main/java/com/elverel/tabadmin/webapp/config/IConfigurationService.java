package com.elverel.tabadmin.webapp.config;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Version operations match those on ITopologyService: promote pending changes, set the requested
 * version and prune old versions.
 */
public interface IConfigurationService {
    public Collection<String> getVersions() throws Exception;

    public void promotePendingChanges(
            final String newPendingChangesVersion) throws Exception;

    public String setRequestedVersion(final String newRequestedVersion) throws Exception;

    public String getRequestedVersion();

    public void deleteUnusedVersionsNotModifiedSince(long timeInMs) throws Exception;

    /** Merges the given keys into the pending configuration; a null value deletes the key. */
    public void mergePendingConfiguration(Map<String, Object> defaultConfig) throws Exception;

    /** Merges the given keys into the pending configuration and deletes the named keys. */
    public void mergePendingConfiguration(Map<String, Object> defaultConfigDeltas,
                                          Collection<String> deleteDefaultConfigs) throws Exception;

    /** Merges the given keys into the pending configuration with the given crypto provider. */
    public void mergePendingConfigurationForKeyRoll(Map<String, Object> defaultConfig,
                                                    IConfigurationCryptoProvider cryptoProvider) throws Exception;

    /** Replaces the pending user configuration. */
    public void updatePendingConfiguration(IClusterConfiguration newConfig) throws Exception;

    /** Copies the pending changes into a new version and returns that version. */
    public String promotePendingChanges() throws Exception;

    /** The generated pending configuration. */
    public IConfigurationSettings getPendingConfiguration() throws Exception;

    /** The generated configuration of the requested version. */
    public IConfigurationSettings getRequestedConfiguration() throws Exception;

    /** The generated configuration of the given version, if there is one. */
    public Optional<IConfigurationSettings> getGeneratedConfiguration(String configVersion) throws Exception;

    /** The user configuration of the given version, if there is one. */
    public Optional<IClusterConfiguration> getUserConfiguration(String configVersion) throws Exception;

    /** The pending user configuration. */
    public IClusterConfiguration getPendingUserConfiguration() throws Exception;

    /** Deletes a configuration version. */
    public void deleteConfiguration(String configVersion) throws Exception;

    /** Makes every node reconfigure and returns the timestamp written. */
    public long triggerReconfigure() throws Exception;

    /** Merges into pending, promotes it, makes it requested and points the nodes at it. */
    public String mergePendingPromotePendingSetRequestedAndUpdateNodes(Map<String, Object> defaultConfig)
        throws Exception;

    /** Promotes pending, makes it requested and points the nodes at it. */
    public String promotePendingSetRequestedAndUpdateNodes() throws Exception;

    /** The configuration versions the nodes are on. */
    public Set<String> getCurrentConfigurationVersions();

    /** The modification time of a configuration version. */
    public long getConfigMtime(String version) throws Exception;

    /** Uploads configuration files, keyed by configuration key. */
    public void uploadConfigurationFiles(Map<String, File> files) throws Exception;
}
