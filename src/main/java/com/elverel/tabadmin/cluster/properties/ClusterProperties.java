/*
 * Mutable bean holding the cluster-wide state: initialization state, offline licensing flags,
 * operating system and a Postgres version string. ClusterPropertiesStore writes it to one
 * ZooKeeper node as JSON with Jackson and reads it back through the getter and setter pairs. Every
 * field starts as null and no setter validates its input.
 */
package com.elverel.tabadmin.cluster.properties;

import com.elverel.service.InitializationState;
import com.elverel.service.OperatingSystem;

public final class ClusterProperties
{
    private InitializationState m_initializationState;
    private OfflineLicensingProperties m_offlineLicensingProps;
    private OperatingSystem m_operatingSystem;
    /**
     * Kept as the raw string the caller supplied; nothing here parses it or compares versions.
     */
    private String m_postgresVersion;

    public OfflineLicensingProperties getOfflineLicensingProps()
    {
        return m_offlineLicensingProps;
    }

    public void setOfflineLicensingProps( OfflineLicensingProperties offlineProps )
    {
        m_offlineLicensingProps = offlineProps;
    }

    public InitializationState getInitializationState()
    {
        return m_initializationState;
    }

    public void setInitializationState( InitializationState initializationState )
    {
        m_initializationState = initializationState;
    }

    public void setOperatingSystem( OperatingSystem operatingSystem )
    {
        m_operatingSystem = operatingSystem;
    }

    public OperatingSystem getOperatingSystem()
    {
        return m_operatingSystem;
    }

    public void setPostgresVersion( String postgresVersionString )
    {
        m_postgresVersion = postgresVersionString;
    }

    public String getPostgresVersion()
    {
        return m_postgresVersion;
    }
}
