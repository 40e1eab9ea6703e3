package com.elverel.tabadmin.configuration.overrides;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.elverel.tabadmin.configuration.validation.IConfigurationValidator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Validates parameterized config overrides.
 *
 */
public final class ParameterizedConfigValidator implements IConfigurationValidator {

  private static Logger s_logger = LoggerFactory.getLogger(ParameterizedConfigValidator.class);

  /**
   * Validates the config overrides found in the given YAML file.
   * @param podSettingsFile the full path name to the YAML file that contains the config overrides.
   * @throws RuntimeException if the file cannot be opened or parsed as a map.
   */
  public static ParameterizedConfigValidationResult validateConfigOverrides(String podSettingsFile) {
    s_logger.info("Validating parameterized config overrides...");
    Map<String, Object> content = parseMap(podSettingsFile);
    ParameterizedConfigValidator parameterizedConfigValidator = new ParameterizedConfigValidator();
    return parameterizedConfigValidator.validate(content);
  }

  @Override
  public ParameterizedConfigValidationResult validate(Map<String, Object> configuration) {
    // group the raw (key:value) config overrides by their unparameterized key
    Preconditions.checkNotNull(configuration, "configuration is null");
    // Overrides that share an unparameterized key form one group; LinkedListMultimap keeps the
    // file's insertion order within each group, and the initial capacity is sized to the number of
    // raw entries.
    ListMultimap<String, Map.Entry<String, Object>> groupedConfigOverrides = LinkedListMultimap.create(configuration.size());
    for (Map.Entry<String, Object> configEntry : configuration.entrySet()) {
      String unparameterizedKey = ParameterizedConfigEntry.getUnparameterizedKey(configEntry.getKey());
      groupedConfigOverrides.put(unparameterizedKey, configEntry);
    }

    // for each set of config overrides in this grouping, check for ambiguity and compile an error report if necessary
    Map<String, List<String>> validationErrorDetails = new HashMap<>();
    // Each group is checked on its own, so one ambiguous key never hides errors for the others; a
    // key appears in the error map only when its group is ambiguous.
    groupedConfigOverrides.asMap().forEach((key, configEntries) -> {
      ParameterizedConfigEntry pce = ParameterizedConfigEntry.parse(configEntries);
      ParameterizedConfigEntry.AmbiguityCheckResult ambiguityCheckResult = pce.runAmbiguityCheck();
      if (ambiguityCheckResult.isAmbiguous()) {
        // Each listed entry is an override that would remove the ambiguity, rendered with its
        // toString so it can be logged and reported as text.
        List<String> additionalRequiredAsStrings = ambiguityCheckResult.getDisambiguatingEntries()
                .stream()
                .map(ConfigOverrideParameterCollection::toString)
                .collect(Collectors.toList());
        s_logger.info(String.format("Found ambiguous config overrides for key '%s'. Please add these additional " +
                "overrides to fix it:\n%s", key, String.join("\n", additionalRequiredAsStrings)));
        validationErrorDetails.put(key, additionalRequiredAsStrings);
      }
    });

    // An empty error map is passed when no group is ambiguous, including when the configuration
    // itself is empty.
    return new ParameterizedConfigValidationResult(validationErrorDetails);
  }

  /**
   * Only a top-level YAML mapping is accepted; an empty file loads as null and a list or scalar is
   * not a Map, so both are rejected.
   */
  private static Map<String, Object> parseMap(String file) {
    try (InputStream in = new FileInputStream(file) ) {
      Yaml yaml = new Yaml();
      Object parsedObject = yaml.load(in);
      if (parsedObject != null && parsedObject instanceof Map) {
        // The cast is unchecked: keys are assumed to be strings, but non-string YAML keys would
        // only fail later, when a key is read.
        return (Map<String, Object>) parsedObject;
      } else {
        throw new RuntimeException("Cannot parse a map from file: " + file);
      }
    } catch (IOException e) {
      // Open and parse failures are rethrown unchecked with the file name, so callers never handle
      // IOException themselves.
      throw new RuntimeException("Error while opening file: " + file, e);
    } catch (YAMLException e) {
      throw new RuntimeException("Error while parsing yaml from file: " + file, e);
    }
  }
}
