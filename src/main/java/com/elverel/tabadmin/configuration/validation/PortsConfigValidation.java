package com.elverel.tabadmin.configuration.validation;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.Map;
import java.util.TreeMap;

/**
 * Checks that the port settings of a configuration hold integers. A port setting is one whose key
 * ends in the segment "port", such as "pgsql.port" or "worker0.gateway.port".
 */
public final class PortsConfigValidation {

    private PortsConfigValidation() {
    }

    /**
     * Finds the port settings whose value is not an integer.
     *
     * @param settings the configuration to check
     * @return the offending keys mapped to their values, sorted by key; empty when every port is an integer
     */
    public static Map<String, Object> validatePortFormat(IConfigurationSettings settings) {
        // A TreeMap makes the report come out sorted by key.
        Map<String, Object> violations = new TreeMap<>();
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // The key must be "port" or end in ".port". The dot keeps keys like "transport" out.
            // Null values are skipped, not reported.
            if (value == null || !(key.equals("port") || key.endsWith(".port"))) {
                continue;
            }
            // Boxed types that always fit an int pass as they are. Any other value passes only if
            // its trimmed text parses as an int: " 8080 " or 8080L pass, while "80.5" and
            // "99999999999" are reported.
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                continue;
            }
            try {
                Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                violations.put(key, value);
            }
        }
        return violations;
    }
}
