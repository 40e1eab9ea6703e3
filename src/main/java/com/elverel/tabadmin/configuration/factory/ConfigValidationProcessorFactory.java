/*
 * Assembles a ConfigValidationProcessor whose validator list holds a ParameterizedConfigValidator
 * only when features.ParameterizedConfigOverrides is true. When the flag is false or unset (the
 * default is false), the processor gets an empty validator list.
 */
package com.elverel.tabadmin.configuration.factory;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.overrides.ParameterizedConfigValidator;
import com.elverel.tabadmin.configuration.validation.ConfigValidationProcessor;
import com.elverel.tabadmin.configuration.validation.IConfigurationValidator;

import java.util.ArrayList;
import java.util.List;

public final class ConfigValidationProcessorFactory {
    public static ConfigValidationProcessor getConfigValidationProcessor(IConfiguration configuration) {
        List<IConfigurationValidator> configurationValidators = new ArrayList<>();

        if (configuration.getProperty("features.ParameterizedConfigOverrides",
                                      Boolean.class,
                                      false)) {
            configurationValidators.add(new ParameterizedConfigValidator());
        }
        return new ConfigValidationProcessor(configurationValidators);
    }
}
