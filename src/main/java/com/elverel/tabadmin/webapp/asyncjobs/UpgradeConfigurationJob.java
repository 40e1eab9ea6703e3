/*
 * Runs as an asynchronous job that upgrades the pending cluster configuration and applies it only
 * when the upgrade changes its config.version value. The job reads the pending config and passes
 * it through a ConfigurationUpgrader. If the version moved, it writes the result back as pending
 * and promotes it. If promotion yields a new requested version, it blocks until services report
 * the new configuration's modification time. The job does no work through the step runner.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.tabadmin.configuration.ConfigurationUpgrader;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpgradeConfigurationJob extends JobType {
  private static Logger s_logger = LoggerFactory.getLogger(UpgradeConfigurationJob.class);

  private final ConfigurationService m_configurationService;
  private final ServiceStatusWatcher m_statusWatcher;
  private final TimeoutService m_timeoutService;

  public UpgradeConfigurationJob(
      final ConfigurationService configurationService,
      final ServiceStatusWatcher serviceStatusWatcher,
      final TimeoutService timeoutService,
      final JobStepRunner stepRunner) {
    super(stepRunner);
    m_configurationService = configurationService;
    m_statusWatcher = serviceStatusWatcher;
    m_timeoutService = timeoutService;
  }

  @Override
  public String getType() {
    return JobDefinitions.UpgradeConfigurationJob.toString();
  }

  
  @Override
  public void run(final AsyncJobType jobInfo) throws Exception {

    IClusterConfiguration userClusterConfig = getPendingConfig();
    // The shared config.version value, read without overrides, is compared before and after the
    // upgrade to decide whether anything needs writing.
    Integer versionBefore = getConfigVersion(userClusterConfig);

    // Update clusterConfig properties
    userClusterConfig = userClusterConfig.toBuilder()
        .upgrade(ConfigurationUpgrader.newInstance())
        .build();

    Integer versionAfter = getConfigVersion(userClusterConfig);

    // Example: a version of 5 before and 5 after means the upgrade produced nothing worth storing,
    // so the job ends without touching the pending or requested configuration.
    if (versionBefore.equals(versionAfter)) {
      s_logger.info("Config version has not changed. Skipping update.");
      return;
    }

    s_logger.info("Updating cluster configuration in ZK.");

    // The upgraded config must be stored as pending first, because the promotion below works from
    // the pending configuration.
    m_configurationService.updatePendingConfiguration(userClusterConfig);

    // Captured before promotion so it can be compared with the version the promotion returns.
    String currentVersion = m_configurationService.getRequestedVersion();

    String newVersion = m_configurationService.promotePendingSetRequestedAndUpdateNodes();

    // Waiting is needed only when promotion produced a different requested version; otherwise
    // services have no new configuration to reach.
    if (!currentVersion.equals(newVersion)) {
      // The new version's modification time is the marker the status watcher waits for services to
      // reach.
      long mtime = m_configurationService.getConfigMtime(newVersion);
      s_logger.info("ZK cluster configuration updated. New version {}.", newVersion);

      waitForConfigure(mtime, jobInfo);
    }
  }

  private void waitForConfigure(long mtime, AsyncJobType jobInfo) throws Exception {

    s_logger.info("Waiting for configuration to reach config mtime {}.", mtime);

    m_statusWatcher.getBuilder()
        .withMTime(mtime)
        .waitForServices();    
  }

  private IClusterConfiguration getPendingConfig() throws Exception {
    // Reads user configuration "0" as the pending config.
    return m_configurationService.getUserConfiguration("0").get();
  }

  private Integer getConfigVersion(IClusterConfiguration clusterConfig) throws Exception {
    return clusterConfig.getSharedValueWithoutOverrides("config.version", Integer.class);
  }

  public String serializeInput(final List<Object> args) throws Exception {
    // This job takes no serialized input, so any call fails.
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTotalSteps(final AsyncJobType jobInfo) throws Exception {
    // Reports zero steps because run never calls the step runner.
    return 0;
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    // The timeout comes from the service configuration setting and ignores the serialized
    // arguments.
    return m_timeoutService.getServiceConfigurationTimeout();
  }
}
