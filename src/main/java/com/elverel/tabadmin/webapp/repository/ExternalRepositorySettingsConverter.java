package com.elverel.tabadmin.webapp.repository;

import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.ExternalRepositoryUser;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.repository.settings.IRepositorySettingsConverter;
import com.elverel.tabadmin.webapp.repository.settings.impl.BasicRepositorySettingsConverter;
import com.elverel.tabadmin.webapp.repository.settings.impl.RDSRepositorySettingsConverter;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Converts the user provided repository settings into config settings used by our
 * config model.
 */
@Component
public class ExternalRepositorySettingsConverter {
    private final IConfiguration m_configuration;
    private final Map<RepositoryFlavor, IRepositorySettingsConverter> m_settingConverters = new HashMap<>();

    /**
     * Converters are keyed by their own getFlavor(), so a converter added later for the same
     * flavor replaces the earlier one.
     */
    public ExternalRepositorySettingsConverter(IConfiguration configuration) {
        m_configuration = configuration;
        addConverter(new RDSRepositorySettingsConverter(configuration));
        addConverter(new BasicRepositorySettingsConverter(configuration, RepositoryFlavor.GCP));
        addConverter(new BasicRepositorySettingsConverter(configuration, RepositoryFlavor.GENERIC));
        addConverter(new BasicRepositorySettingsConverter(configuration, RepositoryFlavor.AZURE));
    }

    private void addConverter(IRepositorySettingsConverter converter) {
        m_settingConverters.put(converter.getFlavor(), converter);
    }

    public Map<String, Object> convertToConfigSettings(ExternalRepositorySettingsType repoSettings) {
        return getConverter(repoSettings).convertToConfigSettings(repoSettings);
    }

    /**
     * Convert the SSL settings provided by the user into config settings
     * @param repoSettings the user provided repository settings
     */
    public Map<String, Object> convertToSSLConfigSettings(ExternalRepositorySettingsType repoSettings) {
        return getConverter(repoSettings).convertSSLConfigSettings(repoSettings);
    }

    /**
     * Throw an exception if there are fatal errors with the settings provided by the user
     * @param repoSettings the user provided repository settings
     */
    public void validateSettings(ExternalRepositorySettingsType repoSettings) {
        getConverter(repoSettings).validateSettings(repoSettings);
    }

    /**
     * An unparseable flavor string and a parsed flavor with no converter both produce the same
     * BadParameterException, naming the field "flavor" and the value given.
     */
    IRepositorySettingsConverter getConverter(ExternalRepositorySettingsType repoSettings) {
        // Convert the given flavor string into a Flavor object
        RepositoryFlavor pgsqlFlavor = null;
        try {
            pgsqlFlavor = RepositoryFlavor.fromString(repoSettings.getFlavor());
        } catch (Exception e) {
            throw new BadParameterException("errors.validation.detail.value_invalid", new Object[]{"flavor", repoSettings.getFlavor()});
        }

        IRepositorySettingsConverter converter = m_settingConverters.get(pgsqlFlavor);
        if (converter == null) {
            throw new BadParameterException("errors.validation.detail.value_invalid", new Object[]{"flavor", repoSettings.getFlavor()});
        }

        return converter;
    }

    /**
     * Get cleared config settings for a reset to builtin repository action
     * @param includePasswords include repository user passwords in the reset
     * @return setting with repository passwords and external configuration cleared
     */
    public Map<String, Object> getResetToDefaultSettings(boolean includePasswords) {
        // The returned map holds null values to mark keys to clear, so callers must accept nulls,
        // as HashMap does.
        Map<String, Object> configSettings = new HashMap<>();
        configSettings.put("external.service.pgsql.enabled", false);
        configSettings.put("external.service.pgsql.flavor", null);

        // A standard user's keys are cleared only when its username is set in the current
        // configuration. Its password is cleared only when includePasswords is true as well.
        for (StandardRepositoryUser user : StandardRepositoryUser.values()) {
            // Only update if it is actually present
            if (m_configuration.getProperty(user.getUsernameKey()) != null) {
                configSettings.put(user.getUsernameKey(), null);
                if (includePasswords) {
                    configSettings.put(user.getPasswordKey(), null);
                }
            }
        }

        // Superuser isn't included in standard repository users
        configSettings.put(ExternalRepositoryUser.SUPERUSER.getUsernameKey(), null);
        // Superuser keys are always cleared, password included, whatever includePasswords says.
        configSettings.put(ExternalRepositoryUser.SUPERUSER.getPasswordKey(), null);

        // Host and port keys are cleared for the plain pgsql entry and for the numbered pgsql0 and
        // pgsql1 entries, along with all SSL settings.
        configSettings.put("pgsql.host", null);
        configSettings.put("pgsql.port", null);
        configSettings.put("pgsql0.host", null);
        configSettings.put("pgsql0.port", null);
        configSettings.put("pgsql1.host", null);
        configSettings.put("pgsql1.port", null);
        configSettings.put("pgsql.ssl.enabled", null);
        configSettings.put("pgsql.ssl.required", null);
        configSettings.put("pgsql.ssl.cert.bytes", null);
        configSettings.put("pgsql.ssl.sslmode", null);

        return configSettings;
    }
}
