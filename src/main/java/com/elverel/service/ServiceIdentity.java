package com.elverel.service;

import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.Objects;

/**
 * A service instance together with the version it runs. Written
 * "&lt;baseName&gt;_&lt;instanceId&gt;.&lt;version&gt;", e.g. "vizqlserver_1.20241.0.1", the form the
 * service directories are named in.
 */
public final class ServiceIdentity implements Comparable<ServiceIdentity>
{
    private static final char VERSION_SEPARATOR = '.';

    /**
     * Versions compare as strings, character by character, so "1.10" sorts before "1.9".
     */
    private static final Comparator<ServiceIdentity> s_order = Comparator
            .comparing(ServiceIdentity::getBaseName)
            .thenComparingInt(ServiceIdentity::getInstanceId)
            .thenComparing(ServiceIdentity::getVersion);

    private final ServiceInstance m_instance;
    private final String m_version;

    /**
     * @param instance the service instance
     * @param version the version it runs
     */
    public ServiceIdentity(ServiceInstance instance, String version)
    {
        // Both parts are required, and equals, hashCode and toString rely on them being non-null.
        m_instance = Preconditions.checkNotNull(instance, "instance cannot be null");
        m_version = Preconditions.checkNotNull(version, "version cannot be null");
    }

    /**
     * @param baseName the service's base name
     * @param version the version it runs
     * @param instanceId the instance number
     */
    public ServiceIdentity(String baseName, String version, int instanceId)
    {
        this(new ServiceInstance(baseName, instanceId), version);
    }

    /**
     * @param identity a service identity as {@link #toString()} writes it
     * @return the identity it names
     * @throws IllegalArgumentException if the text is not an identity
     */
    public static ServiceIdentity valueOf(String identity)
    {
        Preconditions.checkNotNull(identity, "identity cannot be null");
        // Splits at the first dot, so the instance name must hold no dot while the version may
        // hold many. "vizqlserver_1.20241.0.1" gives instance "vizqlserver_1" and version
        // "20241.0.1".
        int separator = identity.indexOf(VERSION_SEPARATOR);
        // Rejects text with no dot and text that starts with one. A bad instance part is then
        // rejected by parseName.
        Preconditions.checkArgument(separator > 0, "Not a service identity: %s", identity);
        return new ServiceIdentity(ServiceInstance.parseName(identity.substring(0, separator)),
                                   identity.substring(separator + 1));
    }

    /**
     * @return the service instance
     */
    public ServiceInstance getInstance()
    {
        return m_instance;
    }

    /**
     * @return the service's base name
     */
    public String getBaseName()
    {
        return m_instance.getBaseName();
    }

    /**
     * @return the instance number
     */
    public int getInstanceId()
    {
        return m_instance.getInstanceId();
    }

    /**
     * @return the instance name, e.g. "vizqlserver_1"
     */
    public String getInstanceName()
    {
        return m_instance.getName();
    }

    /**
     * @return the version the instance runs
     */
    public String getVersion()
    {
        return m_version;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ServiceIdentity)) {
            return false;
        }
        ServiceIdentity other = (ServiceIdentity) obj;
        // Compares the same fields the ordering uses, so compareTo returns 0 exactly when equals
        // is true.
        return m_instance.equals(other.m_instance) && m_version.equals(other.m_version);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_instance, m_version);
    }

    /** Orders by base name, then instance id, then version. */
    @Override
    public int compareTo(ServiceIdentity other)
    {
        return s_order.compare(this, other);
    }

    @Override
    public String toString()
    {
        // Written in the form valueOf reads back.
        return m_instance.getName() + VERSION_SEPARATOR + m_version;
    }
}
