/*
 * Copies a value into configuration settings only when it is non-null, so a null field leaves its
 * key unwritten. Overloads pick the matching typed put for Boolean, String, Long, Integer and List
 * values.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ServiceUtils {

    public static void setIfPresent(final IConfigurationSettings userSettings, final String key,
            final Boolean value) {
        if (value != null) {
            userSettings.putBoolean(key, value);
        }
    }

    public static void setIfPresent(final IConfigurationSettings userSettings, final String key,
            final String value) {
        if (value != null) {
            userSettings.putString(key, value);
        }
    }

    public static void setIfPresent(final IConfigurationSettings userSettings, final String key,
            final Long value) {
        if (value != null) {
            userSettings.putLong(key, value);
        }
    }

    public static void setIfPresent(final IConfigurationSettings userSettings, final String key,
            final Integer value) {
        if (value != null) {
            // Integer values are widened and stored with putLong, the same as Long values.
            userSettings.putLong(key, value);
        }
    }

    public static void setIfPresent(final IConfigurationSettings userSettings, final String key,
            final List<String> values) {
        if (values != null) {
            // Elements are joined with commas and no spaces, e.g. ["a", "b"] becomes "a,b". An
            // empty list stores an empty string.
            userSettings.putString(key, StringUtils.join(values, ','));
        }
    }
}
