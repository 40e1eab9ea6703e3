package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.elverel.service.hosts.HostIdentifier;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Try to clean up a Coordination Service ensemble. Steps:
 * <ul>
 * <li>check that the ensemble id to clean up is not the current
 * production one.</li>
 * <li>call {@link ZooKeeperSupportService} to reconfigure the topology to
 * remove the ensemble's server nodes</li>
 * </ul>
 *
 */
@Component
public class CleanupZooKeeperOperation {
  private static final Logger S_LOGGER = LoggerFactory.getLogger(CleanupZooKeeperOperation.class);
  private final ZooKeeperSupportService m_zkSupportService;
  private final ZooKeeperEnsembleInfoProvider m_zkEnsembleInfoProvider;

  @Autowired
  public CleanupZooKeeperOperation(ZooKeeperSupportService zkSupportService,
      ZooKeeperEnsembleInfoProvider zkEnsembleInfoProvider) {
    m_zkSupportService = zkSupportService;
    m_zkEnsembleInfoProvider = zkEnsembleInfoProvider;
  }

  /**
   * The ensemble id is validated and compared with the production id before any topology change,
   * so an invalid id or the production ensemble is rejected with nothing removed.
   */
  public void run(int ensembleIdToCleanup, Set<HostIdentifier> ignoreNodeStatus)
      throws Exception {
    checkEnsembleId(ensembleIdToCleanup);

    S_LOGGER.info("Rmoving Coordination Service ensemble with id {}", ensembleIdToCleanup);
    // Nodes in ignoreNodeStatus are passed through so their status does not block the removal.
    m_zkSupportService.removeZKFromTopology(ensembleIdToCleanup, ignoreNodeStatus);
  }

  /**
   * Throws IllegalArgumentException for an id the provider rejects and IllegalStateException when
   * the id is the production ensemble; removing the live ensemble is never attempted.
   */
  private void checkEnsembleId(int ensembleId) throws Exception {
    Preconditions.checkArgument(m_zkEnsembleInfoProvider.isEnsembleIdValid(ensembleId),
        "Invalid ensemble id = " + ensembleId);
    int productionEnsembleId = m_zkEnsembleInfoProvider.getProductionEnsembleId();
    if (productionEnsembleId == ensembleId) {
      throw new IllegalStateException(
          String.format("Unable to remove Coordination Service ensemble with id = %d" +
              "because it's currently a production ensemble", productionEnsembleId)); 
    }
  }
}
