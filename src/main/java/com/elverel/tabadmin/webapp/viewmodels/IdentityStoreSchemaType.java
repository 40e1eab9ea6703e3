package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "identityStoreSchemaType")
@JsonTypeName("identityStoreSchemaType")
public class IdentityStoreSchemaType
{
    private String m_dnAttribute;
    private String m_guid;
    private String m_userBaseDn;
    private List<String> m_userClassNames;
    private String m_userBaseFilter;
    private String m_userUsername;
    private String m_userDisplayName;
    private String m_userEmail;
    private String m_userCertificate;
    private String m_userThumbnail;
    private String m_userJpegPhoto;
    private String m_memberOf;
    private String m_groupBaseDn;
    private List<String> m_groupClassNames;
    private String m_groupBaseFilter;
    private String m_groupName;
    private String m_groupEmail;
    private String m_groupDescription;
    private String m_member;
    private String m_memberURL;
    /**
     * These are stored as primitives but exposed as Boolean. An unset value reads back as false
     * and is serialised as false.
     */
    private boolean m_serverSideSorting;
    private boolean m_rangeRetrieval;

    public IdentityStoreSchemaType()
    {
    }

    /**
     * Gets the value of the distinguishedNameAttribute property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getDistinguishedNameAttribute()
    {
        return m_dnAttribute;
    }

    /**
     * Sets the value of the distinguishedNameAttribute property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setDistinguishedNameAttribute(String value)
    {
        this.m_dnAttribute = value;
        return this;
    }

    /**
     * Gets the value of the guid property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getGUID()
    {
        return m_guid;
    }

    /**
     * Sets the value of the guid property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setGUID(String value)
    {
        this.m_guid = value;
        return this;
    }

    /**
     * Gets the value of the userBaseDn property.
     *
     * @return possible object is {@link String }
     */
    public String getUserBaseDn()
    {
        return m_userBaseDn;
    }

    /**
     * Sets the value of the userBaseDn property.
     *
     * @param value allowed object is {@link String }
     */
    public void setUserBaseDn(String value)
    {
        this.m_userBaseDn = value;
    }

    /**
     * The list is stored by reference and is not created lazily. It returns null when unset,
     * unlike the gateway lists.
     */
    public List<String> getUserClassNames()
    {
        return m_userClassNames;
    }

    public void setUserClassNames(List<String> value)
    {
        this.m_userClassNames = value;
    }

    /**
     * Gets the value of the userBaseFilter property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getUserBaseFilter()
    {
        return m_userBaseFilter;
    }

    /**
     * Sets the value of the userBaseFilter property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserBaseFilter(String value)
    {
        this.m_userBaseFilter = value;
        return this;
    }

    /**
     * Gets the value of the userUsername property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getUserUsername()
    {
        return m_userUsername;
    }

    /**
     * Sets the value of the userUsername property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserUsername(String value)
    {
        this.m_userUsername = value;
        return this;
    }

    /**
     * Gets the value of the userDisplayName property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getUserDisplayName()
    {
        return m_userDisplayName;
    }

    /**
     * Sets the value of the userDisplayName property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserDisplayName(String value)
    {
        this.m_userDisplayName = value;
        return this;
    }

    /**
     * Gets the value of the userEmail property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getUserEmail()
    {
        return m_userEmail;
    }

    /**
     * Sets the value of the userEmail property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserEmail(String value)
    {
        this.m_userEmail = value;
        return this;
    }

    /**
     * Gets the value of the userCertificate property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getUserCertificate()
    {
        return m_userCertificate;
    }

    /**
     * Sets the value of the userCertificate property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserCertificate(String value)
    {
        this.m_userCertificate = value;
        return this;
    }

    /**
     * Gets the value of the userThumbnail property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getUserThumbnail()
    {
        return m_userThumbnail;
    }

    /**
     * Sets the value of the userThumbnail property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserThumbnail(String value)
    {
        this.m_userThumbnail = value;
        return this;
    }

    /**
     * Gets the value of the userJpegPhoto property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getUserJpegPhoto()
    {
        return m_userJpegPhoto;
    }

    /**
     * Sets the value of the userJpegPhoto property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setUserJpegPhoto(String value)
    {
        this.m_userJpegPhoto = value;
        return this;
    }

    /**
     * Gets the value of the memberOf property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getMemberOf()
    {
        return m_memberOf;
    }

    /**
     * Sets the value of the memberOf property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setMemberOf(String value)
    {
        this.m_memberOf = value;
        return this;
    }

    /**
     * Gets the value of the groupBaseDn property.
     *
     * @return possible object is {@link String }
     */
    public String getGroupBaseDn()
    {
        return m_groupBaseDn;
    }

    /**
     * Sets the value of the groupBaseDn property.
     *
     * @param value allowed object is {@link String }
     */
    public void setGroupBaseDn(String value)
    {
        this.m_groupBaseDn = value;
    }

    /**
     * Returns null when unset. Callers must check before iterating.
     */
    public List<String> getGroupClassNames()
    {
        return m_groupClassNames;
    }

    public void setGroupClassNames(List<String> value)
    {
        this.m_groupClassNames = value;
    }

    /**
     * Gets the value of the groupBaseFilter property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getGroupBaseFilter()
    {
        return m_groupBaseFilter;
    }

    /**
     * Sets the value of the groupBaseFilter property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setGroupBaseFilter(String value)
    {
        this.m_groupBaseFilter = value;
        return this;
    }

    /**
     * Gets the value of the groupName property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getGroupName()
    {
        return m_groupName;
    }

    /**
     * Sets the value of the groupName property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setGroupName(String value)
    {
        this.m_groupName = value;
        return this;
    }

    /**
     * Gets the value of the groupEmail property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getGroupEmail()
    {
        return m_groupEmail;
    }

    /**
     * Sets the value of the groupEmail property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setGroupEmail(String value)
    {
        this.m_groupEmail = value;
        return this;
    }

    /**
     * Gets the value of the groupDescription property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    public String getGroupDescription()
    {
        return m_groupDescription;
    }

    /**
     * Sets the value of the groupDescription property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setGroupDescription(String value)
    {
        this.m_groupDescription = value;
        return this;
    }

    /**
     * Gets the value of the member property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getMember()
    {
        return m_member;
    }

    /**
     * Sets the value of the member property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setMember(String value)
    {
        this.m_member = value;
        return this;
    }

    /**
     * Gets the value of the memberURL property.
     *
     * @return possible object is {@link String }
     */
    @XmlAttribute
    @NotNull
    public String getMemberURL()
    {
        return m_memberURL;
    }

    /**
     * Sets the value of the memberURL property.
     *
     * @param value allowed object is {@link String }
     */
    public IdentityStoreSchemaType setMemberURL(String value)
    {
        this.m_memberURL = value;
        return this;
    }

    /**
     * Gets the value of the serverSideSorting property.
     *
     * @return possible object is {@link Boolean }
     */
    @XmlAttribute
    public Boolean getServerSideSorting()
    {
        return m_serverSideSorting;
    }

    /**
     * Sets the value of the serverSideSorting property.
     *
     * @param value allowed object is {@link Boolean }
     */
    public IdentityStoreSchemaType setServerSideSorting(Boolean value)
    {
        this.m_serverSideSorting = Boolean.TRUE.equals(value);
        return this;
    }

    /**
     * Gets the value of the rangeRetrieval property.
     *
     * @return possible object is {@link Boolean }
     */
    @XmlAttribute
    public Boolean getRangeRetrieval()
    {
        return m_rangeRetrieval;
    }

    /**
     * Sets the value of the rangeRetrieval property.
     *
     * @param value allowed object is {@link Boolean }
     */
    public IdentityStoreSchemaType setRangeRetrieval(Boolean value)
    {
        this.m_rangeRetrieval = Boolean.TRUE.equals(value);
        return this;
    }
}
