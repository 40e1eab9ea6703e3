/*
 * Typed readers for per-service webapp settings. Each key is a format filled with the service base
 * name, and the value is read through the wrapped configuration.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.elverel.service.ServiceEnvironment;

public class WebappConfigurationSettings extends ForwardingConfigurationSettings
{
    /**
     * With base name "svc", these formats give keys such as "svc.debug.enable" and
     * "svc.urlprefix".
     */
    private static final String DEBUG_ENABLED_KEY_FORMAT = "%s.debug.enable";
    private static final String JDBC_CONNECTIONS_KEY_FORMAT = "%s.jdbc.wg.connections";
    private static final String JDBC_IDLE_CONNECTIONS_KEY_FORMAT = "%s.jdbc.wg.idle_connections";
    private static final String NATIVE_API_LOG_LEVEL_KEY_FORMAT = "%s.native_api.log.level";
    private static final String NEW_RELIC_ENABLED_KEY_FORMAT = "%s.newrelic_enabled";
    private static final String PURGE_DIRECTORIES_KEY_FORMAT = "%s.purge_directories.directories";
    private static final String URL_PREFIX_KEY_FORMAT = "%s.urlprefix";

    private final String m_serviceBaseName;

    public WebappConfigurationSettings(ServiceEnvironment serviceEnvironment, IConfigurationSettings appConfig)
    {
        // Takes the base name from the service environment.
        this(serviceEnvironment.getBaseName(), appConfig);
    }

    public WebappConfigurationSettings(String serviceBaseName, IConfigurationSettings appConfig)
    {
        super(appConfig);

        // Checked here because String.format would otherwise turn a null name into keys beginning
        // with "null.".
        Preconditions.checkNotNull(serviceBaseName, "serviceBaseName must not be null");
        m_serviceBaseName = serviceBaseName;
    }

    public Boolean getDebugEnabled()
    {
        return getBoolean(String.format(DEBUG_ENABLED_KEY_FORMAT, m_serviceBaseName));
    }

    public Long getJdbcConnections()
    {
        // Returns null when the key is not set so that the caller can decide
        // whether to proceed without this value or not.
        final String key = String.format(JDBC_CONNECTIONS_KEY_FORMAT, m_serviceBaseName);
        return containsKey(key) ? getLong(key) : null;
    }

    public Long getJdbcIdleConnections()
    {
        // Returns null when the key is not set so that the caller can decide
        // whether to proceed without this value or not.
        final String key = String.format(JDBC_IDLE_CONNECTIONS_KEY_FORMAT, m_serviceBaseName);
        return containsKey(key) ? getLong(key) : null;
    }

    public String getNativeApiLogLevel()
    {
        return getString(String.format(NATIVE_API_LOG_LEVEL_KEY_FORMAT, m_serviceBaseName));
    }

    public boolean isNewRelicEnabled()
    {
        return getBoolean(
            String.format(NEW_RELIC_ENABLED_KEY_FORMAT, m_serviceBaseName)
        );
    }

    public String getUrlPrefix()
    {
        return getString(String.format(URL_PREFIX_KEY_FORMAT, m_serviceBaseName));
    }

    public String getPurgeDirectories()
    {
        // Returns the raw string; any splitting into directories is left to the caller.
        return getString(String.format(PURGE_DIRECTORIES_KEY_FORMAT, m_serviceBaseName));
    }
}
