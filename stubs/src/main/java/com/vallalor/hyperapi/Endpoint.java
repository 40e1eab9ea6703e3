// Stand-in for Endpoint of the data engine's API (com.vallalor.hyperapi).
package com.vallalor.hyperapi;

import com.google.common.base.Preconditions;

/**
 * Where a data engine listens, e.g. "tab.tcp://host:port", and the name of the client that
 * connects to it.
 */
public final class Endpoint
{
    private final String m_connectionDescriptor;
    private final String m_userAgent;

    /**
     * @param connectionDescriptor the engine's address
     * @param userAgent the connecting client's name
     */
    public Endpoint(String connectionDescriptor, String userAgent)
    {
        m_connectionDescriptor = Preconditions.checkNotNull(connectionDescriptor, "connectionDescriptor is null");
        m_userAgent = Preconditions.checkNotNull(userAgent, "userAgent is null");
    }

    @Override
    public String toString()
    {
        return m_connectionDescriptor + " (" + m_userAgent + ")";
    }
}
