/*
 * Holds the licensing details of one product key as a JAXB-mapped bean, with each annotated getter
 * written as an XML attribute of productKeyInfoType. Each setter stores its argument and returns
 * this, so a caller can build an instance in one chained expression, and each getter hands back
 * the stored value unchanged. Counts and most flags use wrapper types, so an unset one reads as
 * null, while the updatable and active flags are primitives that start as false. The hyphen-free
 * serial is not stored but computed from the stored serial on every call.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "productKeyInfoType")
public class ProductKeyInfoType
{
    /**
     * Kept exactly as given, hyphens included; getSerialWithoutHypen derives the stripped form
     * from it.
     */
    private String m_serial;
    /**
     * These counts are wrappers, so null means the value was never set, which is distinct from a
     * count of zero.
     */
    private Long m_numCores;
    private Long m_numPrepCores;
    private Long m_interactorUserCount;
    private Long m_basicUserCount;
    private Long m_authorUserCount;
    private String m_maintenance;
    private String m_expiration;
    private Boolean m_valid;
    private Boolean m_guestAllowed;
    private Boolean m_flowsEnabled;
    private Boolean m_itManagementBundleEnabled;
    private Boolean m_identityBasedActivationEnabled;
    private Boolean m_backgrounderNodeRoleEnabled;
    private Boolean m_filestoreNodeRoleEnabled;
    /**
     * Primitive, so false until set. setIsUpdatable takes a Boolean and unboxes it on assignment,
     * so passing null throws NullPointerException.
     */
    private boolean m_isUpdatable;
    private boolean m_isActive;
    private String m_startDate;

    @XmlAttribute
    public String getSerial()
    {
        return m_serial;
    }

    /**
     * Setters neither validate nor copy their argument: the reference is stored as passed and this
     * is returned for chaining.
     */
    public ProductKeyInfoType setSerial(String value)
    {
        m_serial = value;
        return this;
    }

    @XmlAttribute
    public Long getNumCores()
    {
        return m_numCores;
    }

    public ProductKeyInfoType setNumCores(Long value)
    {
        m_numCores = value;
        return this;
    }

    @XmlAttribute
    public Long getNumPrepCores()
    {
        return m_numPrepCores;
    }

    public ProductKeyInfoType setNumPrepCores(Long value)
    {
        m_numPrepCores = value;
        return this;
    }

    @XmlAttribute
    public Long getInteractorUserCount()
    {
        return m_interactorUserCount;
    }

    public ProductKeyInfoType setInteractorUserCount(Long value)
    {
        m_interactorUserCount = value;
        return this;
    }

    @XmlAttribute
    public Long getBasicUserCount()
    {
        return m_basicUserCount;
    }

    public ProductKeyInfoType setBasicUserCount(Long value)
    {
        m_basicUserCount = value;
        return this;
    }

    @XmlAttribute
    public Long getAuthorUserCount()
    {
        return m_authorUserCount;
    }

    public ProductKeyInfoType setAuthorUserCount(Long value)
    {
        m_authorUserCount = value;
        return this;
    }

    @XmlAttribute
    public String getMaintenance()
    {
        return m_maintenance;
    }

    public ProductKeyInfoType setMaintenance(String value)
    {
        m_maintenance = value;
        return this;
    }

    @XmlAttribute
    public String getExpiration()
    {
        return m_expiration;
    }

    public ProductKeyInfoType setExpiration(String value)
    {
        m_expiration = value;
        return this;
    }

    /**
     * Returns the wrapper, so a caller using it directly in a condition must rule out null first
     * or unboxing will throw.
     */
    @XmlAttribute
    public Boolean isValid()
    {
        return m_valid;
    }

    public ProductKeyInfoType setValid(Boolean value)
    {
        m_valid = value;
        return this;
    }

    @XmlAttribute
    public Boolean isGuestAllowed()
    {
        return m_guestAllowed;
    }

    public ProductKeyInfoType setGuestAllowed(Boolean value)
    {
        m_guestAllowed = value;
        return this;
    }

    @XmlAttribute
    public Boolean getFlowsEnabled()
    {
        return m_flowsEnabled;
    }

    public ProductKeyInfoType setFlowsEnabled(Boolean value)
    {
        m_flowsEnabled = value;
        return this;
    }

    @XmlAttribute
    public Boolean getITManagementBundleEnabled()
    {
        return m_itManagementBundleEnabled;
    }

    public ProductKeyInfoType setITManagementBundleEnabled(Boolean value)
    {
        m_itManagementBundleEnabled = value;
        return this;
    }

    @XmlAttribute
    public Boolean getBackgrounderNodeRoleEnabled()
    {
        return m_backgrounderNodeRoleEnabled;
    }

    public ProductKeyInfoType setBackgrounderNodeRoleEnabled(Boolean value)
    {
        m_backgrounderNodeRoleEnabled = value;
        return this;
    }

    @XmlAttribute
    public Boolean getFilestoreNodeRoleEnabled()
    {
        return m_filestoreNodeRoleEnabled;
    }

    public ProductKeyInfoType setFilestoreNodeRoleEnabled(Boolean value)
    {
        m_filestoreNodeRoleEnabled = value;
        return this;
    }

    public ProductKeyInfoType setIdentityBasedActivationEnabled(Boolean value)
    {
        m_identityBasedActivationEnabled = value;
        return this;
    }
    public Boolean getIdentityBasedActivationEnabled()
    {
        return m_identityBasedActivationEnabled;
    }

    public ProductKeyInfoType setIsUpdatable(Boolean value)
    {
        m_isUpdatable = value;
        return this;
    }
    public boolean getIsUpdatable()
    {
        return m_isUpdatable;
    }

    /**
     * Unlike setIsUpdatable, this setter takes a primitive, so it cannot receive null.
     */
    public ProductKeyInfoType setIsActive(boolean value)
    {
        m_isActive = value;
        return this;
    }
    public boolean getIsActive()
    {
        return m_isActive;
    }

    public String getSerialWithoutHypen()
    {
        // Removes every hyphen, not just the first. For example, "AB12-CD34-EF56" becomes
        // "AB12CD34EF56". A null serial yields null instead of throwing.
        return m_serial == null ? null : m_serial.replace("-", "");
    }
    @XmlAttribute
    public String getStartDate()
    {
        return m_startDate;
    }

    public ProductKeyInfoType setStartDate(String value)
    {
        m_startDate = value;
        return this;
    }
};
