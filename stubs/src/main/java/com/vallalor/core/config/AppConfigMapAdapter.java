// Stand-in for the vallalor core config library's AppConfigMapAdapter (not served by any registry).
package com.vallalor.core.config;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Properties;

/**
 * {@link IAppConfig} over a map of settings; entries with null values count as absent.
 */
public class AppConfigMapAdapter implements IAppConfig {
    private final Map<String, ?> m_settings;

    /**
     * @param settings the settings, read live
     */
    public AppConfigMapAdapter(Map<String, ?> settings) {
        m_settings = Preconditions.checkNotNull(settings, "settings");
    }

    @Override
    public String getString(String key) {
        Object value = m_settings.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public Properties getAllProperties() {
        Properties properties = new Properties();
        m_settings.forEach((k, v) -> {
            if (v != null) {
                properties.setProperty(k, v.toString());
            }
        });
        return properties;
    }
}
