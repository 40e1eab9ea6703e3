/*
 * Generates random passwords for password configuration keys that have no shared value yet, and
 * merges them into the pending configuration. run reads two user configurations: the pending one,
 * fetched as version "0", and the one at the requested version. For each, it computes which keys
 * from the fixed list here plus ConfigConstants.SERVICE_PASSWORD_KEYS lack a shared value. The two
 * key sets must be equal, otherwise run fails before anything is generated. Then one password per
 * key is generated, and a merge happens only when at least one key needs a password.
 */
package com.elverel.tabadmin.webapp.init;

import com.google.common.base.Throwables;
import com.vallalor.utils.PasswordGenerator;
import com.elverel.tabadmin.configuration.ConfigConstants;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GeneratedPasswordInitializer {

  private static Logger s_logger =
      LoggerFactory.getLogger(GeneratedPasswordInitializer.class); // NOPMD


  /**
   * Checked together with ConfigConstants.SERVICE_PASSWORD_KEYS. A key that appears in both arrays
   * is still handled once, because filterForKeysToWrite collects into a set.
   */
  protected static final String[] SERVER_CONFIG_KEYS_REQUIRING_PASSWORD = new String[] {
      // Cluster-wide keys; service-specific keys come from ConfigConstants.SERVICE_PASSWORD_KEYS.
      "redis.password",
      "filestore.zookeeper.password",
      "clientfileservice.zookeeper.password",
      "clustercontroller.zookeeper.password",
      "searchserver.zookeeper.password",
      "previous.searchserver.zookeeper.password",
      "pending.searchserver.zookeeper.password",
      "pgsql.remote_password", "pgsql.adminpassword", "jdbc.admin_views_password",
      "jdbc.server_admin_views_password", "jdbc.password", "pgsql.readonly_password",
      "relationship.jdbc.app.password", "hyper.connection.init_password",
      "server.ssl.key.passphrase",
      "searchserver.client.password", "previous.searchserver.client.password",
      "pending.searchserver.client.password", "searchserver.ssl.key.passphrase",
      "searchserver.truststore.password", "searchserver.keystore.password",
      "elasticserver.client.password",
      "activemqserver.ssl.broker.keystore.password",
      "activemqserver.ssl.client.keystore.password",
      "activemqserver.ssl.broker.truststore.password",
      "activemqserver.ssl.client.truststore.password",
      "activemqserver.webconsole.password",
      "augmented.jdbc.datafetcher.password",
      "augmented.jdbc.analyser.password",
      "augmented.jdbc.insightsfetcher.password",
      "augmented.jdbc.nopiireader.password",
      "jmx.user.password"
  };

  /**
   * Supplies both user configurations that are compared and receives the merged passwords.
   */
  private final ConfigurationService m_configurationService;

  @Autowired
  public GeneratedPasswordInitializer(
      ConfigurationService configurationService) {
    m_configurationService = configurationService;
  }

  public void run() throws Exception {

    Set<String> pendingKeysToWrite = null;
    Set<String> requestedKeysToWrite = null;

    try {
      pendingKeysToWrite = filterForKeysToWrite("0");
      requestedKeysToWrite = filterForKeysToWrite(m_configurationService.getRequestedVersion());
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }

    // Set equality ignores order. But if, say, "redis.password" already has a value in the
    // requested configuration and not in the pending one, the sets differ and nothing is written.
    if (!pendingKeysToWrite.equals(requestedKeysToWrite)) {
      throw new IllegalStateException("Pending and Requested configs have different sets of keys "
          + "requiring generated passwords.");
    }

    // Pending and requested configs need the same keys, so one set of generated passwords serves both.
    Set<String> keysToWrite = pendingKeysToWrite;

    // Keys come from a set, so toMap never sees a duplicate key. An empty set gives an empty map,
    // which updatePendingConfig treats as nothing to do.
    Map<String, Object> keyPasswords = keysToWrite
    .stream()
    .collect(Collectors.toMap(Function.identity(), key -> PasswordGenerator.generatePassword()));
    updatePendingConfig(keyPasswords);
  }

  private void updatePendingConfig(Map<String, Object> keyPasswords) {
    try {
      // An empty map means every required key already has a shared value, so no merge call is
      // made.
      if (keyPasswords.size() == 0) {
        s_logger.info("All required passwords are present in current configuration.");
        return;
      }
      // Only the pending configuration is written, even though the requested configuration took
      // part in the check.
      m_configurationService.mergePendingConfiguration(keyPasswords);
    } catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the required keys whose shared value is absent in the user configuration at the given
   * version. Throws IllegalStateException when that configuration cannot be loaded.
   */
  private Set<String> filterForKeysToWrite(String version) throws Exception {
    Optional<IClusterConfiguration> config = m_configurationService.getUserConfiguration(version);
    if (!config.isPresent()) {
      throw new IllegalStateException(String.format("Encountered an error getting user " +
          "configuration %s", version));
    }

    // The combined list may hold duplicates. The toSet collection below removes them.
    List<String> keysRequiringPassword = new ArrayList<>();
    keysRequiringPassword.addAll(Arrays.asList(SERVER_CONFIG_KEYS_REQUIRING_PASSWORD));
    keysRequiringPassword.addAll(Arrays.asList(ConfigConstants.SERVICE_PASSWORD_KEYS));

    // Only keys without a shared value (ignoring overrides) in the configuration need a password.
    return keysRequiringPassword.stream()
        .filter(key -> !config.get()
            .tryGetSharedValueWithoutOverrides(key, Object.class).isPresent())
        .collect(Collectors.toSet());
  }
}
