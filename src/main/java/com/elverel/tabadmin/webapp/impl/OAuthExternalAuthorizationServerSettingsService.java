/*
 * Converts external OAuth authorization server settings between a view-model object and four flat
 * configuration keys, in both directions. fromKeys reads every key into a new view model, while
 * fromKeysPartialForDiff copies only the keys actually present. toKeys builds fresh settings from
 * a view model and rejects an empty or unparseable issuer URL with an
 * AuthenticationConfigurationRestException. validate runs toKeys, so it fails in the same way.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.viewmodels.OAuthExternalAuthorizationServerSettingsType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OAuthExternalAuthorizationServerSettingsService implements IConfigEntityFunctions<OAuthExternalAuthorizationServerSettingsType>
{
    public static final String OAUTH_EXT_AUTHZ_SERVER_ENABLED = "vizportal.oauth.external_authorization.enabled";
    public static final String OAUTH_EXT_AUTHZ_SERVER_CONFIGURE_AT_SERVER_LEVEL = "vizportal.oauth.external_authorization_server.at_server_level";
    public static final String OAUTH_EXT_AUTHZ_SERVER_AUTHZ_ISSUER = "vizportal.oauth.external_authorization_server.issuer";
    public static final String OAUTH_EXT_AUTHZ_SERVER_JWKS_URL = "vizportal.oauth.external_authorization_server.jwks";

    /**
     * Built once in the constructor and handed out as-is by backingConfigKeys; being an
     * ImmutableSet, callers cannot add or remove keys through it.
     */
    private final ImmutableSet<String> m_configKeys;
    private final Logger m_logger = LoggerFactory.getLogger(OAuthExternalAuthorizationServerSettingsService.class);

    @Autowired
    public OAuthExternalAuthorizationServerSettingsService()
    {
        // These are exactly the keys the conversion methods read and write, so a new setting must
        // be added here as well as in fromKeys, fromKeysPartialForDiff and toKeys.
        m_configKeys = ImmutableSet.of(
                OAUTH_EXT_AUTHZ_SERVER_ENABLED,
                OAUTH_EXT_AUTHZ_SERVER_CONFIGURE_AT_SERVER_LEVEL,
                OAUTH_EXT_AUTHZ_SERVER_AUTHZ_ISSUER,
                OAUTH_EXT_AUTHZ_SERVER_JWKS_URL
        );
    }

    public String name()
    {
        return "oAuthExternalAuthorizationServerSettings";
    }

    @Override
    public OAuthExternalAuthorizationServerSettingsType fromKeys(IConfigurationSettings settings)
    {
        // A null settings object gives a null view model rather than an empty one.
        if (settings == null)
        {
            return null;
        }

        OAuthExternalAuthorizationServerSettingsType rval = new OAuthExternalAuthorizationServerSettingsType();
        rval.setEnabled(settings.getBoolean(OAUTH_EXT_AUTHZ_SERVER_ENABLED));
        rval.setAuthorizationServerIssuer(settings.getString(OAUTH_EXT_AUTHZ_SERVER_AUTHZ_ISSUER));
        rval.setIsServerLevel(settings.getBoolean(OAUTH_EXT_AUTHZ_SERVER_CONFIGURE_AT_SERVER_LEVEL));
        rval.setJWKSEndpoint(settings.getString(OAUTH_EXT_AUTHZ_SERVER_JWKS_URL));
        return rval;
    }

    @Override
    public OAuthExternalAuthorizationServerSettingsType fromKeysPartialForDiff(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }

        OAuthExternalAuthorizationServerSettingsType rval = new OAuthExternalAuthorizationServerSettingsType();
        // Each containsKey guard leaves a field as the constructor left it when its key is absent,
        // so a diff can tell a value that was not supplied from one that was stored.
        if (settings.containsKey(OAUTH_EXT_AUTHZ_SERVER_ENABLED))
        {
            rval.setEnabled(settings.getBoolean(OAUTH_EXT_AUTHZ_SERVER_ENABLED));
        }
        if (settings.containsKey(OAUTH_EXT_AUTHZ_SERVER_AUTHZ_ISSUER))
        {
            rval.setAuthorizationServerIssuer(settings.getString(OAUTH_EXT_AUTHZ_SERVER_AUTHZ_ISSUER));
        }
        if (settings.containsKey(OAUTH_EXT_AUTHZ_SERVER_CONFIGURE_AT_SERVER_LEVEL))
        {
            rval.setIsServerLevel(settings.getBoolean(OAUTH_EXT_AUTHZ_SERVER_CONFIGURE_AT_SERVER_LEVEL));
        }
        if (settings.containsKey(OAUTH_EXT_AUTHZ_SERVER_JWKS_URL))
        {
            rval.setJWKSEndpoint(settings.getString(OAUTH_EXT_AUTHZ_SERVER_JWKS_URL));
        }
        return rval;
    }

    @Override
    public IConfigurationSettings toKeys(OAuthExternalAuthorizationServerSettingsType entityData) throws Exception
    {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
        ServiceUtils.setIfPresent(userSettings, OAUTH_EXT_AUTHZ_SERVER_ENABLED, entityData.getEnabled());
        String issuerUrl = entityData.getAuthorizationServerIssuer();
        // StringUtils.isEmpty treats both null and "" as missing, so either stops the conversion
        // before any settings are returned.
        if (StringUtils.isEmpty(issuerUrl))
        {
            m_logger.error("A required configuration value is not set: Issuer URL");
            throw new AuthenticationConfigurationRestException("errors.auth.oauth.external_authorization_server.required_issuerurl_missing");
        }
        // The issuer is checked before the server-level and JWKS keys are written; if it throws,
        // the partly filled userSettings is dropped and the caller gets only the exception.
        parseIssuerUrl(userSettings, issuerUrl);
        ServiceUtils.setIfPresent(userSettings, OAUTH_EXT_AUTHZ_SERVER_CONFIGURE_AT_SERVER_LEVEL, entityData.getIsServerLevel());
        ServiceUtils.setIfPresent(userSettings, OAUTH_EXT_AUTHZ_SERVER_JWKS_URL, entityData.getJWKSEndpoint());
        return userSettings;
    }

    @Override
    public void validate(OAuthExternalAuthorizationServerSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception
    {
        // If toKeys throws, mergeWith is never reached and settingsForValidation is left
        // unchanged.
        settingsForValidation.mergeWith(toKeys(entityData));
    }

    @Override
    public Set<String> backingConfigKeys()
    {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    /**
     * Expects a non-empty issuerUrl, which toKeys has already checked, and writes the issuer key
     * into userSettings when the URL passes.
     */
    @VisibleForTesting
    void parseIssuerUrl(IConfigurationSettings userSettings, String issuerUrl)
    {
        try
        {
            URL url = new URL(issuerUrl);
            String protocol = url.getProtocol();
            if (protocol != null && (protocol.equals("http") || protocol.equals("https")))
            {
                ServiceUtils.setIfPresent(userSettings, OAUTH_EXT_AUTHZ_SERVER_AUTHZ_ISSUER, issuerUrl);
            }
        }
        catch (MalformedURLException e)
        {
            // A string with no scheme, such as example.com/issuer, or an unknown scheme makes new
            // URL throw MalformedURLException, which is logged and rethrown as a REST exception
            // carrying a message key.
            m_logger.error(String.format("Input Authorization Issuer URL %s is invalid", issuerUrl));
            throw new AuthenticationConfigurationRestException("errors.auth.oauth.external_authorization_server.invalid_issuerurl");
        }
    }
}
