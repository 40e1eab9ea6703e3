/*
 * Stores and reads numbered asset keys either in the configuration or in a ZooKeeper node,
 * choosing the backend from feature and deployment flags. Flags and the current AssetKeys string
 * are read from m_configuration, while configuration writes go to the pending configuration
 * through m_configurationService. ZooKeeper writes use optimistic concurrency: the node's version
 * is read, then the write is made against that version. A BadVersionException means another writer
 * changed the node first, so Failsafe retries with backoff and re-reads the node each time.
 * Checked exceptions from either backend reach callers wrapped in RuntimeException.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.assetkeys.AssetKeys;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AssetKeysService {

  private final AssetKeysZookeeperStore m_store;
  private final IConfiguration m_configuration;
  private final ConfigurationService m_configurationService;

  @Autowired
  public AssetKeysService(AssetKeysZookeeperStore store,
                          IConfiguration configuration,
                          ConfigurationService configurationService) {

    m_store = store;
    m_configuration = configuration;
    m_configurationService = configurationService;
  }

  /**
   * Adds a new asset key.
   *
   * @param key New asset key
   * @return asset key id
   */
  public int addAssetKey(String key) {
    // Unchecked exceptions are rethrown unchanged, and checked ones are wrapped so the method
    // signature needs no throws clause.
    try {
      if (shouldAssetKeysBeStoredInConfiguration()) {
        return addAssetKeyToConfiguration(key);
      }

      return addAssetKeyToZookeeper(key);
    } catch (Exception ex) {
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Each retry re-reads the node, recomputes the id and writes against the new version, with waits
   * growing from 100 ms up to 5000 ms.
   */
  private int addAssetKeyToZookeeper(String key) {
    return Failsafe
      .with(new RetryPolicy()
              .retryOn(KeeperException.BadVersionException.class)
              .withBackoff(100, 5000, TimeUnit.MILLISECONDS))
      .get(() -> {
          ZNode<AssetKeys> assetKeysZnode = m_store.getAssetKeysZNode();
          Map<Integer, String> rawAssetKeys = assetKeysZnode.getData().getAssetKeys();

          // The new id is the largest existing id plus one, and gaps are not reused: with keys {1,
          // 3} the new key gets 4, and with no keys it gets 1.
          int maxId = rawAssetKeys.isEmpty() ? 0 : Collections.max(rawAssetKeys.keySet());
          int newId = maxId + 1;
          rawAssetKeys.put(newId, key);

          int prevVersion = assetKeysZnode.getStat().getVersion();
          // Goes through setAssetKeys, which also sets the non-default-key flag to true.
          setAssetKeys(rawAssetKeys, prevVersion);

          return newId;
      });
  }

  private int addAssetKeyToConfiguration(String assetKey) throws Exception {
    Map<Integer, String> assetKeys = getAssetKeysFromConfiguration();

    int maxId = assetKeys.isEmpty() ? 0 : Collections.max(assetKeys.keySet());
    Integer newId = maxId + 1;
    assetKeys.put(newId, assetKey);

    // The whole map, old keys plus the new one, is written under "AssetKeys"; no version check is
    // made on this path.
    ImmutableMap<String, Object> updatedAssetKeysConfig = ImmutableMap.of("AssetKeys", assetKeys);
    m_configurationService.mergePendingConfiguration(updatedAssetKeysConfig);

    return newId;
  }

  public static Map<Integer, String> parseConfigString(String rawAssetKeys) {
    // Represent asset keys as a comma-delimited list.
    // Add curly braces to define a map.
    // Example: {1= key1, 2 = key2}
    if (StringUtils.isEmpty(rawAssetKeys)) {
      return new HashMap<>();
    }
    // The first and last characters are stripped, on the assumption that they are braces. For "{1=
    // key1, 2 = key2}" this gives "1= key1, 2 = key2", which splits into "1= key1" and " 2 =
    // key2", and then into {1: "key1", 2: "key2"} after trimming. Splitting on the first "=" only
    // keeps any "=" inside a value, but a comma inside a value splits the entry. "{}" gives an
    // empty map, because empty pieces are omitted.
    List<String> assetKeyEntries = Splitter.on(",").omitEmptyStrings()
            .splitToList(rawAssetKeys.substring(1, rawAssetKeys.length() - 1));
    Map<Integer, String> assetKeyMap = new HashMap<>();
    for (String assetKeyEntry : assetKeyEntries) {
      String[] assetKeyEntrySplit = assetKeyEntry.split("=", 2);
      // An entry without "=" throws ArrayIndexOutOfBoundsException, and a non-numeric id throws
      // NumberFormatException.
      assetKeyMap.put(Integer.parseInt(assetKeyEntrySplit[0].trim()),
              assetKeyEntrySplit[1].trim());
    }
    return assetKeyMap;
  }

  public void saveAndOverwriteCurrentAssetKeys(Map<Integer, String> assetKeys) {
    // Overwriting is refused on Online or Public whenever config-based asset keys are on, even
    // though addAssetKey may use the configuration there.
    if (isConfigBasedAssetKeysFeatureEnabled() && (isTableauOnline() || isTableauPublic())) {
      throw new UnsupportedOperationException("This operation is not supported in online when" +
              " features.AssetKeysNotInPodSettingsInTOL is ON");
    }
    // The configuration path is used only on-premises; here Online also falls back to ZooKeeper,
    // as shouldAssetKeysBeStoredInConfiguration does when config-based keys are off.
    if (isSecuringAssetKeysOnPremEnabled() && !isTableauOnline() && !isTableauPublic()) {
      saveAndOverwriteAssetKeysInConfiguration(assetKeys);
    } else {
      saveAndOverwriteAssetKeysInZK(assetKeys);
    }
  }

  /**
   * Replaces the stored map with the one given; no existing keys are read or kept.
   */
  private void saveAndOverwriteAssetKeysInConfiguration(Map<Integer, String> assetKeys) {
    ImmutableMap<String, Object> newAssetKeys = ImmutableMap.of("AssetKeys", assetKeys);
    try {
      m_configurationService.mergePendingConfiguration(newAssetKeys);
    } catch (Exception ex) {
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * The existing data is not read; only the current version is fetched, and the given map replaces
   * the whole node on each attempt.
   */
  private void saveAndOverwriteAssetKeysInZK(Map<Integer, String> assetKeys) {
    Failsafe
            .with(new RetryPolicy()
                    .retryOn(KeeperException.BadVersionException.class)
                    .withBackoff(100, 5000, TimeUnit.MILLISECONDS))
            .run(() -> {
              ZNode<AssetKeys> assetKeysZnode = m_store.getAssetKeysZNode();
              int prevVersion = assetKeysZnode.getStat().getVersion();
              setAssetKeys(assetKeys, prevVersion);
            });
  }

  public Map<Integer, String> getAssetKeys() {
    try {
      if (shouldAssetKeysBeStoredInConfiguration()) {
        return getAssetKeysFromConfiguration();
      }

      // Uses the same backend choice as addAssetKey, so reads and adds stay on the same store.
      return m_store.getAssetKeys();
    } catch (Exception ex) {
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  private Map<Integer, String> getAssetKeysFromConfiguration() {
    try {
      // Represent asset keys as a comma-delimited list.
      // Add curly braces to define a map.
      // Example: {1= test-key1, 2 = test-key2}
      String rawAssetKeys =
          m_configuration.getProperty("AssetKeys", String.class, "");

      return parseConfigString(rawAssetKeys);
    } catch (Exception ex) {
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  public boolean isNonDefaultKeyUsed() {
    // Always reads from ZooKeeper, and refuses when secure asset keys are on, whatever the
    // deployment flags.
    if (isSecuringAssetKeysOnPremEnabled()) {
      throw new UnsupportedOperationException("Non-Default key is no longer supported");
    }

    try {
      ZNode<AssetKeys> assetKeysZNode = m_store.getAssetKeysZNode();
      return assetKeysZNode.getData().isNonDefaultKeyUsed();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public void setIsNonDefaultKeyUsed(boolean isNonDefaultKeyUsed) {
    Failsafe.with(new RetryPolicy()
            .retryOn(ImmutableList.of(KeeperException.BadVersionException.class))
            .withBackoff(100, 5000, TimeUnit.MILLISECONDS))
            .run(() -> {
              // Unlike setAssetKeys, this keeps the stored map and changes only the flag.
              ZNode<AssetKeys> assetKeysZnode = m_store.getAssetKeysZNode();
              AssetKeys assetKeys = assetKeysZnode.getData();

              assetKeys.setNonDefaultKeyUsed(isNonDefaultKeyUsed);
              int prevVersion = assetKeysZnode.getStat().getVersion();

              m_store.setAssetKeys(assetKeys, prevVersion);
            });
  }

  public int getCurrentAssetKeyIdFromZK() {
    // Reads through getAssetKeys, so the source follows shouldAssetKeysBeStoredInConfiguration.
    // With no keys, Optional.get throws NoSuchElementException.
    return getAssetKeys()
        .keySet()
        .stream()
        .max(Integer::compare)
        .get();
  }

  private void setAssetKeys(Map<Integer, String> assetKeys, int version) throws Exception {
    AssetKeys toWrite = new AssetKeys();

    toWrite.setAssetKeys(assetKeys);
    // Every map written through here marks the node as using a non-default key.
    toWrite.setNonDefaultKeyUsed(true);

    m_store.setAssetKeys(toWrite, version);
  }

  public boolean isSecuringAssetKeysOnPremEnabled() {
    // Boolean.parseBoolean yields true only for "true" in any case; any other value, including
    // null, counts as off.
    return Boolean.parseBoolean(m_configuration.getProperty("features.SecureAssetKeys"));
  }

  private boolean isTableauPublic() {
    return Boolean.parseBoolean(m_configuration.getProperty("public.enabled"));
  }

  private boolean isTableauOnline() {
    return Boolean.parseBoolean(m_configuration.getProperty("saas.enabled"));
  }

  private boolean isConfigBasedAssetKeysFeatureEnabled() {
    return Boolean.parseBoolean(m_configuration.getProperty("features.AssetKeysNotInPodSettingsInTOL"));
  }

  /**
   * Reads and adds go to configuration when secure asset keys are on, except on Public, and except
   * on Online unless config-based asset keys are enabled.
   */
  private boolean shouldAssetKeysBeStoredInConfiguration() {
    // For example, with secure keys on, Online on and config-based keys off, this returns false
    // and ZooKeeper is used.
    return isSecuringAssetKeysOnPremEnabled()
            && !isTableauPublic()
            && (!isTableauOnline() || isConfigBasedAssetKeysFeatureEnabled());
  }

  public void createDefaultAssetKeysNode() throws Exception {
    m_store.createDefaults();
  }
}
