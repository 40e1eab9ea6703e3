/*
 * Runs a list of validators over one configuration map and collects each result into a
 * ConfigValidationResultCollection, keyed by the result's runtime class. The Properties
 * constructor builds that list from a feature flag, adding a ParameterizedConfigValidator only
 * when the flag is enabled, while the list constructor uses the caller's list as given.
 */
package com.elverel.tabadmin.configuration.validation;

import com.elverel.tabadmin.configuration.overrides.ParameterizedConfigValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Processes validators on the current configuration.
 */
public class ConfigValidationProcessor {
  private final List<IConfigurationValidator> m_configurationValidators;

  public ConfigValidationProcessor(Properties properties) {
    m_configurationValidators = new ArrayList<>();
    if (isParameterizedConfigOverridesEnabled(properties)) {
      m_configurationValidators.add(new ParameterizedConfigValidator());
    }
  }

  /**
   * @param configurationValidators the validators to run
   */
  public ConfigValidationProcessor(List<IConfigurationValidator> configurationValidators) {
    m_configurationValidators = configurationValidators;
  }

  /**
   * Validate our current configuration.
   *
   * @return {@link ConfigValidationResultCollection} of all results.
   */
  public ConfigValidationResultCollection validate(Map<String, Object> configuration) {
    ConfigValidationResultCollection resultCollection = new ConfigValidationResultCollection();
    m_configurationValidators.forEach(configValidator -> {
      ConfigValidationResult result = configValidator.validate(configuration);
      // Results are keyed by their runtime class, so if two validators return the same result
      // type, only the later one's result is kept.
      resultCollection.addResult(result.getClass(), result);
    });
    return resultCollection;
  }

  private static boolean isParameterizedConfigOverridesEnabled(Properties properties) {
    // A missing property falls back to "false"; parseBoolean ignores case, so "TRUE" enables the
    // validator and any other text leaves it off.
    return Boolean.parseBoolean(properties.getProperty("features.ParameterizedConfigOverrides", "false"));
  }
}
