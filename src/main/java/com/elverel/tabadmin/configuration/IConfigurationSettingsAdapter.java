/*
 * Adapts an IConfigurationSettings delegate to the IConfiguration interface by forwarding reads:
 * property lookups go to the delegate's getString and key listing to its keySet. Change watching
 * is not supported, and both watch methods throw UnsupportedOperationException.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.agent.util.configuration.IPropertiesChangeListener;

import java.util.Set;

/**
 * Wrap a {@link com.elverel.tabadmin.configuration.IConfigurationSettings}
 * and turn it into a {@link com.elverel.tabadmin.agent.util.configuration.IConfiguration}.
 */
public class IConfigurationSettingsAdapter implements IConfiguration
{
    private final IConfigurationSettings m_delegate;

    public IConfigurationSettingsAdapter(IConfigurationSettings delegate)
    {
        // Rejecting null here lets every later call use the delegate without a check.
        m_delegate = Preconditions.checkNotNull(delegate, "delegate must not be null");
    }

    @Override
    public String getProperty(String key)
    {
        // The return value, including what a missing key yields, comes entirely from the
        // delegate's getString.
        return m_delegate.getString(key);
    }

    @Override
    public Set<String> keySet()
    {
        return m_delegate.keySet();
    }

    public void watchTheseProperties(Set<String> keysToWatch, IPropertiesChangeListener listener,
            String listeningComponentName)
    {
        throw new UnsupportedOperationException();
    }

    public void stopWatching(String listeningComponentName)
    {
        throw new UnsupportedOperationException();
    }
}
