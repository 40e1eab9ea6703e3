/*
 * Serves typed configuration lookups in one of two modes. In the first, every read calls the
 * generated-configuration reader with the version returned by the supplier at that moment. In the
 * second, every read uses a settings object fixed at construction. Each typed getter turns any
 * exception into null. getAllProperties and getMatchingKeys swallow failures and return whatever
 * they collected. getProperty dispatches on the requested class to those getters and wraps the
 * result in an Optional. The list accessors are unsupported, and the map accessor parses the full
 * property set.
 */
package com.elverel.tabadmin.webapp.config;

import com.vallalor.core.config.IAppConfig;
import com.vallalor.core.config.PropertyExtractor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Concrete implementation of IAppConfig which reads configuration settings using either a pre-supplied
 * IConfigurationSettings object or the generated configuration of the supplied configuration version. Each call to
 * {@link AppFacade#getConfigForSpecifiedVersion} reads the generated configuration again unless settings were supplied
 * to the constructor.
 */
public class AppFacade implements IAppConfig {
    private final Supplier<String> m_versionFunctor;
    private final IGeneratedConfigurationReader m_generatedConfigurationReader;
    private final IConfigurationSettings m_configurationSettings;

    @Autowired
    public AppFacade(ConfigurationVersionHelper configVersionHelper, IGeneratedConfigurationReader generatedConfigurationReader) {
        // The lambda defers the local host version lookup to each read, so a version change is
        // picked up without rebuilding this object.
        this(() -> configVersionHelper.getConfigurationVersionIdentifierOnLocalHost(), generatedConfigurationReader);
    }

    /**
     * Leaving the settings null selects the read-on-every-call path in
     * getConfigForSpecifiedVersion.
     */
    public AppFacade(Supplier<String> versionFunctor, IGeneratedConfigurationReader generatedConfigurationReader) {
        m_versionFunctor = versionFunctor;
        m_generatedConfigurationReader = generatedConfigurationReader;
        m_configurationSettings = null;
    }

    /**
     * With the reader and supplier null, only the given settings are ever consulted.
     */
    public AppFacade(IConfigurationSettings configSettings) {
        m_versionFunctor = null;
        m_generatedConfigurationReader = null;
        m_configurationSettings = configSettings;
    }

    @Override
    public Properties getAllProperties() {
        Properties rval = new Properties();
        try {
            IConfigurationSettings settings = getConfigForSpecifiedVersion();

            // Entries are copied into a fresh Properties object. Any read failure leaves the
            // result empty rather than throwing.
            rval.putAll(settings);
        } catch (Exception e) {
            // do nothing
        }

        return rval;
    }

    @Override
    public Boolean getBool(String key) {
        try {
            return getConfigForSpecifiedVersion().getBoolean(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getString(String key) {
        try {
            return getConfigForSpecifiedVersion().getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Integer getInt(String key) {
        try {
            return getConfigForSpecifiedVersion().getInteger(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Long getLong(String key) {
        try {
            return getConfigForSpecifiedVersion().getLong(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Double getDouble(String key) {
        try {
            return getConfigForSpecifiedVersion().getDouble(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Float getFloat(String key) {
        try {
            // Derived from the double value, so a missing key stays null and the narrowing to
            // float can lose precision.
            Double value = getConfigForSpecifiedVersion().getDouble(key);

            return value != null ? value.floatValue() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private IConfigurationSettings getConfigForSpecifiedVersion() throws Exception {
      // There is no caching, so each getter call in reader mode triggers a full read of the
      // generated configuration.
      return (m_configurationSettings == null) ? m_generatedConfigurationReader.readGeneratedConfig(m_versionFunctor.get()) : m_configurationSettings;
    }

    public Set<String> getMatchingKeys(Predicate<String> pred) {
        Set<String> rval = new HashSet<String>();
        try {
            IConfigurationSettings settings = getConfigForSpecifiedVersion();
            // If reading or the predicate throws, the keys gathered so far are returned. The
            // result is a HashSet with no defined order.
            Iterator<String> it = settings.keySet().iterator();
            while (it.hasNext()) {
                String keyName = it.next();
                if (pred.test(keyName)) {
                    rval.add(keyName);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return rval;
    }

    @Override
    public <T> Optional<T> getProperty(String key, Class<T> type) {
        // Classes are compared by identity, so only these exact boxed types match. Primitive
        // classes such as int.class, and any other type, fall through to an empty Optional.
        if (type == String.class) {
            return Optional.ofNullable((T) getString(key));
        } else if (type == Boolean.class) {
            return Optional.ofNullable((T) getBool(key));
        } else if (type == Integer.class) {
            return Optional.ofNullable((T) getInt(key));
        } else if (type == Long.class) {
            return Optional.ofNullable((T) getLong(key));
        } else if (type == Float.class) {
            return Optional.ofNullable((T) getFloat(key));
        } else if (type == Double.class) {
            return Optional.ofNullable((T) getDouble(key));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public <T> T getRequiredProperty(String key, Class<T> type) {
        // A missing or unreadable value yields null here instead of an exception.
        return getProperty(key, type).orElse(null);
    }

    @Override
    public <T> List<T> getPropertyAsList(String key, Class<T> type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> List<T> getPropertyAsList(String key, Class<T> type, String separator) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T, U> Map<T, U> getPropertyAsMap(String key, Class<T> keyType, Class<U> valueType, String elementsSeparator, String keyValueSeparator) {
        // Re-reads and copies the whole configuration on each call before extracting the map.
        return PropertyExtractor.extractPropertyAsMap(getAllProperties(), key, keyType, valueType, elementsSeparator, keyValueSeparator);
    }
}
