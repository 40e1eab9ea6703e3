/*
 * Describes a custom certificate for display: issuer and subject names, SHA-1 and SHA-256
 * fingerprints as strings, and a validity window, all written as attributes. Setters return this
 * so calls can be chained.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "customCertificateInfoType")
public class CustomCertificateInfoType
{
    private String m_issuerName;
    private String m_subjectName;
    private String m_sha1Fingerprint;
    private String m_sha256Fingerprint;
    private Date m_validFrom;
    private Date m_validUntil;

    @XmlAttribute
    public String getIssuerName()
    {
        return m_issuerName;
    }

    public CustomCertificateInfoType setIssuerName(String issuerName)
    {
        m_issuerName = issuerName;
        return this;
    }

    @XmlAttribute
    public String getSubjectName()
    {
        return m_subjectName;
    }

    public CustomCertificateInfoType setSubjectName(String subjectName)
    {
        m_subjectName = subjectName;
        return this;
    }

    @XmlAttribute
    public String getSha1Fingerprint()
    {
        return m_sha1Fingerprint;
    }

    public CustomCertificateInfoType setSha1Fingerprint(String sha1Fingerprint)
    {
        m_sha1Fingerprint = sha1Fingerprint;
        return this;
    }

    @XmlAttribute
    public String getSha256Fingerprint()
    {
        return m_sha256Fingerprint;
    }

    public CustomCertificateInfoType setSha256Fingerprint(String sha256Fingerprint)
    {
        m_sha256Fingerprint = sha256Fingerprint;
        return this;
    }

    /**
     * Jackson writes this date as text in the order weekday name, month name, day, time, zone,
     * year, the same layout Date.toString uses. JAXB ignores this annotation and writes its own
     * date-time form in XML. No locale or zone is set here, so Jackson's configured defaults
     * decide the names and zone shown.
     */
    @XmlAttribute
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "EEE MMM dd HH:mm:ss z yyyy")
    public Date getValidFrom()
    {
        return m_validFrom;
    }

    public CustomCertificateInfoType setValidFrom(Date validFrom)
    {
        m_validFrom = validFrom;
        return this;
    }

    /**
     * Uses the same text format as the start date, so both ends of the validity window render
     * alike in JSON.
     */
    @XmlAttribute
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "EEE MMM dd HH:mm:ss z yyyy")
    public Date getValidUntil()
    {
        return m_validUntil;
    }

    public CustomCertificateInfoType setValidUntil(Date validUntil)
    {
        m_validUntil = validUntil;
        return this;
    }
}
