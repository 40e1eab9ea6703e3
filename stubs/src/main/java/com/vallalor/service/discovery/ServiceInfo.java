// Stand-in for ServiceInfo of the service discovery library (com.vallalor.service.discovery).
package com.vallalor.service.discovery;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Names a service in service discovery; equal names are the same service.
 */
public final class ServiceInfo
{
    private final String m_name;

    /**
     * @param name the service's name, e.g. "vizportal"
     */
    public ServiceInfo(String name)
    {
        m_name = Preconditions.checkNotNull(name, "name is null");
    }

    /**
     * Returns the service's name.
     */
    public String getName()
    {
        return m_name;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ServiceInfo && m_name.equals(((ServiceInfo) other).m_name);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(m_name);
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
