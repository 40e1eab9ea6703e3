/*
 * Three independent offline licensing flags stored inside ClusterProperties, each false until its
 * setter is called. ClusterPropertiesStore sets all three to false again when it builds the
 * default document.
 */
package com.elverel.tabadmin.cluster.properties;

public class OfflineLicensingProperties
{
    /**
     * Plain booleans, so a JSON document that omits a flag is read back as false.
     */
    private boolean m_trustedStorageInitialized = false;
    private boolean m_activationFileCreated = false;
    private boolean m_deactivationFileCreated = false;

    public boolean isTrustedStorageInitialized()
    {
        return m_trustedStorageInitialized;
    }

    public void setTrustedStorageInitialized( boolean initialized )
    {
        m_trustedStorageInitialized = initialized;
    }

    public boolean isActivationFileCreated()
    {
        return m_activationFileCreated;
    }

    public void setActivationFileCreated( boolean created )
    {
        m_activationFileCreated = created;
    }

    public boolean isDeactivationFileCreated()
    {
        return m_deactivationFileCreated;
    }

    public void setDeactivationFileCreated( boolean created )
    {
        m_deactivationFileCreated = created;
    }
}
