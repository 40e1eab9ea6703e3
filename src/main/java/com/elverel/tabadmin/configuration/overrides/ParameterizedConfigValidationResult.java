package com.elverel.tabadmin.configuration.overrides;

import com.elverel.tabadmin.configuration.validation.ConfigValidationResult;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The result of checking configuration overrides for ambiguity: per ambiguous key, the overrides
 * that would remove the ambiguity. Valid when no key is ambiguous.
 */
public class ParameterizedConfigValidationResult extends ConfigValidationResult {
    private final Map<String, List<String>> m_validationErrorDetails;

    /**
     * @param validationErrorDetails per ambiguous key, the overrides still needed
     */
    public ParameterizedConfigValidationResult(Map<String, List<String>> validationErrorDetails) {
        // An empty map is the only valid result. Any ambiguous key makes the whole result invalid.
        super(validationErrorDetails.isEmpty());
        // The copy keeps later changes to the caller's map out of this result. The returned map
        // cannot be modified, but the lists in it are shared, not copied.
        m_validationErrorDetails = ImmutableMap.copyOf(validationErrorDetails);
    }

    /**
     * @return per ambiguous key, the overrides still needed
     */
    public Map<String, List<String>> getValidationErrorDetails() {
        return m_validationErrorDetails;
    }
}
