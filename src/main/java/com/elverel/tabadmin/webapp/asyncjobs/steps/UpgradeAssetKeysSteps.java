/*
 * One-step enum whose MoveAssetKeysToConfigurationIfZNodePresent constant returns its message key,
 * and the same key with an .error suffix, exactly as given to the constructor.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum UpgradeAssetKeysSteps implements IJobStep {

  MoveAssetKeysToConfigurationIfZNodePresent("job.upgrade_assetkeys.step.move_assetkeys_to_config_if_needed", "job.upgrade_assetkeys.step.move_assetkeys_to_config_if_needed.error");

  private String m_messageKey;
  private String m_errorKey;

  private UpgradeAssetKeysSteps(String key, String errorKey) {
    m_messageKey = key;
    m_errorKey = errorKey;
  }

  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() {
    return m_errorKey;
  }
}
