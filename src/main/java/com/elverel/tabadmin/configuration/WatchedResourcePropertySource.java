/*
 * Works like the watched property source it extends, but it builds its crypto provider from the
 * service environment and not from the loaded properties.
 */
package com.elverel.tabadmin.configuration;

import com.google.common.base.Throwables;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;

import java.io.IOException;

import org.springframework.core.io.Resource;

public class WatchedResourcePropertySource extends SimpleWatchedResourcePropertySource
{
    private final ServiceEnvironment m_serviceEnvironment;

    public WatchedResourcePropertySource(
        final ServiceEnvironment serviceEnvironment, final Resource resource) throws Exception
    {
        // The one-argument super constructor leaves noCrypto false, so values always go through
        // the provider built below.
        super(resource);
        m_serviceEnvironment = serviceEnvironment;
    }

    @Override
    protected IConfigurationCryptoProvider getCryptoProvider()
    {
        try
        {
            // Called again after each reload, but the result depends only on the service
            // environment and not on the reloaded file.
            return CryptoProviderFactory.constructConfigurationCryptoProviderFromTabServiceEnvironment(
                TabServiceEnvironment.newEnvironment(m_serviceEnvironment)
            );
        }
        catch (IOException ioe)
        {
            Throwables.throwIfUnchecked(ioe);
            throw new RuntimeException(ioe);
        }
    }
}
