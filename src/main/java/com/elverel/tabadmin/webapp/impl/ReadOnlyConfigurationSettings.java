/*
 * Builds a read-only snapshot of a settings map by copying it into a HashMap and storing an
 * unmodifiable view in the inherited m_data field. Later changes to the source do not appear in
 * the snapshot.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReadOnlyConfigurationSettings extends ConfigurationSettingsImpl {

  public ReadOnlyConfigurationSettings(IConfigurationSettings workgroupConfig) {
    super();
    m_data = Collections.unmodifiableMap(new HashMap<>(workgroupConfig));
  }

  public ReadOnlyConfigurationSettings(IConfigurationSettings workgroupConfig,
      Collection<String> keysToInclude) {
    super();
    Map<String, Object> newData = new HashMap<>(workgroupConfig);
    // retainAll on the key-set view removes entries whose keys are not listed; listed keys that
    // are absent from the source are simply missing.
    newData.keySet().retainAll(keysToInclude);
    m_data = Collections.unmodifiableMap(newData);
  }
}
