package com.elverel.service;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * One instance of a service: its base name and instance number. Its name is written
 * "&lt;baseName&gt;_&lt;instanceId&gt;", e.g. "vizqlserver_1".
 */
public final class ServiceInstance
{
    private static final char SEPARATOR = '_';

    private final String m_baseName;
    private final int m_instanceId;

    /**
     * @param baseName the service's base name, e.g. "vizqlserver"
     * @param instanceId the instance number
     */
    public ServiceInstance(String baseName, int instanceId)
    {
        m_baseName = Preconditions.checkNotNull(baseName, "baseName cannot be null");
        // Also rejects a parsed "-1" suffix. That error comes straight from this check, not
        // wrapped by parseName.
        Preconditions.checkArgument(instanceId >= 0, "instanceId cannot be negative");
        m_instanceId = instanceId;
    }

    /**
     * @param instanceName an instance name such as "vizqlserver_1"
     * @return the instance it names
     * @throws IllegalArgumentException if the name has no "_&lt;number&gt;" suffix
     */
    public static ServiceInstance parseName(String instanceName)
    {
        Preconditions.checkNotNull(instanceName, "instanceName cannot be null");
        // Splits at the last underscore, so base names may hold underscores. "my_svc_2" gives base
        // "my_svc" and instance 2.
        int separator = instanceName.lastIndexOf(SEPARATOR);
        // Rejects names with no underscore and names with an empty base, such as "_1".
        Preconditions.checkArgument(separator > 0, "Not a service instance name: %s", instanceName);
        try {
            return new ServiceInstance(instanceName.substring(0, separator),
                                       Integer.parseInt(instanceName.substring(separator + 1)));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a service instance name: " + instanceName, e);
        }
    }

    /**
     * @return the service's base name
     */
    public String getBaseName()
    {
        return m_baseName;
    }

    /**
     * @return the instance number
     */
    public int getInstanceId()
    {
        return m_instanceId;
    }

    /**
     * @return the instance name, e.g. "vizqlserver_1"
     */
    public String getName()
    {
        return m_baseName + SEPARATOR + m_instanceId;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ServiceInstance)) {
            return false;
        }
        ServiceInstance other = (ServiceInstance) obj;
        return m_instanceId == other.m_instanceId && m_baseName.equals(other.m_baseName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_baseName, m_instanceId);
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
