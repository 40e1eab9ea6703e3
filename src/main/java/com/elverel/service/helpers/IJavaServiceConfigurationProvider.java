package com.elverel.service.helpers;

import java.util.List;

/**
 * Contributes JVM options to a Java service's launch configuration.
 */
public interface IJavaServiceConfigurationProvider {
    /**
     * @return the JVM options to add
     */
    List<String> getJvmOptions();
}
