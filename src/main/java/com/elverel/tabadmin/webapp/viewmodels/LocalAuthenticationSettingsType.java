package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "localAuthenticationSettingsType")
@JsonTypeName("localAuthenticationSettingsType")
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "_type", include = JsonTypeInfo.As.PROPERTY)
public class LocalAuthenticationSettingsType extends ConfigurationEntityDataType {
  /**
   * Every field is a boxed type so that null can mean "not supplied"; the Enabled flags and their
   * Value partners are independent, so a Value may be set while its flag is null or false.
   */
  private Boolean m_blacklistedPasswordsEnabled;
  private String m_blacklistedPasswordsFilepath;
  private Boolean m_maximumPasswordLengthEnabled;
  /**
   * Paired with m_maximumPasswordLengthEnabled; nothing here checks that it is at least
   * m_minimumPasswordLengthValue, or that either is positive.
   */
  private Integer m_maximumPasswordLengthValue;
  private Boolean m_minimumPasswordLengthEnabled;
  private Integer m_minimumPasswordLengthValue;
  private Boolean m_mustContainLettersEnabled;
  private Boolean m_mustContainNumbersEnabled;
  private Boolean m_mustContainSymbolsEnabled;
  private Boolean m_mustContainUppercaseEnabled;
  private Boolean m_passwordExpirationDaysEnabled;
  /**
   * Stored as a day count; nothing here checks that it is positive when expiration is enabled.
   */
  private Integer m_passwordExpirationDaysValue;
  /**
   * Unlike the other limits, this one has no matching Enabled flag, so its presence alone carries
   * the setting.
   */
  private Integer m_maxBackoffMinutesValue;
  private Boolean m_maxNumberOfAttemptsEnabled;
  /**
   * Paired with m_maxNumberOfAttemptsEnabled; zero or negative values are not rejected here.
   */
  private Integer m_maxNumberOfAttemptsValue;

  /**
   * Set to true to check passwords agains a black list of common passwords.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getBlacklistedPasswordsEnabled() {
    return m_blacklistedPasswordsEnabled;
  }

  /**
   * Sets the value of BlacklistedPasswordsEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setBlacklistedPasswordsEnabled(Boolean value) {
    // Each setter returns this so a whole policy can be built in one chained expression.
    m_blacklistedPasswordsEnabled = value;
    return this;
  }

  /**
   * The blacklist file name that is used if the blacklist feature is active
   *
   * @return possible object is
   *      {@link String }
   */
  @XmlAttribute
  public String getBlacklistedPasswordsFilepath() {
    return m_blacklistedPasswordsFilepath;
  }

  /**
   * Sets the value of BlacklistedPasswordsFilePath property
   *
   * @param value allowed object is
   *              {@link String }
   */
  public LocalAuthenticationSettingsType setBlacklistedPasswordsFilepath(String value) {
    m_blacklistedPasswordsFilepath = value;
    return this;
  }

  /**
   * Set to true to check passwords aren't longer than the value returned below.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMaximumPasswordLengthEnabled() {
    return m_maximumPasswordLengthEnabled;
  }

  /**
   * Sets the value of MaximumPasswordLengthEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMaximumPasswordLengthEnabled(Boolean value) {
    m_maximumPasswordLengthEnabled = value;
    return this;
  }

  /**
   * If MaximumPasswordLengthEnabled is true, then this sets the maximum allowable password length.
   *
   * @return possible object is
   *      {@link Integer }
   */
  @XmlAttribute
  public Integer getMaximumPasswordLengthValue() {
    return m_maximumPasswordLengthValue;
  }

  /**
   * Sets the value of MaximumPasswordLengthValue property
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public LocalAuthenticationSettingsType setMaximumPasswordLengthValue(Integer value) {
    m_maximumPasswordLengthValue = value;
    return this;
  }

  /**
   * Set to true to check passwords are at least the length of the value returned below.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMinimumPasswordLengthEnabled() {
    return m_minimumPasswordLengthEnabled;
  }

  /**
   * Sets the value of MinimumPasswordLengthEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMinimumPasswordLengthEnabled(Boolean value) {
    m_minimumPasswordLengthEnabled = value;
    return this;
  }

  /**
   * If MinimumPasswordLengthEnabled is true, then this sets the minimum allowable
   * password length.
   *
   * @return possible object is
   *      {@link Integer }
   */
  @XmlAttribute
  public Integer getMinimumPasswordLengthValue() {
    return m_minimumPasswordLengthValue;
  }

  /**
   * Sets the value of MinimumPasswordLengthValue property
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public LocalAuthenticationSettingsType setMinimumPasswordLengthValue(Integer value) {
    m_minimumPasswordLengthValue = value;
    return this;
  }

  /**
   * Set to true to require a minimum of one letter in  passwords.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMustContainLettersEnabled() {
    return m_mustContainLettersEnabled;
  }

  /**
   * Sets the value of MustContainLettersEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMustContainLettersEnabled(Boolean value) {
    m_mustContainLettersEnabled = value;
    return this;
  }

  /**
   * Set to true to require a minimum of one number in passwords.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMustContainNumbersEnabled() {
    return m_mustContainNumbersEnabled;
  }

  /**
   * Sets the value of MustContainNumbersEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMustContainNumbersEnabled(Boolean value) {
    m_mustContainNumbersEnabled = value;
    return this;
  }

  /**
   * Set to true to require a minimum of one symbol in passwords.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMustContainSymbolsEnabled() {
    return m_mustContainSymbolsEnabled;
  }

  /**
   * Sets the value of MustContainSymbolsEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMustContainSymbolsEnabled(Boolean value) {
    m_mustContainSymbolsEnabled = value;
    return this;
  }

  /**
   * Set to true to require a minimum of one uppercase letter in passwords.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMustContainUppercaseEnabled() {
    return m_mustContainUppercaseEnabled;
  }

  /**
   * Sets the value of MustContainUppercaseEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMustContainUppercaseEnabled(Boolean value) {
    m_mustContainUppercaseEnabled = value;
    return this;
  }

  /**
   * Set to true to enable password expiration.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getPasswordExpirationDaysEnabled() {
    return m_passwordExpirationDaysEnabled;
  }

  /**
   * Sets the value of PasswordExpirationDaysEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setPasswordExpirationDaysEnabled(Boolean value) {
    m_passwordExpirationDaysEnabled = value;
    return this;
  }

  /**
   * If PasswordExpirationDaysEnabled is true, this sets the days for passwords to expire.
   *
   * @return possible object is
   *      {@link Integer }
   */
  @XmlAttribute
  public Integer getPasswordExpirationDaysValue() {
    return m_passwordExpirationDaysValue;
  }

  /**
   * Sets the value of PasswordExpirationDaysValue property
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public LocalAuthenticationSettingsType setPasswordExpirationDaysValue(Integer value) {
    m_passwordExpirationDaysValue = value;
    return this;
  }

  /**
   * This sets the maximum number of minutes to wait after failed login attempts.
   *
   * @return possible object is
   *      {@link Integer }
   */
  @XmlAttribute
  public Integer getMaxBackoffMinutesValue() {
    return m_maxBackoffMinutesValue;
  }

  /**
   * Sets the value of MaxBackoffMinutesValue property
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public LocalAuthenticationSettingsType setMaxBackoffMinutesValue(Integer value) {
    m_maxBackoffMinutesValue = value;
    return this;
  }

  /**
   * Set to true to limit the number of failed login attempts, as set by
   * MaxNumberOfAttemptsValue.
   *
   * @return possible object is
   *      {@link Boolean }
   */
  @XmlAttribute
  public Boolean getMaxNumberOfAttemptsEnabled() {
    return m_maxNumberOfAttemptsEnabled;
  }

  /**
   * Sets the value of MaxNumberOfAttemptsEnabled property
   *
   * @param value allowed object is
   *              {@link Boolean }
   */
  public LocalAuthenticationSettingsType setMaxNumberOfAttemptsEnabled(Boolean value) {
    m_maxNumberOfAttemptsEnabled = value;
    return this;
  }

  /**
   * Maximum number of attempts allowed before a user is locked out.
   *
   * @return possible object is
   *      {@link Integer }
   */
  @XmlAttribute
  public Integer getMaxNumberOfAttemptsValue() {
    return m_maxNumberOfAttemptsValue;
  }

  /**
   * Sets the value of MaxNumberOfAttemptsValue property
   *
   * @param value allowed object is
   *              {@link Integer }
   */
  public LocalAuthenticationSettingsType setMaxNumberOfAttemptsValue(Integer value) {
    m_maxNumberOfAttemptsValue = value;
    return this;
  }
}
