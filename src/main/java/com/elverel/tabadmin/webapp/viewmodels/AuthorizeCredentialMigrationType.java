/*
 * Carries both the request and the response of credential migration authorization in one flat set
 * of fields. Every field except the success flag is a nullable object type. The class-level
 * NON_NULL setting leaves unset fields out of the JSON, so each message body shows only the fields
 * that were filled in for it.
 */
package com.elverel.tabadmin.webapp.viewmodels;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * This view model represents the authorize credential migration REST POST request parameters.
 * This view model represents the authorize credential migration REST POST response.
 */
@XmlType(name = "authorizeCredentialMigrationRequestType")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthorizeCredentialMigrationType {
    private String m_sourceSiteUrlNamespace;
    private String m_destinationSiteUrlNamespace;
    private String m_destinationServerUrl;
    private String m_authorizedMigrationRunner;
    private String m_destinationPublicEncryptionKey;
    /**
     * Boxed Integer, so an absent value stays null and is left out of the JSON instead of being
     * sent as 0.
     */
    private Integer m_authorizationExpirationTimeInDays;
    /**
     * A primitive boolean cannot be null, so NON_NULL never removes it. It is always present in
     * the output, as false unless it was set.
     */
    private boolean m_authorizationSuccessful;
    private Integer m_errorCode;
    private String m_exception;
    private String m_friendlyErrorMessage;

    @XmlAttribute
    public String getSourceSiteUrlNamespace() {
        return m_sourceSiteUrlNamespace;
    }

    public void setSourceSiteUrlNamespace(String sourceSiteUrlNamespace) {
        m_sourceSiteUrlNamespace = sourceSiteUrlNamespace;
    }

    @XmlAttribute
    public String getDestinationSiteUrlNamespace() {
        return m_destinationSiteUrlNamespace;
    }

    public void setDestinationSiteUrlNamespace(String destinationSiteUrlNamespace) {
        m_destinationSiteUrlNamespace = destinationSiteUrlNamespace;
    }

    @XmlAttribute
    public String getDestinationServerUrl() {
        return m_destinationServerUrl;
    }

    public void setDestinationServerUrl(String destinationServerUrl) {
        m_destinationServerUrl = destinationServerUrl;
    }

    @XmlAttribute
    public String getAuthorizedMigrationRunner() {
        return m_authorizedMigrationRunner;
    }

    public void setAuthorizedMigrationRunner(String authorizedMigrationRunner) {
        m_authorizedMigrationRunner = authorizedMigrationRunner;
    }

    @XmlAttribute
    public String getDestinationPublicEncryptionKey() {
        return m_destinationPublicEncryptionKey;
    }

    public void setDestinationPublicEncryptionKey(String destinationPublicEncryptionKey) {
        m_destinationPublicEncryptionKey = destinationPublicEncryptionKey;
    }

    @XmlAttribute
    public Integer getAuthorizationExpirationTimeInDays() {
        return m_authorizationExpirationTimeInDays;
    }

    public void setAuthorizationExpirationTimeInDays(Integer authorizationExpirationTimeInDays) {
        m_authorizationExpirationTimeInDays = authorizationExpirationTimeInDays;
    }

    /**
     * Using the get prefix instead of is still gives the property name authorizationSuccessful.
     */
    @XmlAttribute
    public boolean getAuthorizationSuccessful() {
        return m_authorizationSuccessful;
    }

    public void setAuthorizationSuccessful(boolean authorizationSuccessful) {
        m_authorizationSuccessful = authorizationSuccessful;
    }

    /**
     * The error code, exception text and friendly message are all nullable, so a response that
     * sets none of them serializes without any error fields.
     */
    @XmlAttribute
    public Integer getErrorCode() {
        return m_errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        m_errorCode = errorCode;
    }

    @XmlAttribute
    public String getException() {
        return m_exception;
    }

    public void setException(String exception) {
        m_exception = exception;
    }

    @XmlAttribute
    public String getFriendlyErrorMessage() {
        return m_friendlyErrorMessage;
    }

    public void setFriendlyErrorMessage(String friendlyErrorMessage) {
        m_friendlyErrorMessage = friendlyErrorMessage;
    }
}
