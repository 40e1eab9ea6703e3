/*
 * Contract for validators that check a configuration map and return a result.
 */
package com.elverel.tabadmin.configuration.validation;

import java.util.Map;

public interface IConfigurationValidator {
  ConfigValidationResult validate(Map<String, Object> configuration);
}
