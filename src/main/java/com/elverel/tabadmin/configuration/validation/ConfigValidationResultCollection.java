package com.elverel.tabadmin.configuration.validation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * {@link ConfigValidationResult} that represents a collection of all
 * {@link ConfigValidationResult}s.
 */
public class ConfigValidationResultCollection extends ConfigValidationResult {
  /**
   * Holds at most one result per concrete result class.
   */
  private final Map<Class<? extends ConfigValidationResult>, ConfigValidationResult> m_results = new HashMap<>();

  public ConfigValidationResultCollection() {
    // The stored flag is never consulted, because isValid is overridden to compute validity from
    // the results.
    super(true);
  }

  /**
   * The validity of this collection is the logical AND of the
   * validity of all results in the collection.
   *
   * @return The logical AND of all values in the collection.
   */
  @Override
  public boolean isValid() {
    // An empty collection reduces to true, so no validators means valid.
    return m_results.values().stream()
            .map(ConfigValidationResult::isValid)
            .reduce(true, Boolean::logicalAnd);
  }

  /**
   * Adds a result to the current collection
   *
   * @param clazz The class (type) of {@link ConfigValidationResult}
   * @param result The configuration validation result to be added
   */
  public void addResult(Class<? extends ConfigValidationResult> clazz, ConfigValidationResult result) {
    // The cast throws ClassCastException when the result is not an instance of the given class.
    m_results.put(clazz, clazz.cast(result));
  }

  /**
   * @return Set of current Result Classes
   */
  public Set<Class<? extends ConfigValidationResult>> getResultTypeSet() {
    // This is a live view of the keys, so it reflects results added later.
    return m_results.keySet();
  }

  /**
   * Retrieve a result from the collection.
   *
   * @param clazz The type of {@link ConfigValidationResult} to retrieve.
   * @return The ConfigValidationResult, if present within the collection.
   *     Returns Optional<T> as the type may not be present
   */
  public <T extends ConfigValidationResult> Optional<T> getResult(Class<T> clazz) {
    // Absent types give Optional.empty, since casting null yields null.
    return Optional.ofNullable(clazz.cast(m_results.get(clazz)));
  }
}
