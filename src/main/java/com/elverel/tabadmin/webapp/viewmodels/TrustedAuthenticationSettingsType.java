package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.List;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Jackson writes and reads the "_type" property with the value "trustedAuthenticationSettingsType"
 * to pick this subclass of ConfigurationEntityDataType. The name must stay in step with that
 * property.
 */
@XmlType ( name = "trustedAuthenticationSettingsType" )
@JsonTypeName(value = "trustedAuthenticationSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include= JsonTypeInfo.As.PROPERTY)
public class TrustedAuthenticationSettingsType extends ConfigurationEntityDataType {

    /**
     * Gets the value of the trustedHosts property.
     *
     * @return
     *     possible object is
     *     {@link List}
     *
     */
    @XmlElement(name = "trustedHosts")
    public List<String> getTrustedHosts() {
        // Returns the stored list itself, or null if it was never set.
        return m_trustedHosts;
    }

    /**
     * Sets the value of the trustedHosts property.
     *
     * @param trustedHosts
     *     allowed object is
     *     {@link List}
     *
     */
    public void setTrustedHosts(List<String> trustedHosts) {
        m_trustedHosts = trustedHosts;
    }

    /** Returns the tokenLength value.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @XmlAttribute
    @XmlSchemaType(name = "unsignedShort")
    @Min(9)
    @Max(256)
    public Integer getTokenLength() {
        return m_tokenLength;
    }

    /** Sets the value of the tokenLength property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public TrustedAuthenticationSettingsType setTokenLength(Integer value) {
        m_tokenLength = value;
        return this;
    }

    /** Returns the logLevel value.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @XmlAttribute
    public String getLogLevel() {
        return m_logLevel;
    }

    /** Sets the value of the logLevel property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public TrustedAuthenticationSettingsType setLogLevel(String value) {
        m_logLevel = value;
        return this;
    }

    /** Returns the timeoutInSeconds value.
     *
     * @return
     *     possible object is
     *     {@link Long }
     *
     */
    @XmlAttribute
    public Long getTimeoutInSeconds() {
        return m_timeoutInSeconds;
    }

    /** Sets the value of the timeoutInSeconds property.
     *
     * @param value
     *     allowed object is
     *     {@link Long }
     *
     */
    public TrustedAuthenticationSettingsType setTimeoutInSeconds(Long value) {
        m_timeoutInSeconds = value;
        return this;
    }

    /** Returns the tryCount value.
     *
     * @return
     *     possible object is
     *     {@link Integer }
     *
     */
    @XmlAttribute
    public Integer getTryCount() {
        return m_tryCount;
    }

    /** Sets the value of the tryCount property.
     *
     * @param value
     *     allowed object is
     *     {@link Integer }
     *
     */
    public TrustedAuthenticationSettingsType setTryCount(Integer value) {
        m_tryCount = value;
        return this;
    }

    /** Returns the use9DigitToken value.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    @XmlAttribute
    public Boolean getUse9DigitToken() {
        return m_use9DigitToken;
    }

    /** Sets the value of the use9DigitToken property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public TrustedAuthenticationSettingsType setUse9DigitToken(Boolean value) {
        m_use9DigitToken = value;
        return this;
    }

    /** Returns the useV2Tickets value.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    @XmlAttribute
    public Boolean getUse9V2Tickets() {
        // The property name comes from these accessor names, so it is exposed as "use9V2Tickets"
        // even though the field is m_useV2Tickets. Renaming the accessors changes the wire name.
        return m_useV2Tickets;
    }

    /** Sets the value of the useV2Tickets property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public TrustedAuthenticationSettingsType setUse9V2Tickets(Boolean value) {
        m_useV2Tickets = value;
        return this;
    }

    // Serializers build instances through this constructor, and every setting starts as null.
    public TrustedAuthenticationSettingsType(){
    }

    private List<String> m_trustedHosts;
    // The getter declares a valid range of 9 to 256, which is checked only where this object goes
    // through bean validation. A null value passes @Min and @Max.
    private Integer m_tokenLength;
    private String m_logLevel;
    private Long m_timeoutInSeconds;
    private Integer m_tryCount;
    // The Boolean wrappers let a setting be null, meaning not given, which is different from
    // false.
    private Boolean m_use9DigitToken;
    private Boolean m_useV2Tickets;
}
