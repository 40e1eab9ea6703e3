/*
 * Makes a different ensemble the production coordination service by writing its connection string
 * and ensemble id into configuration. run validates the target id, returns early if it is already
 * production, builds a connection to the target ensemble and hands it to updateConfiguration. That
 * method builds one delta and merges it twice. It first merges into the target ensemble through a
 * temporary ConfigurationService created over that connection, then through the injected
 * ConfigurationService. If the first merge throws, the second is never attempted.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnectionInfoProvider;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationServiceHelper;
import com.elverel.tabadmin.webapp.config.VersionedCryptoProviderHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Update the production coordination service server list and the
 * production ensemble id in the configuration of both the new and
 * the old ensemble.
 *
 */
@Component
public class SwitchZooKeeperOperation {
  private static final Logger LOGGER = LoggerFactory.getLogger(SwitchZooKeeperOperation.class);
  /**
   * The layout, environment, object mapper and crypto holder are used only to build the
   * ConfigurationServiceHelper for the target ensemble.
   */
  private final TabadminZNodeLayout m_tabadminZNodeLayout;
  private final ZooKeeperEnsembleInfoProvider m_zkEnsembleInfoProvider;
  private final ZooKeeperSupportService m_zkSupportService;
  private final ObjectMapper m_objectMapper;
  private final ConfigurationService m_configurationService;
  private final ServiceEnvironment m_serviceEnvironment;
  private final IConfiguration m_configuration;
  private final VersionedCryptoProviderHolder m_versionedCryptoProviderHolder;

  @Autowired
  public SwitchZooKeeperOperation(TabadminZNodeLayout tabadminZNodeLayout,
      ZooKeeperEnsembleInfoProvider zkClusterInfoProvider,
      ZooKeeperSupportService zkSupportService,
      ObjectMapper mapper,
      ConfigurationService configurationService,
      ServiceEnvironment serviceEnvironment,
      IConfiguration configuration,
      VersionedCryptoProviderHolder versionedCryptoProviderHolder) {
    m_tabadminZNodeLayout = tabadminZNodeLayout;
    m_zkEnsembleInfoProvider = zkClusterInfoProvider;
    m_zkSupportService = zkSupportService;
    m_objectMapper = mapper;
    m_configurationService = configurationService;
    m_serviceEnvironment = serviceEnvironment;
    m_configuration = configuration;
    m_versionedCryptoProviderHolder = versionedCryptoProviderHolder;
  }

  /**
   * Throws IllegalArgumentException for an id the provider rejects; a target equal to the
   * production id only logs and returns.
   */
  public void run(int targetEnsembleId) throws Exception {
    Preconditions.checkArgument(
      m_zkEnsembleInfoProvider.isEnsembleIdValid(targetEnsembleId),
      "Invalid ensemble id = " + targetEnsembleId);

    int productionEnsembleId = m_zkEnsembleInfoProvider.getProductionEnsembleId();
    if (targetEnsembleId == productionEnsembleId) {
      LOGGER.info("Skip switching because target ensemble id = {} " +
          "matches the current ensemble id", targetEnsembleId);
      return;
    }

    // The same string is used both to connect and as the stored coordinationservice.hosts value,
    // so both match exactly.
    String connStringToNewZK =
        m_zkSupportService.getConnStringByEnsembleId(targetEnsembleId);

    LOGGER.info("Switching to Coordination Service ensemble '{}'", connStringToNewZK);

    // Built from the shared configuration plus the target connection string, with no auth provider
    // set.
    final ZooKeeperConnectionInfoProvider provider = new ZooKeeperConnectionInfoProvider(
        m_configuration,
        connStringToNewZK);
    ZooKeeperConnection connToNewZK = new ZooKeeperConnection(provider.getConnectionInfo());

    updateConfiguration(connToNewZK, connStringToNewZK, targetEnsembleId);
    
    LOGGER.info("Finished switching Coordination Service ensemble");
  }

  private void updateConfiguration(ZooKeeperConnection connToNewZk,
      String connectionString, int nextEnsembleId) throws Exception {
    LOGGER.info("Updating configuration");

    // Update coordination service hosts to point to new ensemble
    final IConfigurationSettings delta = new ConfigurationSettingsImpl();
    // Both keys go into one delta, so each ensemble receives the hosts list and the production id
    // together in a single merge.
    delta.putString("coordinationservice.hosts", connectionString);

    // Update production ensemble id
    delta.putLong("coordinationservice.production.ensemble_id", nextEnsembleId);

    // Merge into the configuration of the new zk ensemble
    updateConfigNewZK(connToNewZk, delta);

    LOGGER.info("Updating configuration in old Coordination Service ensemble");
    // Reached only after the target ensemble's merge has succeeded and its helper has stopped; the
    // version this returns is not used.
    m_configurationService.mergePendingPromotePendingSetRequestedAndUpdateNodes(delta);
  }

  private void updateConfigNewZK(ZooKeeperConnection connToNewZk,
      IConfigurationSettings delta) throws Exception {
    LOGGER.info("Updating configuration in new Coordination Service ensemble");
    // The helper wraps the target connection in its own ConfigurationService, so this merge writes
    // to the target ensemble, not through the injected service.
    ConfigurationServiceHelper helper = new ConfigurationServiceHelper(
        connToNewZk,
        m_serviceEnvironment,
        m_tabadminZNodeLayout,
        m_configuration,
        m_objectMapper,
        m_versionedCryptoProviderHolder);
    try {
      ConfigurationService configurationService = helper.getConfigurationService();
      configurationService.mergePendingPromotePendingSetRequestedAndUpdateNodes(delta);
    }
    finally {
      // Called in finally, so the helper is stopped whether or not the merge throws; on failure
      // the log line after it is skipped.
      helper.stop();
    }
    LOGGER.info("Updated configuration in new Coordination Service ensemble");
  }
}
