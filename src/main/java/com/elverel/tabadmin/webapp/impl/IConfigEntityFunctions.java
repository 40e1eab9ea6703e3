package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.ConfigurationEntityDataType;

import java.io.File;
import java.util.Optional;
import java.util.Set;

/**
 * Conversion, validation and file handling for one named configuration entity and the config keys
 * behind it.
 */
public interface IConfigEntityFunctions<T extends ConfigurationEntityDataType> {

  /**
   * Builds the full entity from settings; the partial form below is for diffs.
   */
  T fromKeys(IConfigurationSettings settings);

  /**
   * Returns a partially built entity, containing only values in the entity corresponding to values present in {@code settings}
   * <p>
   * This is useful when performing diff operations for partial configuration requests (where keys that were not sent will not be present in the request)
   */
  T fromKeysPartialForDiff(IConfigurationSettings settings);

  /**
   * Converts a fully defined entity back to it's keys.
   * 
   * @param entityData fully defined entity data (all keys present)
   * @return keys representing the same configuration as entityData
   */
  IConfigurationSettings toKeys(T entityData) throws Exception;

  /**
   * Throws to reject entity data, given the keys currently in effect.
   */
  void validate(T entityData, IConfigurationSettings existingKeysMap) throws Exception;

  /**
   * Given a uploaded entity file and the name of that file, produce the config keys to set as a result of processing that file
   * where {@code configKey} is the config key from the request that determined what endpoint to use, and thus what entity will be processed
   * @param configKey the config key from the request that determined what endpoint to use, and thus what entity will be processed
   * @param file the file that was provided in the multipart form upload
   * @param originalFileName the name of the original file from the user's machine, if it was a file. This should be provided to produce a better
   * error message if the uploaded file is not correct.
   * @return the config keys to set as a result of processing that file. Empty if the entity does not define any keys that need to be set.
   *         (Note: this is not an error condition)
   */
  default Optional<IConfigurationSettings> processEntityFile(String configKey, File file, String originalFileName) throws Exception {
    return Optional.empty();
  }

  /**
   * The backing config keys that this entity interacts with
   */
  Set<String> backingConfigKeys();

  /**
   * If true, this entity will not provide property sets to the backend requests. If false, the entity will support the set operations to
   * push changes to the server.
   */
  boolean isReadOnly();

  /**
   * Do not return false unless you have a very good reason
   */
  default boolean canSetBeforeInitialization() {
    return true;
  }

  /**
   * Hook run for entity data with side effects beyond its keys; does nothing by default.
   */
  default void performEntitySpecificActions(T entityData) throws Exception {

  }

  /**
   * Registry key for this entity, matched case-insensitively by ConfigEntityRegistry.
   */
  String name();

  /**
   * Convert from server configuration key to client service suffix.
   *
   * This is used by entities that require certain client services
   * to be reset after updates.
   * 
   * This must return Optional.empty for any backing key that does
   * not trigger client service restarts.
   * 
   * @param configKey the backing key from the entity, must exist in `backingConfigKeys()`
   */
  default Optional<String> getClientFileServiceKey(String configKey) {
    return Optional.empty();
  }
}
