/*
 * Reports three offline licensing flags as XML attributes: trusted storage initialized, activation
 * file created and deactivation file created. Each getter replaces a null field with false and
 * stores it, so reads never return null.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "offlineLicensingPropertiesType")
public class OfflineLicensingPropertiesType {

    private Boolean m_trustedStorageInitialized;

    private Boolean m_activationFileCreated;

    private Boolean m_deactivationFileCreated;
    
    @XmlAttribute
    public Boolean isTrustedStorageInitialized() {
        if (m_trustedStorageInitialized == null) {
            m_trustedStorageInitialized = false;
        }
        return m_trustedStorageInitialized;
    }

    /**
     * Takes a boxed value, so null can be stored; the next read still reports false.
     */
    public void setTrustedStorageInitialized(Boolean isInitialized) {
        m_trustedStorageInitialized = isInitialized;
    }

    @XmlAttribute
    public Boolean isActivationFileCreated() {
        if (m_activationFileCreated == null) {
            m_activationFileCreated = false;
        }
        return m_activationFileCreated;
    }

    /**
     * Takes a primitive, so unlike trusted storage this flag can't be put back to null through its
     * setter.
     */
    public void setActivationFileCreated(boolean isCreated) {
        m_activationFileCreated = isCreated;
    }

    @XmlAttribute
    public Boolean isDeactivationFileCreated() {
        if (m_deactivationFileCreated == null) {
            m_deactivationFileCreated = false;
        }
 
        return m_deactivationFileCreated;
    }
    
    public void setDeactivationFileCreated(boolean isCreated) {
        m_deactivationFileCreated = isCreated;
    }
}
