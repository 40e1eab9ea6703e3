/*
 * Base type for validation results, carrying a validity flag set at construction.
 */
package com.elverel.tabadmin.configuration.validation;

public abstract class ConfigValidationResult {
  private final boolean m_valid;

  public ConfigValidationResult(final boolean valid) {
    m_valid = valid;
  }
  
  public boolean isValid() {
    return m_valid;
  }
}
