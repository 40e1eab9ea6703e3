/*
 * Describes one user read from an external directory, exposed as XML attributes of type
 * externalUserType and named externalUserType for Jackson. Identity and contact fields are
 * strings, while the thumbnail and JPEG photo are raw byte arrays, which JAXB writes as base64
 * text. Each setter returns this for chaining.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "externalUserType")
@JsonTypeName("externalUserType")
public class ExternalUserType
{
    private String m_distinguishedName;
    /**
     * Kept as text exactly as supplied; no format is imposed on the identifier here.
     */
    private String m_guid;
    private String m_username;
    private String m_displayName;
    private String m_email;
    private String m_principalName;
    /**
     * Both image arrays are held by reference: the setters store the caller's array and the
     * getters hand back that same array, so edits on either side show through. Null means no
     * image.
     */
    private byte[] m_thumbnail;
    private byte[] m_jpegPhoto;

    public ExternalUserType()
    {
    }

    @XmlAttribute
    public String getDistinguishedName()
    {
        return m_distinguishedName;
    }

    public ExternalUserType setDistinguishedName(String value)
    {
        m_distinguishedName = value;
        return this;
    }

    @XmlAttribute
    public String getGUID()
    {
        return m_guid;
    }

    public ExternalUserType setGUID(String value)
    {
        m_guid = value;
        return this;
    }

    @XmlAttribute
    public String getUsername()
    {
        return m_username;
    }

    public ExternalUserType setUsername(String value)
    {
        m_username = value;
        return this;
    }

    @XmlAttribute
    public String getDisplayName()
    {
        return m_displayName;
    }

    public ExternalUserType setDisplayName(String value)
    {
        m_displayName = value;
        return this;
    }

    @XmlAttribute
    public String getEmail()
    {
        return m_email;
    }

    public ExternalUserType setEmail(String value)
    {
        m_email = value;
        return this;
    }

    @XmlAttribute
    public String getPrincipalName()
    {
        return m_principalName;
    }

    public ExternalUserType setPrincipalName(String value)
    {
        m_principalName = value;
        return this;
    }

    @XmlAttribute
    public byte[] getThumbnail()
    {
        return m_thumbnail;
    }

    public ExternalUserType setThumbnail(byte[] value)
    {
        m_thumbnail = value;
        return this;
    }

    @XmlAttribute
    public byte[] getJpegPhoto()
    {
        return m_jpegPhoto;
    }

    public ExternalUserType setJpegPhoto(byte[] value)
    {
        m_jpegPhoto = value;
        return this;
    }
}
