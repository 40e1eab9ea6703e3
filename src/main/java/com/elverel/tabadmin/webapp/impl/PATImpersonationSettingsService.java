/*
 * Maps the single PAT impersonation flag between its entity and its configuration key, and
 * validates it. validate merges the keys that toKeys produces from the entity into the result of
 * newCopy on the incoming settings. It then reads the flag from that merged view to decide whether
 * the shared auth checks run.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.viewmodels.PATImpersonationSettingsType;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PATImpersonationSettingsService implements IConfigEntityFunctions<PATImpersonationSettingsType> {
  public static final String PAT_IMPERSONATION_ENABLED = "wgserver.pat_impersonation.enabled";

  @Autowired
  public PATImpersonationSettingsService() {}

  /**
   * The one key backing this entity.
   */
  private final ImmutableSet<String> m_configKeys = ImmutableSet.of(PAT_IMPERSONATION_ENABLED);

  public String name() {
    return "patImpersonationSettings";
  }

  @Override
  public PATImpersonationSettingsType fromKeys(IConfigurationSettings settings) {
    if (settings == null) {
      return null;
    }

    PATImpersonationSettingsType rval = new PATImpersonationSettingsType();
    rval.setEnabled(settings.getBoolean(PAT_IMPERSONATION_ENABLED));

    return rval;
  }

  @Override
  public PATImpersonationSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
    if (settings == null) {
      return null;
    }
    PATImpersonationSettingsType rval = new PATImpersonationSettingsType();
    if (settings.containsKey(PAT_IMPERSONATION_ENABLED)) {
      rval.setEnabled(settings.getBoolean(PAT_IMPERSONATION_ENABLED));
    }
    return rval;
  }

  @Override
  public IConfigurationSettings toKeys(PATImpersonationSettingsType entityData) throws Exception {
    IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

    ServiceUtils.setIfPresent(userSettings, PAT_IMPERSONATION_ENABLED, entityData.getEnabled());

    return userSettings;
  }

  @Override
  public void validate(PATImpersonationSettingsType entityData, IConfigurationSettings settingsForValidation)
          throws Exception {

    // If PAT Impersonation is not enabled there is no need for further validation
    IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
    // The merge goes into the result of newCopy, not into settingsForValidation. Because toKeys
    // runs here, a null entityData fails before the enabled check.
    pendingSettings.mergeWith(toKeys(entityData));

    if (!pendingSettings.getBoolean(PAT_IMPERSONATION_ENABLED)) {
      return;
    }

    // Reached only when the merged flag is true.
    AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);
  }

  @Override
  public Set<String> backingConfigKeys() {
    return m_configKeys;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

}
