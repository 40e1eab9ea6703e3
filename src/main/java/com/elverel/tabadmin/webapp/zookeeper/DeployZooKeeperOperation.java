/*
 * Deploys a coordination service ensemble onto a set of hosts and blocks until it answers. run
 * validates the request and resolves each host to a canonical address. It then writes those
 * addresses into configuration as the ensemble's host list, asks ZooKeeperSupportService to add
 * the ensemble to the topology, forces a reconfigure, and finally waits on the ensemble's
 * connection string. Both configuration steps wait through ServiceStatusWatcher for nodes outside
 * hostsToIgnore to reach the returned mtime. A shared AtomicBoolean stops two deploys on this bean
 * from running at once.
 */
package com.elverel.tabadmin.webapp.zookeeper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.hosts.HostIdentifiers;
import com.elverel.tabadmin.topology.ServiceState;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.zookeeper.ZKMigrationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Try to deploy a new Coordination Service ensemble.
 * Steps:
 * <ul>
 *   <li>check that the given host list and the target ensemble
 *   id are valid.</li>
 *   <li>update the configuration by setting the ensemble's
 *   host list</li>
 *   <li>call {@link ZooKeeperSupportService} to reconfigure the topology
 *   to add the ensemble</li>
 *   <li>Force a reconfigure and wait for the services</li>
 *   <li>Wait until the new Coordination Service ensemble is healthy</li> 
 * </ul>
 *
 */
@Component
public class DeployZooKeeperOperation {
  private static Logger s_logger = LoggerFactory.getLogger(DeployZooKeeperOperation.class);
  private final ServiceState m_serviceState;
  private final NodeInfoService m_nodeInfoService;
  private final ZooKeeperSupportService m_zkSupportService;
  private final ConfigurationService m_configurationService;
  private final ZooKeeperEnsembleInfoProvider m_zkEnsembleInfoProvider;
  private final ServiceStatusWatcher m_statusWatcher;
  private final AtomicBoolean m_running = new AtomicBoolean(false);

  @Autowired
  public DeployZooKeeperOperation(ServiceState serviceState,
      NodeInfoService nodeInfoService, ZooKeeperSupportService zkSupportService,
      ConfigurationService configurationService,
      ZooKeeperEnsembleInfoProvider zkEnsembleInfoProvider,
      ServiceStatusWatcher statusWatcher) {
    m_serviceState = serviceState;
    m_nodeInfoService = nodeInfoService;
    m_zkSupportService = zkSupportService;
    m_configurationService = configurationService;
    m_zkEnsembleInfoProvider = zkEnsembleInfoProvider;
    m_statusWatcher = statusWatcher;
  }

  /**
   * A target equal to the production ensemble id returns without change. Other bad input throws
   * IllegalArgumentException or RuntimeException before any configuration is written.
   */
  public void run(int targetEnsembleId, Set<HostIdentifier> hostsToDeploy,
      Set<HostIdentifier> hostsToIgnore)
      throws Exception {
    Preconditions.checkArgument(
        hostsToDeploy != null,
        "hosts cannot be null");
    Preconditions.checkArgument(
        !hostsToDeploy.isEmpty(),
        "hosts cannot be empty");
    Preconditions.checkArgument(m_zkEnsembleInfoProvider.isEnsembleIdValid(targetEnsembleId),
        "Invalid ensemble id = " + targetEnsembleId);

    s_logger.info(
        "Requested to deploy Coordination Service ensemble to host(s) = '{}', "
            + "ensemble id = {}",
        hostsToDeploy,
        targetEnsembleId);

    int currentEnsembleId = m_zkEnsembleInfoProvider.getProductionEnsembleId();
    if (currentEnsembleId == targetEnsembleId) {
      s_logger.info(
          "Skip deploying because target ensemble id = {} "
              + "matches the current ensemble id",
          currentEnsembleId);
      return;
    }

    // Validation and address lookup run before the in-progress guard is taken, so a rejected
    // request never holds or has to release it.
    validateHosts(hostsToDeploy);
    final List<HostIdentifier> orderedHosts =
        convertNodeIdsToCanonicalAddresses(hostsToDeploy);

    s_logger.info("Deploying Coordination Service ensemble to host(s) " + orderedHosts);

    // Only the caller that flips false to true proceeds; a concurrent call fails at once with
    // IllegalStateException instead of waiting.
    if (!m_running.compareAndSet(false, true)) {
      throw new IllegalStateException(
          "Unable to execute this operation because it's already in progress");
    }

    // Configuration gets the canonical-address list, while the topology call receives the original
    // host identifiers; the forced reconfigure then applies both to the nodes that are not
    // ignored.
    try {
      // Add the new ensemble's host list to the configuration
      updateConfiguration(targetEnsembleId, orderedHosts, hostsToIgnore);
      // Add new ZK to topology
      m_zkSupportService.addZKToTopology(targetEnsembleId, hostsToDeploy);
      // Reconfigure all hosts that are not ignored.
      forceReconfigureAndWait(hostsToIgnore);

      // finally, check the new ZK is up and running
      String connStr = m_zkSupportService.getConnStringByEnsembleId(targetEnsembleId);
      // Blocks until the new ensemble answers on the connection string derived from its id; any
      // exception propagates after the finally block clears m_running.
      m_zkSupportService.waitForZooKeeper(connStr);
      s_logger.info("Coordination Service ensemble '{}' is now up and running", connStr);
    } finally {
      m_running.set(false);
    }
  }

  /**
   * Iteration follows the set's own order, which fixes the order of the comma-joined host list. A
   * node with no known address aborts the whole deploy with RuntimeException.
   */
  private List<HostIdentifier> convertNodeIdsToCanonicalAddresses(
      Set<HostIdentifier> hostsToDeploy) throws Exception {
    List<HostIdentifier> addresses = new ArrayList<>();
    for (HostIdentifier host : hostsToDeploy) {
      NodeIdentifier node = new NodeIdentifier(host.getIdentifier());
      String address = m_nodeInfoService.getCanonicalAddressForNodeId(node)
          .orElseThrow(() ->
              new RuntimeException(
                  "Failed to get canonical address for node: " + node.getId()));
      addresses.add(new HostIdentifier(address));
    }
    return addresses;
  }

  private void validateHosts(Set<HostIdentifier> hosts) throws Exception {
    Set<HostIdentifier> allValidHosts = m_serviceState.getAllHosts();
    // Sets.difference is a view of the requested hosts missing from ServiceState's hosts; for
    // requested {a, b} when only a is known, the error names [b].
    Set<HostIdentifier> invalidHosts = Sets.difference(hosts, allValidHosts);
    if (!invalidHosts.isEmpty()) {
      throw new RuntimeException("Invalid hosts: " + invalidHosts);
    }    
  }

  /**
   * Joins the strings from HostIdentifiers.toStringList with commas and no spaces, so two hosts h1
   * and h2 give "h1,h2".
   */
  private String generateFormattedZKHosts(final List<HostIdentifier> hosts) {
    List<String> hostNames = HostIdentifiers.toStringList(hosts);
    return String.join(",", hostNames);
  }

  private void updateConfiguration(
      int ensembleId,
      List<HostIdentifier> hostsToDeploy,
      Set<HostIdentifier> hostsToIgnore) throws Exception {
    final IConfigurationSettings delta = new ConfigurationSettingsImpl();
    // The key is derived from the ensemble id by ZKMigrationUtil, so this one-entry delta sets
    // only the host list for that ensemble id.
    final String key = ZKMigrationUtil.getCoordinationServiceHostsKey(ensembleId);
    delta.putString(key, generateFormattedZKHosts(hostsToDeploy));
    // The merge returns a configuration version, which is converted to an mtime for the wait
    // below.
    final String version =
        m_configurationService.mergePendingPromotePendingSetRequestedAndUpdateNodes(delta);
    long mtime =
        m_configurationService.getConfigMtime(version);
    // Waits for services on nodes whose HostIdentifier is not in hostsToIgnore to reach this
    // mtime.
    m_statusWatcher.getBuilder()
        .withMTime(mtime)
        .withNodeFilter(node -> !hostsToIgnore.contains(new HostIdentifier(node)))
        .waitForServices();
  }

  private void forceReconfigureAndWait(Set<HostIdentifier> hostsToIgnore) throws Exception {
    // triggerReconfigure returns its mtime directly, unlike updateConfiguration, which derives one
    // from a version; the same node filter is applied.
    long mtime = m_configurationService.triggerReconfigure();
    m_statusWatcher.getBuilder()
        .withMTime(mtime)
        .withNodeFilter(node -> !hostsToIgnore.contains(new HostIdentifier(node)))
        .waitForServices();
  }
}
