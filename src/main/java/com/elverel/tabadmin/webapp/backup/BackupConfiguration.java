/*
 * Stages the configuration part of a backup on the node running the job. backup writes a YAML
 * manifest, then the local node's cluster configuration, then a copy of the keystore directory,
 * all into one staging directory under the service data directory. The private
 * writeConfiguration(Writer) serves both the real config.yml write and the size estimate, which
 * renders the configuration into memory to count its bytes. estimateBackupSize pads a fixed
 * manifest size, that byte count and a fixed keystore size, and assigns the result to the current
 * node only. Failures surface as unchecked exceptions.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.util.YamlFile;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.steps.GenerateBackupSteps;
import com.elverel.tabadmin.webapp.config.IConfigurationStore;
import com.elverel.tabadmin.webapp.config.VersionedCryptoProviderHolder;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupConfiguration extends AbstractBackupAction {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupConfiguration.class);

  private final BackupActionService m_backupActionService;
  private final ServiceEnvironment m_serviceEnvironment;
  private final IConfiguration m_configuration;
  private final IConfigurationStore m_userConfigurationStore;
  private final ServerNodeStore m_serverNodeStore;
  private final VersionedCryptoProviderHolder m_versionedCryptoProviderHolder;

  BackupConfiguration(
      BackupActionService backupActionService,
      ServiceEnvironment serviceEnvironment,
      IConfiguration configuration,
      IConfigurationStore userConfigurationStore,
      ServerNodeStore serverNodeStore,
      VersionedCryptoProviderHolder versionedCryptoProviderHolder) {
    // Passes the step identifier for this action to the base class. All other collaborators are
    // only stored here and are used later by backup and estimateBackupSize.
    super(GenerateBackupSteps.BackupConfiguration);
    m_backupActionService = backupActionService;
    m_serviceEnvironment = serviceEnvironment;
    m_configuration = configuration;
    m_userConfigurationStore = userConfigurationStore;
    m_serverNodeStore = serverNodeStore;
    m_versionedCryptoProviderHolder = versionedCryptoProviderHolder;
  }

  @Override
  protected void backup(
      TopologyDeployment clusterTopology,
      GenerateBackupJobParam params,
      List<String> messageData) {
    try {
      // All three writers resolve their files against this one directory, so each write lands
      // beside the others in the same staged tree.
      Path stagingDir = getStagingDirectory();
      writeManifest(stagingDir);
      writeConfiguration(stagingDir);
      copyCryptoKeystore(stagingDir);
    } catch (Exception e) { // We should make writeConfiguration saner...
      // The failure message is added to messageData before rethrowing. Unchecked exceptions
      // propagate unchanged and checked ones are wrapped in RuntimeException, so callers only ever
      // see unchecked failures.
      messageData.add(e.getMessage());
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  void writeManifest(Path stagingDir) {
    try {
      // Write the manifest contents
      Path manifestPath = stagingDir.resolve("manifest.yml");
      ImmutableMap<String, Object> manifest =
          ImmutableMap.of(":version", "1.8");

      LOGGER.debug("Writing manifest to file {}: {}", manifestPath, manifest);
      // YamlFile.write declares IOException, and it is wrapped below so that writeManifest needs
      // no throws clause.
      YamlFile.write(manifestPath, manifest);
    } catch (IOException e){
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  void writeConfiguration(Path stagingDir) {
    File ymlFile = stagingDir.resolve("config.yml").toFile();
    // FileOutputStream creates or truncates config.yml and throws FileNotFoundException if the
    // staging directory does not exist. Try-with-resources closes the writer, flushing the UTF-8
    // encoder, even when writing fails.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(ymlFile), StandardCharsets.UTF_8)) {
      writeConfiguration(writer);
    } catch (Exception e) { // We should make writeConfiguration saner...
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  private long estimateConfigurationSize() {
    try (StringWriter stringWriter = new StringWriter()) {
      writeConfiguration(stringWriter);
      // The estimate is the byte length of the configuration rendered into memory, so it follows
      // the real content without touching disk. The StringWriter needs no real closing, but the
      // shared catch still converts any checked exception from rendering.
      return stringWriter.toString().getBytes().length;
    } catch (Exception e) { // We should make writeConfiguration saner...
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  // Writes the configuration matching the local node's configuration version, encrypted with
  // the crypto provider for that version.
  private void writeConfiguration(Writer writer) throws Exception {
    Host localhost = m_serverNodeStore.getLocalServerNode().get().getData();
    String localConfigurationVersion = localhost.getConfigurationVersion();
    IClusterConfiguration currentConfig = m_userConfigurationStore.readConfig(localConfigurationVersion);
    currentConfig.write(writer, m_versionedCryptoProviderHolder.getCryptoProvider(localConfigurationVersion));
  }

  @VisibleForTesting
  void copyCryptoKeystore(Path stagingDir) {
    // The parent of the keystores directory is copied, so the archive holds keystores/<file> where
    // restore reads it; the shipped default gives the keystores directory a parent of its own. The
    // directory is created when secure storage has written nothing yet. A property with no parent
    // path makes getParent() return null and fails here.
    Path keystoreDir = Paths.get(m_configuration.getProperty("service.keystores.dir"));
    try {
      Files.createDirectories(keystoreDir);
      FileUtils.copyDirectory(keystoreDir.getParent().toFile(), stagingDir.toFile());
      LOGGER.debug("copied secure storage keystore directory:  {}", keystoreDir.toString());
    } catch (IOException e) {
      LOGGER.error("failed to copy secure storage keystore directory: {}", keystoreDir.toString());
      throw new RuntimeException(e);
    }
  }

  @VisibleForTesting
  Path getStagingDirectory() {
    // The path is recomputed on each call from the same data directory, so backup and any test
    // calling this directly resolve the same backup_staging location.
    return m_serviceEnvironment.getDataDir().resolve("backup_staging");
  }

  @Override
  public Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology) {
    LOGGER.trace("Start - Estimating configuration backup size.");

    // This is a fixed allowance rather than a measurement. The manifest written above holds a
    // single entry.
    long manifestSizeBytes = 16000L; // Small enough but still a reasonable estimate.
    long configurationSizeBytes = estimateConfigurationSize();
    // TODO need to actually calculate the size of the secure storage keystore
    long cryptoKeystoreBytes = 1_000_000L;

    // For example, a 4,000-byte configuration gives 16,000 + 4,000 + 1,000,000 = 1,020,000 bytes,
    // which is reported as 2,040,000 after doubling.
    long total = manifestSizeBytes + configurationSizeBytes + cryptoKeystoreBytes;

    // Only the current node is charged, because every file in this step is written to its local
    // staging directory.
    NodeIdentifier thisNode = m_backupActionService.getCurrentNodeId();
    // Providing the total times two as padding.
    // TODO This needs to be done better.
    Map<NodeIdentifier, Long> configurationEstimate = Collections.singletonMap(thisNode, 2L * total);

    LOGGER.trace("Done - Estimating configuration backup size. Result = {}", configurationEstimate);
    return configurationEstimate;
  }
}
