/*
 * Stores versioned cluster configurations as ZooKeeper nodes under one configuration root, reading
 * and writing them through a write-through tree cache, while the root node's own data holds JSON
 * version info. A read takes the cached bytes and rebuilds a configuration with that version's
 * crypto provider, and readConfig keeps the parsed result per version, reusing it only while the
 * znode version is unchanged. A write serializes the configuration to UTF-8 bytes with either a
 * supplied crypto provider or the one stored for that version, then hands the bytes to the cache.
 * The crypto holder's read lock guards reads and serialization, and its update lock covers writes
 * that also change a version's provider. start must run before any other call, and
 * startAndWaitForConnection also blocks until the cache is first filled.
 */
package com.elverel.tabadmin.webapp.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.WriteThroughTreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.configuration.ClusterConfigurationBuilder;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.ISerializableConfiguration;
import com.elverel.tabadmin.service.state.VersionInfo;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperConfigurationStore implements IConfigurationStore, IStartAndStoppable {

  private static Logger s_logger = LoggerFactory.getLogger(ZooKeeperConfigurationStore.class);

  private final ObjectMapper m_mapper;

  protected WriteThroughTreeCacheWorker m_treeCache;
  protected TabadminZNodeLayout m_tabadminZnodeLayout;

  private final ZooKeeperWorker m_zookeeperWorker;
  private final VersionedCryptoProviderHolder m_versionedCryptoProviderHolder;
  private final IConfiguration m_configuration;
  /**
   * Parsed configurations keyed by version string, each stored with the Stat it was read under. A
   * concurrent map lets parallel requests share it, and deleteConfig removes the entry for a
   * deleted version.
   */
  private final Map<String, ZNode<IClusterConfiguration>> m_configCache;

  public ZooKeeperConfigurationStore(ZooKeeperConnection connection,
      TabadminZNodeLayout tabadminZNodeLayout, ObjectMapper mapper,
      VersionedCryptoProviderHolder versionedCryptoProviderHolder,
      IConfiguration configuration) {
    // The cache is rooted at the configuration root, so both the version children and the root's
    // version-info data are served from it.
    m_treeCache = new WriteThroughTreeCacheWorker(connection,
        tabadminZNodeLayout.getConfigurationRootPath());
    m_zookeeperWorker = new ZooKeeperWorker(connection);
    m_tabadminZnodeLayout = tabadminZNodeLayout;
    m_mapper = mapper;
    m_versionedCryptoProviderHolder = versionedCryptoProviderHolder;
    m_configuration = configuration;
    m_configCache = new ConcurrentHashMap<>();
  }

  @PreDestroy
  public void stop() {
    m_treeCache.stop();
    m_zookeeperWorker.stop();
  }

  @PostConstruct
  public void start() {
    m_treeCache.start();
    m_zookeeperWorker.start();
  }

  public void startAndWaitForConnection() throws Exception {
    start();
    s_logger.info("Waiting for ZooKeeper connection...");
    // The wait is bounded by the worker's connection timeout in seconds; until the first
    // population finishes, getVersions and the data lookups can see an empty tree.
    m_treeCache.waitForInitialPopulation(
        m_zookeeperWorker.getZookeeperConnectionTimeoutInSecs(), TimeUnit.SECONDS);
    s_logger.info("Connected to ZooKeeper");
  }

  private String getPath(String version) {
    return m_tabadminZnodeLayout.getConfigurationPath(version);
  }

  private void validateVersion(String version) {
    // Membership is checked against the version list currently in the cache, so an unknown version
    // becomes a not-found error rather than an empty config.
    if (!getVersions().contains(version)) {
      throw new ResourceNotFoundException("errors.resource_not_found.detail.version", version);
    }
  }

  private int getZNodeVersion(String version) throws Exception {
    final String path = getPath(version);
    // The node must be in the cache, because the ChildData is dereferenced without a null check.
    ChildData childData = m_treeCache.getCurrentData(path);
    return childData.getStat().getVersion();
  }

  @Override
  public void deleteConfig(String version) throws Exception {
    final String path = getPath(version);
    m_treeCache.deletePath(path);
    m_configCache.remove(version);
    s_logger.info("Deleted configuration version " + version);
  }

  @Override
  public IClusterConfiguration readConfig(String version) throws Exception {
    // Example: if the cached entry was read at znode version 3 and the cache still reports 3, the
    // parsed object is returned; if it reports 4, the config is read and parsed again and the
    // entry is replaced.
    ZNode<IClusterConfiguration> node = m_configCache.get(version);
    // Reuse the cached config while its znode version is unchanged
    if (node != null) {
      int cachedVersion = node.getStat().getVersion();
      if (cachedVersion == getZNodeVersion(version)) {
        return node.getData();
      }
    }
    node = readConfigZNode(version);
    // A negative znode version returns null and leaves the map unchanged.
    if (node.getStat().getVersion() < 0) {
      return null;
    } else {
      m_configCache.put(version, node);
      return node.getData();
    }
  }

  @VisibleForTesting
  protected ZNode<IClusterConfiguration> readConfigZNode(String version) throws Exception {
    // Validation comes first, so only a version listed under the root is built; an absent node
    // never becomes an empty default here.
    validateVersion(version);
    return getConfigForVersion(version);
  }

  @Override
  public long getConfigMtime(String version) throws Exception {
    String path = getPath(version);
    ChildData childData = m_treeCache.getCurrentData(path);
    return childData.getStat().getMtime();
  }

  @Override
  public void promoteVersion(String fromVersion, String toVersion) throws Exception {
    validateVersion(fromVersion);
    final String fromPath = getPath(fromVersion);
    final String toPath = getPath(toVersion);
    // The bytes are copied as they are, still encrypted for fromVersion, and are read before the
    // lock is taken; toVersion is not validated and is created if missing.
    byte[] from = m_treeCache.getCurrentData(fromPath).getData();
    m_versionedCryptoProviderHolder.lockForUpdate();
    // Writing the data and copying the provider under one update lock means a reader holding the
    // read lock sees the new blob only together with the provider that can decrypt it.
    try {
      m_treeCache.createOrSetDataForPath(toPath, from);
      m_versionedCryptoProviderHolder.copyCryptoProvider(fromVersion, toVersion);
    } finally {
      m_versionedCryptoProviderHolder.releaseUpdateLock();
    }
  }

  @Override
  public ZNode<byte[]> mergeConfig(String version, Map<String, Object> defaultConfigDeltas,
      Collection<String> deleteDefaultConfigs, Optional<IConfigurationCryptoProvider>
      cryptoProvider) throws Exception {
    final byte[] data;
    final IClusterConfiguration config;
    final int configZNodeVersion;
    m_versionedCryptoProviderHolder.lockForRead();
    s_logger.debug("Merging config into configuration version " + version);
    try {
      // The read, the merge and the serialization all happen under the read lock, so the provider
      // cannot change between decrypting the old data and encrypting the new data.
      ZNode<IClusterConfiguration> configZNode = getConfigForVersion(version);
      configZNodeVersion = configZNode.getStat().getVersion();
      ClusterConfigurationBuilder builder = configZNode.getData().toBuilder();
      // Deltas are applied before deletions, so a key that appears in both lists ends up removed.
      defaultConfigDeltas.entrySet().forEach(e -> builder.addSharedValueWithoutOverrides(e.getKey
          (), e.getValue()));
      // A null deletion collection means nothing is removed; it is also counted as zero in the log
      // line below.
      if (deleteDefaultConfigs != null) {
        for (String prop : deleteDefaultConfigs) {
          builder.removeSharedValueWithoutOverrides(prop);
        }
      }
      config = builder.build();
      data = convertConfigToDataBlob(version, config, cryptoProvider);
    } finally {
      m_versionedCryptoProviderHolder.releaseReadLock();
    }
    s_logger.debug(String.format("Got %d config deltas and %d keys to delete.  After merging with " +
        "existing config, have %d total keys", defaultConfigDeltas.size(),
        deleteDefaultConfigs != null ? deleteDefaultConfigs.size() : 0, config
        .getTotalKeysCount()));
    final String path = getPath(version);
    if (!cryptoProvider.isPresent()) {
      // Without a new provider the bytes were encrypted with the version's stored one, so no
      // update lock is needed. The znode version read above goes along with the write.
      return m_treeCache.createOrSetDataForPath(path, data, configZNodeVersion);
    }
    // A supplied provider has already encrypted the data, so it is installed and the data written
    // under the update lock; readers cannot pair the new blob with the old provider.
    m_versionedCryptoProviderHolder.lockForUpdate();
    try {
      m_versionedCryptoProviderHolder.setCryptoProvider(version, cryptoProvider.get());
      return m_treeCache.createOrSetDataForPath(path, data, configZNodeVersion);
    } finally {
      m_versionedCryptoProviderHolder.releaseUpdateLock();
    }
  }

  @Override
  public ZNode<byte[]> writeConfig(String version, IClusterConfiguration newConfig) throws
      Exception {
    final String path = getPath(version);
    // No znode version is passed, unlike mergeConfig, and the data is encrypted with the provider
    // already stored for this version.
    final byte[] data = convertConfigToDataBlob(version, newConfig, Optional.empty());
    s_logger.debug("Creating a new config with {} total keys", newConfig.getTotalKeysCount());
    return m_treeCache.createOrSetDataForPath(path, data);
  }

  @Override
  public Collection<String> getVersions() {
    // Each child node name under the root is turned into a version string by the layout, in the
    // order the cache returns them.
    return m_treeCache.getCurrentChildren(m_tabadminZnodeLayout.getConfigurationRootPath())
        .keySet().stream().map(version -> m_tabadminZnodeLayout.getConfigurationVersion(version))
        .collect(Collectors.toList());
  }

  public long getMTime(String version) {
    final String path = getPath(version);
    ChildData childData = m_treeCache.getCurrentData(path);
    return childData.getStat().getMtime();
  }

  @Override
  public VersionInfo writeVersionInfo(VersionInfo versionInfo) throws Exception {
    // Version info is stored as pretty-printed JSON in the root node's own data, alongside its
    // version children.
    byte[] data = m_mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes
        (versionInfo);
    m_treeCache.createOrSetDataForPath(m_tabadminZnodeLayout.getConfigurationRootPath(), data);
    return versionInfo;
  }

  @Override
  public VersionInfo readVersionInfo() throws Exception {
    byte[] data = m_treeCache.getCurrentData(m_tabadminZnodeLayout.getConfigurationRootPath())
        .getData();
    // Null root data is reported as a missing node, using the same exception ZooKeeper raises for
    // an absent path.
    if (data == null) {
      throw new KeeperException.NoNodeException(m_tabadminZnodeLayout.getConfigurationRootPath());
    }
    return m_mapper.readValue(data, VersionInfo.class);
  }

  @Override
  public void updateVersionInfoAtomically(Function<VersionInfo, VersionInfo> updaterFunction) {
    m_treeCache.updateWithRetry(m_tabadminZnodeLayout.getConfigurationRootPath(),
        m_treeCache.getDefaultBadVersionRetryPolicy(), currentData -> {
          final VersionInfo currentVersionInfo = m_mapper.readValue(currentData, VersionInfo.class);
          final VersionInfo newVersionInfo = updaterFunction.apply(currentVersionInfo);
          return m_mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(newVersionInfo);
        });
  }

  @Override
  public void validateConfigIsCorrectlyFormatted(String version, IClusterConfiguration config,
                                                 Optional<IConfigurationCryptoProvider> cryptoProvider)
      throws IOException {
    // Serialization uses the supplied provider, or the stored one when none is given.
    final byte[] configBlob = convertConfigToDataBlob(version, config, cryptoProvider);

    final ClusterConfigurationBuilder builder =
        ClusterConfigurationBuilder.newBuilderFromRawData(configBlob);

    // Rebuilding from the serialized blob checks that it can be read back
    builder.build();
  }

  private ZNode<IClusterConfiguration> getConfigForVersion(String version) throws Exception {
    final String path = getPath(version);
    s_logger.debug("Reading config from zookeeper at {}.", path);
    // The read lock keeps the version's crypto provider from being replaced while the stored bytes
    // are decoded with it.
    m_versionedCryptoProviderHolder.lockForRead();
    try {
      final ClusterConfigurationBuilder builder;
      final ChildData node = m_treeCache.getCurrentData(path);
      // A missing node or empty data yields an empty config whose builder mode comes from the
      // per-service feature flag, which defaults to false. The Stat below is then a fresh default
      // Stat when the node itself is absent.
      if (node == null || node.getData() == null) {
        final boolean perServiceConfigFeatureEnabled =
            m_configuration.getProperty("features.PerServiceConfig", Boolean.class, false);
        builder = ClusterConfigurationBuilder.newBuilder(perServiceConfigFeatureEnabled);
      } else {
        IConfigurationCryptoProvider cryptoProvider = m_versionedCryptoProviderHolder
            .getCryptoProvider(version);
        builder = ClusterConfigurationBuilder.newBuilderFromRawData(node.getData())
            .addCryptoProvider(cryptoProvider);
      }
      IClusterConfiguration config = builder.build();
      s_logger.debug("Read {} config keys from zookeeper at {}.", config.getTotalKeysCount(), path);
      return new ZNode<IClusterConfiguration>(path, node != null ? node.getStat() : new Stat(),
          config);
    } finally {
      m_versionedCryptoProviderHolder.releaseReadLock();
    }
  }

  private byte[] convertConfigToDataBlob(String version,
      ISerializableConfiguration config, Optional<IConfigurationCryptoProvider>
      optionalCryptoProvider) throws IOException {
    // Because orElse takes a value, the stored provider for the version is always looked up, even
    // when one is supplied.
    IConfigurationCryptoProvider cryptoProvider = optionalCryptoProvider
        .orElse(m_versionedCryptoProviderHolder.getCryptoProvider(version));
    final byte[] data;
    try (ByteArrayOutputStream output = new ByteArrayOutputStream();
         Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
      config.write(writer, cryptoProvider);
      data = output.toByteArray();
    }
    return data;
  }
}
