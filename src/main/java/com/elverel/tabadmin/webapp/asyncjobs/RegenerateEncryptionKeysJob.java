/*
 * Regenerates the cluster's encryption keys as an asynchronous job with three recorded steps.
 * First it writes new key material into the cluster crypto directory. Then it copies the keystores
 * into the controller keystore directory and uploads hashed copies through the configuration file
 * service. Last it merges the new key ids and the current secret values into the pending
 * configuration. initializePaths must run before any step, because it fixes the one timestamp used
 * in every backup and temp name and takes a snapshot of the pending configuration. If any step
 * throws, run calls rollbackKeystores, which restores whichever backups exist, and then rethrows.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.vallalor.crypto.EncryptionAlgorithm;
import com.vallalor.crypto.config.ICryptoConfig;
import com.vallalor.crypto.config.KeystoresConfig;
import com.vallalor.crypto.util.ConfigurationCryptoUtil;
import com.vallalor.crypto.util.CryptoServiceBootstrap;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.SecretsList;
import com.elverel.tabadmin.configuration.cfs.CfsClientHelper;
import com.elverel.tabadmin.service.ICurrentServiceInstanceProvider;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.util.ConfigurationFileServiceHelper;
import com.elverel.tabadmin.util.CryptoUtils;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RegenerateEncryptionKeysSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.jodah.failsafe.Failsafe;

import org.apache.solr.common.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job to Regenerate Encryption Keys.
 * New keys are generated in the cluster crypto directory, copied to the controller keystore directory
 * and uploaded through CFS. Any failure rolls the keystores and pending configuration back.
 */
@Component
public class RegenerateEncryptionKeysJob extends JobType {
  private static final Logger LOGGER = LoggerFactory.getLogger(RegenerateEncryptionKeysJob.class);
  private final ConfigurationService m_configurationService;
  private final ICurrentServiceInstanceProvider m_serviceInstanceProvider;
  private final TopologyService m_topologyService;
  private final NodeInfoProvider m_nodeInfoProvider;
  private final TimeoutService m_timeoutService;
  private final ConfigurationVersionHelper m_configurationVersionHelper;

  /**
   * Pending user configuration captured by initializePaths before any step runs; rollbackKeystores
   * writes it back unchanged.
   */
  private IClusterConfiguration m_pendingConfigurationBackup;
  /**
   * A dot followed by fourteen digits, from year down to second. It is appended to every backup
   * and temp name in one run, so all files from that run share the same suffix.
   */
  private String m_timestamp;
  /**
   * Cluster files live under the data root's "crypto" directory, with keystores in its "keystores"
   * subdirectory. Each live file has a sibling ending in timestamp plus ".org" as its backup, and
   * the keystores also get one ending in ".tmp" for upload.
   */
  private Path m_clusterCryptoDir;
  private Path m_clusterKeystore;
  private Path m_clusterKeystoreBackup;
  private Path m_clusterKeystoreTemp;
  private Path m_toksClusterKeystore;
  private Path m_toksClusterKeystoreBackup;
  private Path m_toksClusterKeystoreTemp;
  private Path m_clusterCryptoProperties;
  private Path m_clusterCryptoPropertiesBackup;
  /**
   * Controller keystore paths come from "service.keystores.dir" in the generated configuration.
   * Only backups are kept here; temp copies are made on the cluster side.
   */
  private Path m_controllerKeystore;
  private Path m_controllerKeystoreBackup;
  private Path m_toksControllerKeystore;
  private Path m_toksControllerKeystoreBackup;

  @Autowired
  public RegenerateEncryptionKeysJob(JobStepRunner stepRunner,
      ConfigurationService configurationService,
      ICurrentServiceInstanceProvider currentServiceInstanceProvider,
      TopologyService topologyService, NodeInfoProvider nodeInfoProvider,
      TimeoutService timeoutService,
      ConfigurationVersionHelper configVersionHelper) throws Exception {
    super(stepRunner);
    m_configurationService = configurationService;
    m_serviceInstanceProvider = currentServiceInstanceProvider;
    m_topologyService = topologyService;
    m_nodeInfoProvider = nodeInfoProvider;
    m_timeoutService = timeoutService;
    m_configurationVersionHelper = configVersionHelper;
  }

  @Override
  public String getType() {
    return JobDefinitions.RegenerateEncryptionKeys.toString();
  }

  /**
   * The pattern resolves only to the second, so two runs started in the same second produce
   * identical backup and temp names.
   */
  private String getTimestamp() {
    String formatStr = "yyyyMMddHHmmss";
    return "." + new SimpleDateFormat(formatStr).format(new Date());
  }

  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    // The local generated configuration supplies the feature flag, both algorithm names and the
    // controller keystore directory.
    IConfigurationSettings generatedConfiguration =
            m_configurationVersionHelper
                    .getConfigurationVersionOnLocalHost();

    // Checked before any path is set or file touched, so this exception escapes without a
    // rollback.
    if (!generatedConfiguration
        .getBoolean("features.SecureSecretStorage")) {
      throw
          new IllegalStateException(
              "Secure Secret Storage feature is disabled, cannot run this command");
    }

    // Called outside the try, since nothing has been written yet and rollback depends on the
    // fields it sets.
    initializePaths(generatedConfiguration);
    try {
      // Starts empty. generateNewKeys adds the three key entries, and mergeToPending adds the
      // current secret values.
      IConfigurationSettings newCryptoSettingsPatch =
              new ConfigurationSettingsImpl();
      IConfigurationCryptoProvider newCryptoProvider =
          generateNewKeys(jobInfo, newCryptoSettingsPatch,
              generatedConfiguration);
      // Must follow generation so that the controller and the configuration file service receive
      // the regenerated keystores.
      copyKeystoresToControllerAndCFS(jobInfo);
      mergeToPending(jobInfo, newCryptoProvider, newCryptoSettingsPatch);
    } catch (Exception e) {
      // Restores the pending configuration captured before any step ran, then the cluster and
      // controller crypto files from their timestamped backups. Backups that were never written are skipped, so a
      // failure at any point can be rolled back.
      rollbackKeystores();
      // The original exception is kept as the cause.
      throw new Exception("Rolled back keystores due to exception", e);
    }
  }

  /**
   * Only computes paths and takes the snapshot; no file is read or written. For example, the
   * cluster keystore backup becomes <data root>/crypto/keystores/<keystore file
   * name><timestamp>.org.
   */
  @VisibleForTesting
  void initializePaths(IConfigurationSettings generatedConfiguration)
      throws Exception {
    m_timestamp = getTimestamp();
    m_clusterCryptoDir = getClusterCryptoDir();
    m_clusterKeystore = m_clusterCryptoDir.resolve("keystores")
        .resolve("tableauserver.jks");
    m_clusterKeystoreBackup = m_clusterCryptoDir.resolve("keystores")
        .resolve("tableauserver.jks" + m_timestamp + ".org");
    m_clusterKeystoreTemp = m_clusterCryptoDir.resolve("keystores")
        .resolve("tableauserver.jks" + m_timestamp + ".tmp");
    m_toksClusterKeystore = m_clusterCryptoDir.resolve("keystores")
        .resolve("tableauserver.tks");
    m_toksClusterKeystoreBackup = m_clusterCryptoDir.resolve("keystores")
        .resolve("tableauserver.tks" + m_timestamp + ".org");
    m_toksClusterKeystoreTemp = m_clusterCryptoDir.resolve("keystores")
        .resolve("tableauserver.tks" + m_timestamp + ".tmp");
    m_clusterCryptoProperties =
        m_clusterCryptoDir.resolve("config.properties");
    m_clusterCryptoPropertiesBackup = m_clusterCryptoDir
        .resolve("config.properties" + m_timestamp + ".org");

    m_controllerKeystore =
        Paths.get(generatedConfiguration.getString(
            "service.keystores.dir"),
            "tableauserver.jks");
    m_controllerKeystoreBackup =
        Paths.get(generatedConfiguration.getString("service.keystores.dir"),
            "tableauserver.jks" + m_timestamp + ".org");

    m_toksControllerKeystore =
        Paths.get(generatedConfiguration.getString(
            "service.keystores.dir"),
            "tableauserver.tks");
    m_toksControllerKeystoreBackup =
        Paths.get(generatedConfiguration.getString("service.keystores.dir"),
            "tableauserver.tks" + m_timestamp + ".org");

    // Taken here, before any step, so the rollback restores the state from before the job started.
    m_pendingConfigurationBackup = m_configurationService
        .getPendingUserConfiguration();
  }

  /**
   * Runs as the GenerateKeys step. It returns a crypto provider built from the new configuration
   * and fills newCryptoSettingsPatch as a side effect.
   */
  @VisibleForTesting
  IConfigurationCryptoProvider generateNewKeys(
      AsyncJobType jobInfo,
      IConfigurationSettings newCryptoSettingsPatch,
      IConfigurationSettings generatedConfiguration) throws Exception {
    return m_stepRunner.runStep(jobInfo,
        RegenerateEncryptionKeysSteps.GenerateKeys, Collections.emptyList(),
        () -> {
          LOGGER.debug("Regenerating encryption keys.");

          LOGGER.debug("Updating keystore {} and TOKS keystore {}",
                m_clusterKeystore.toString(),
                m_toksClusterKeystore.toString());

          // generate new crypto artifacts and update crypto properties file
          LOGGER.debug("Generating new crypto artifacts");

          // All three backups are written before the bootstrap runs, so rollback can restore them.
          // If a source file is missing, Files.copy throws and the job rolls back.
          Files.copy(m_clusterKeystore, m_clusterKeystoreBackup,
              REPLACE_EXISTING);

          Files.copy(m_toksClusterKeystore, m_toksClusterKeystoreBackup,
              REPLACE_EXISTING);

          Files.copy(m_clusterCryptoProperties, m_clusterCryptoPropertiesBackup,
              REPLACE_EXISTING);

          // Bootstrapped over the keystores directory with the master and configuration algorithms
          // named in the configuration. Enum.valueOf throws on a name that matches no constant,
          // before any new artifacts are generated.
          ICryptoConfig newCryptoConfig =
              new CryptoServiceBootstrap(
                  new KeystoresConfig(m_clusterCryptoDir.resolve("keystores")),
                  EncryptionAlgorithm
                        .valueOf(generatedConfiguration
                              .getString("crypto.master.active_key_algorithm")),
                  EncryptionAlgorithm
                        .valueOf(generatedConfiguration
                              .getString("crypto.configuration.active_key_algorithm")))
              .generateCryptoArtifacts();

          // Overwrites config.properties with the new configuration. The backup made above is what
          // rollback restores.
          CryptoUtils.writeCryptoConfig(newCryptoConfig,
                m_clusterCryptoProperties);
          LOGGER.info(
              "Generated new master key with id {} and added to keystore {} and toks keystore {}",
              newCryptoConfig.getActiveMasterKeyId().toString(),
              m_clusterKeystore.toAbsolutePath(),
              m_toksClusterKeystore.toAbsolutePath());

          // Only the patch is filled here; the pending configuration is not changed until
          // mergeToPending.
          newCryptoSettingsPatch.putString(
                  "crypto.configuration.active_key_id",
                  newCryptoConfig.getActiveConfigurationEncryptionKeyId()
                        .toString());
          newCryptoSettingsPatch.putString(
                  "crypto.configuration.active_key_value",
                  newCryptoConfig.getActiveConfigurationEncryptionKey());
          newCryptoSettingsPatch.putString(
                  "crypto.master.active_key_id",
                  newCryptoConfig.getActiveMasterKeyId()
                        .toString());

          // Handed to mergeToPending, so the merged secrets are processed with the new keys.
          return ConfigurationCryptoUtil.getInstance(newCryptoConfig);
        });
  }

  /**
   * Runs as the CopyKeystore step, handling the JKS keystore and then the TKS keystore. If the
   * second one fails, the first has already been copied and uploaded, and rollback restores the
   * local files and the pending snapshot.
   */
  @VisibleForTesting
  void copyKeystoresToControllerAndCFS(AsyncJobType jobInfo)
      throws Exception {
    m_stepRunner.runStep(
          jobInfo, RegenerateEncryptionKeysSteps.CopyKeystore,
          Collections.emptyList(),
          () -> {
            // Copy keystore Files and TOKS keystore Files
            copyKeystoreToControllerAndCFS(
                CfsConfigurations.CFS_SSOS_KEYSTORE_FILE,
                m_controllerKeystore,
                m_controllerKeystoreBackup, m_clusterKeystore,
                m_clusterKeystoreTemp);

            // Same sequence for the TKS keystore, each file with its own backup and temp paths.
            copyKeystoreToControllerAndCFS(
                CfsConfigurations.CFS_SSOS_TOKS_KEYSTORE_FILE,
                m_toksControllerKeystore,
                m_toksControllerKeystoreBackup,
                m_toksClusterKeystore, m_toksClusterKeystoreTemp);
          });
  }

  /**
   * Handles one keystore: backs up the controller copy, replaces it with the cluster copy, then
   * hashes and renames a temp copy. It records that copy's path under the given configuration key
   * and uploads it with retries.
   */
  void copyKeystoreToControllerAndCFS(
      CfsConfigurations cfsConfiguration, Path controllerKeystore,
      Path controllerKeystoreBackup, Path clusterKeystore,
      Path clusterKeystoreTemp) throws Exception {
    // Step 1 - Back up the previous controller keystore.
    Files.copy(controllerKeystore, controllerKeystoreBackup,
        REPLACE_EXISTING);

    // Step 2 - Copy the cluster keystore to Controller.
    Files.copy(clusterKeystore, controllerKeystore, REPLACE_EXISTING);

    // The temp copy is the one hashed and renamed, so the cluster keystore keeps its fixed name.
    Files.copy(clusterKeystore, clusterKeystoreTemp, REPLACE_EXISTING);

    // An empty hash aborts before anything is saved to the config directory or recorded in the
    // pending configuration.
    String hash = ConfigurationFileServiceHelper.computeHash(clusterKeystoreTemp.toFile());
    if (StringUtils.isEmpty(hash)){
      throw new IllegalStateException("Hash of keystore file is empty.");
    }

    // Arguments are the current service's config directory, the temp file, its hash and the live
    // keystore's file name. The returned file's absolute path is what gets recorded.
    File renamedFile = ConfigurationFileServiceHelper.
          renameFileWithHashAndSaveInController(
                m_serviceInstanceProvider.getCurrentServiceEnvironment().getConfigDir(),
                clusterKeystoreTemp.toFile(),hash,  clusterKeystore.toFile().getName()
          );

    // Step 3 - Record the renamed file in the pending configuration.
    m_configurationService.mergePendingConfiguration(ImmutableMap
          .of(cfsConfiguration.toString(),
                renamedFile.getAbsolutePath()));

     // Step 4 - Propagate the changes through CFS to other nodes.
    Failsafe.with(CfsClientHelper.CFS_CONNECTION_RETRY_POLICY)
          .onRetry((result, failure, ctx) -> {
            // Logs how many executions the retry policy has made so far.
            LOGGER.warn("Failure #{}. Retrying.", ctx.getExecutions());
          })
          .onRetriesExceeded(throwable -> {
            // Only logs. The final failure still leaves run and reaches the job's rollback.
            LOGGER.error("Failed to upload file. Max retries exceeded.");
          })
          .run(() -> m_configurationService.uploadConfigurationFiles(
                ImmutableMap
                      .of(cfsConfiguration.toString(),
                            renamedFile)));

  }

  /**
   * Runs as the UpdatePending step. It copies the current value of every listed secret into the
   * patch, then merges the patch using the new key provider.
   */
  @VisibleForTesting
  void mergeToPending(AsyncJobType jobInfo,
      IConfigurationCryptoProvider newKeyProvider,
      IConfigurationSettings newCryptoSettingsPatch) throws Exception {
    m_stepRunner.runStep(
          jobInfo,
          RegenerateEncryptionKeysSteps.UpdatePending,
          Collections.emptyList(),
          () -> {
            // newCopy gives a separate configuration to read from while the pending configuration
            // is being merged.
            IConfigurationSettings pendingConfiguration =
                m_configurationService
                    .getPendingConfiguration()
                    .newCopy();

            for (String encryptedKey : SecretsList.getKeys()) {
              String value =
                  pendingConfiguration.getString(encryptedKey);
              // Secrets absent from the pending configuration are skipped. If two listed secrets
              // are set, the patch ends with three crypto entries plus those two.
              if (value != null) {
                newCryptoSettingsPatch.putString(encryptedKey, value);
              }
            }

            m_configurationService.mergePendingConfigurationForKeyRoll(newCryptoSettingsPatch, newKeyProvider);
            LOGGER.info("Regenerated encryption keys and updated pending configuration");
          });
  }

  /**
   * Order is the pending configuration, then config.properties, the cluster JKS and TKS, and then
   * the controller JKS and TKS. A failing copy stops the later restores and propagates out of the
   * catch in run.
   */
  @VisibleForTesting
  void rollbackKeystores() throws Exception {
    // in the event that any step in this job fails we want to undo any updates to the keystores
    LOGGER.info("Rolling back key roll changes");

    // rollback the pending configuration
    m_configurationService.updatePendingConfiguration(m_pendingConfigurationBackup);

    // revert any local changes
    if(Files.exists(m_clusterCryptoPropertiesBackup)) {
      Files.copy(m_clusterCryptoPropertiesBackup,
          m_clusterCryptoProperties, REPLACE_EXISTING);
      LOGGER.debug("Rolled back {} from {}",
          m_clusterCryptoProperties.toString(),
          m_clusterCryptoPropertiesBackup.toString());
    }

    // jks keystore
    rollbackKeystore(m_clusterKeystore, m_clusterKeystoreBackup);

    // tks keystore
    rollbackKeystore(m_toksClusterKeystore, m_toksClusterKeystoreBackup);

    // controller keystores
    rollbackKeystore(m_controllerKeystore, m_controllerKeystoreBackup);
    rollbackKeystore(m_toksControllerKeystore, m_toksControllerKeystoreBackup);
  }

  /**
   * Copies the backup over the live file only when the backup exists, so a keystore whose step
   * never ran stays as it is.
   */
  void rollbackKeystore(Path keystore, Path keystoreBackup)
      throws Exception {

    if(Files.exists(keystoreBackup)) {
      Files.copy(keystoreBackup, keystore, REPLACE_EXISTING);
      LOGGER.debug("Rolled back {} from {}",
          keystore.toString(),
          keystoreBackup.toString());
    }
    if(Files.exists(keystoreBackup)) {
      Files.copy(keystoreBackup, keystore, REPLACE_EXISTING);
      LOGGER.debug("Rolled back {} from {}",
          keystore.toString(),
          keystoreBackup.toString());
    }
  }

  /**
   * The job takes no serialized input; this always throws.
   */
  public String serializeInput(List<Object> args) throws Exception {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Progress total equals the number of constants in the step enum, whatever arguments the job
    // was given.
    return RegenerateEncryptionKeysSteps.values().length;
  }

  /**
   * The argument is not used; every run gets the configured key-regeneration timeout.
   */
  public Duration getDefaultTimeout(String serializedJobArgs) {
    return m_timeoutService.getRegenerateEncryptionKeysTimeout();
  }

  /**
   * Resolved from the data root in the current service's environment manifest, for example <data
   * root>/crypto.
   */
  private Path getClusterCryptoDir() {
    return Paths.get(m_serviceInstanceProvider.getCurrentServiceEnvironment()
        .getEnvironmentManifest().getRoots().getData(), "crypto");
  }
}
