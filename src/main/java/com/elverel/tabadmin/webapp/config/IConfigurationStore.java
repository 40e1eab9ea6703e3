package com.elverel.tabadmin.webapp.config;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.service.state.VersionInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public interface IConfigurationStore
{
	/**
	 * Gets a configuration version.
	 * @param versionIdentifier The version identifier for which you want a configuration.
	 * @return null if the configuration version does not exist, the configuration
	 * for the version if one is found.
	 */
    IClusterConfiguration readConfig(String versionIdentifier) throws Exception;

    /**
     * Modification time of the stored configuration for the given version.
     */
    long getConfigMtime(String version) throws Exception;

    /**
     * Merges the given entries into the stored version and removes itemsToRemove; the provider,
     * when present, is the one applied to the merged values.
     */
    ZNode<byte[]> mergeConfig(String version, Map<String, Object> conf, Collection<String> itemsToRemove, Optional<IConfigurationCryptoProvider> configCryptoProvider) throws Exception;

    /**
     * Write a specific configuration version to the store.
     * @param version The version identifier for the configuration.
     * @param conf The configuration to write.
     */
    ZNode<byte[]> writeConfig(String version, IClusterConfiguration conf) throws Exception;

    /**
     * Removes the configuration stored under the given version.
     */
    void deleteConfig(String version) throws Exception;

    /**
     * Moves the store from previousVersion to nextVersion.
     */
    void promoteVersion(String previousVersion, String nextVersion) throws Exception;

    /**
     * All version identifiers currently held by the store.
     */
    Collection<String> getVersions() throws Exception;

    VersionInfo writeVersionInfo(VersionInfo versionInfo) throws Exception;

    VersionInfo readVersionInfo() throws Exception;

    /**
     * Calls the atomic update function passed into the method for the version information.
     * When the update function returns the data is re-written to the store.
     */
    void updateVersionInfoAtomically(Function<VersionInfo, VersionInfo> updateFunc);

    /**
     * Determines if the configuration version specified is formatted correctly and throws if not
     * @param version The version to validate
     * @param cluster The configuration to validate
     * @throws Exception When the configuration is not formatted correctly
     */
    default void validateConfigIsCorrectlyFormatted(String version, IClusterConfiguration cluster, Optional<IConfigurationCryptoProvider> configCryptoProvider) throws Exception {}
}
