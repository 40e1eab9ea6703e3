/*
 * Wraps a loaded resource as a Spring property source that keeps its backing map current when the
 * resource file changes. Values are decrypted on each read through a crypto provider, and that
 * provider is rebuilt after every update so that crypto settings carried in the properties take
 * effect. When the resource is a file path, a watcher calls onPropertiesUpdate. That call merges
 * the new entries into the map under a lock and passes a decrypted copy to the one registered
 * listener. The constructor loads the resource first, then starts the watcher, and sets the
 * provider supplier last.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Throwables;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.vallalor.crypto.util.NoOpConfigurationCryptoProvider;
import com.elverel.tabadmin.agent.util.configuration.IPropertiesChangeListener;
import com.elverel.tabadmin.agent.util.configuration.PropertiesFileWatcher;
import com.elverel.tabadmin.util.MemoizingSupplier;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.PathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePropertySource;

public class SimpleWatchedResourcePropertySource extends ResourcePropertySource implements AutoCloseable, IPropertiesChangeListener
{
    private static Logger s_logger = LoggerFactory.getLogger(SimpleWatchedResourcePropertySource.class);

    /**
     * Replaced by resetCryptoProviderSupplier at construction and after every update; the provider
     * itself is built inside the supplier from the current map or as a no-op provider.
     */
    protected MemoizingSupplier<IConfigurationCryptoProvider> m_cryptoProviderSupplier;

    private Optional<PropertiesFileWatcher> m_propertiesFileWatcher = Optional.empty();
    /**
     * Holds at most one listener; a later addListener call replaces the earlier one.
     */
    private Optional<IPropertiesChangeListener> m_listener = Optional.empty();

    private final boolean m_noCrypto;

    public SimpleWatchedResourcePropertySource(final Resource resource) throws Exception
    {
        this(resource, false);
    }

    public SimpleWatchedResourcePropertySource(final Resource resource, final boolean noCrypto) throws Exception
    {
        // The superclass loads the resource into the source map that getProperty and
        // getCryptoProvider read.
        super(resource);
        m_noCrypto = noCrypto;
        createResourceWatcher(resource);
        resetCryptoProviderSupplier();
    }

    public void addListener(IPropertiesChangeListener listener)
    {
        m_listener = Optional.of(listener);
    }

    @Override
    public void onPropertiesUpdate(Properties properties)
    {
        // Updates the configuration datastructure
        synchronized (source)
        {
            // Entries are only added or overwritten, so a key missing from the update keeps its
            // previous value; keys are cast to String.
            for (Map.Entry<Object, Object> entry : properties.entrySet())
            {
                source.put((String) entry.getKey(), entry.getValue());
            }
        }

        // Reset after the map is written so that the next provider is built from the updated
        // values.
        resetCryptoProviderSupplier();

        final Properties decryptedProperties = new Properties();
        // The listener receives decrypted values, while source keeps the raw ones, which
        // getProperty decrypts on every read.
        properties.forEach((k, v) -> decryptedProperties.put(k, m_cryptoProviderSupplier.get().decryptValueIfNecessary(k.toString(), v)));

        // Notify the listener
        m_listener.ifPresent(listener -> {
            try
            {
                listener.onPropertiesUpdate(decryptedProperties);
            }
            catch (Exception exc)
            {
                // Listener failures are logged and not rethrown, so the watcher that called this
                // method is not affected.
                s_logger.error("Exception raised by property listener.", exc);
            }
        });
    }

    @Override
    public void close()
    {
        // Only a source built from a PathResource owns a watcher; for other sources this does
        // nothing.
        m_propertiesFileWatcher.ifPresent(value -> value.close());
    }

    @Override
    public Object getProperty(String name)
    {
        synchronized (source)
        {
            // Uses the same lock as onPropertiesUpdate, so a read never sees an update that is
            // only half applied.
            return m_cryptoProviderSupplier.get().decryptValueIfNecessary(name, source.get(name));
        }
    }

    protected IConfigurationCryptoProvider getCryptoProvider()
    {
        try
        {
            // Builds the provider from the current source map, so it reflects the last merged
            // update.
            IConfigurationCryptoProvider cryptoProvider =
                CryptoProviderFactory.constructConfigurationCryptoProviderFromConfigMap(source);

            s_logger.debug("Crypto Provider instance of {}", cryptoProvider.getClass());

            return cryptoProvider;
        }
        catch (IOException ioe)
        {
            Throwables.throwIfUnchecked(ioe);
            throw new RuntimeException(ioe);
        }
    }

    private void createResourceWatcher(Resource resource) throws Exception {
        // Create a file watcher only if it is a file resource
        if (resource instanceof PathResource)
        {
            m_propertiesFileWatcher = Optional.of(new PropertiesFileWatcher(resource, this));
            m_propertiesFileWatcher.get().init();
        }
    }

    private void resetCryptoProviderSupplier()
    {
        // With noCrypto set, the no-op provider is used and getCryptoProvider is never called.
        m_cryptoProviderSupplier = new MemoizingSupplier<>(() -> m_noCrypto ?
            new NoOpConfigurationCryptoProvider() : getCryptoProvider());
    }
}
