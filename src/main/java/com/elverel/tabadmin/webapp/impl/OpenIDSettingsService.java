/*
 * Maps the OpenID Connect settings entity to and from flat configuration keys, and checks a
 * pending configuration before it is applied. fromKeys reads every field, fromKeysPartialForDiff
 * reads only the keys that are present, and toKeys writes the entity back through
 * ServiceUtils.setIfPresent. The static metadata file is handled by two keys: STATIC_FILE for its
 * content, and the client file service key that getClientFileServiceKey derives from STATIC_FILE
 * for its id. The server redirect URL has no key of its own and is rebuilt on each read from the
 * trimmed external URL plus REDIRECT_PATH. validate does nothing unless the enabled flag is set,
 * and then requires a local identity store.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.viewmodels.DomainFamilyType;
import com.elverel.tabadmin.webapp.viewmodels.OpenIDSettingsType;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenIDSettingsService implements IConfigEntityFunctions<OpenIDSettingsType> {
    /**
     * Each of these key names is also listed in m_configKeys and read in the read methods, so a
     * new key has to be added in those places as well as here.
     */
    public static final String ENABLED = "vizportal.openid.enabled";
    public static final String CLIENT_ID = "vizportal.openid.client_id";
    public static final String CLIENT_SECRET = "vizportal.openid.client_secret";
    public static final String CONFIG_URL = "vizportal.openid.config_url";
    public static final String STATIC_FILE = "vizportal.openid.static_file";
    public static final String EXTERNAL_URL = "gateway.external_url";
    public static final String CONNECTION_TIMEOUT = "vizportal.openid.connection_timout";
    public static final String READ_TIMEOUT = "vizportal.openid.read_timeout";
    public static final String IGNORE_DOMAIN = "vizportal.openid.ignore_domain";
    public static final String IGNORE_JWK = "vizportal.openid.ignore_jwk";
    public static final String CUSTOM_SCOPE = "vizportal.openid.custom_scope";
    public static final String ID_CLAIM = "vizportal.openid.id_claim";
    public static final String USERNAME_CLAIM = "vizportal.openid.username_claim";
    public static final String CLIENT_AUTHENTICATION = "vizportal.openid.client_authentication";
    public static final String IFRAMED_IDP_ENABLED = "vizportal.openid.iframed_idp.enabled";

    /**
     * Appended to the trimmed external URL to form the server redirect URL in both fromKeys and
     * fromKeysPartialForDiff.
     */
    protected static final String REDIRECT_PATH = "/vizportal/api/web/v1/auth/openIdLogin";

    @Autowired
    public OpenIDSettingsService() {
    }

    /**
     * Used only for the SSL warning in validate.
     */
    private static Logger s_logger = LoggerFactory.getLogger(OpenIDSettingsService.class);

    /**
     * The set must list every key this entity reads or writes, including the client file service
     * key derived from STATIC_FILE; the .get() is safe here only because getClientFileServiceKey
     * maps STATIC_FILE to a present value.
     */
    private final ImmutableSet<String> m_configKeys = ImmutableSet.of(
            ENABLED,
            CLIENT_ID,
            CLIENT_SECRET,
            CONFIG_URL,
            STATIC_FILE,
            EXTERNAL_URL,
            CONNECTION_TIMEOUT,
            READ_TIMEOUT,
            IGNORE_DOMAIN,
            IGNORE_JWK,
            CUSTOM_SCOPE,
            ID_CLAIM,
            USERNAME_CLAIM,
            CLIENT_AUTHENTICATION,
            IFRAMED_IDP_ENABLED,
            getClientFileServiceKey(STATIC_FILE).get()
    );

    public String name() {
        return "openIDSettings";
    }

    @Override
    public OpenIDSettingsType fromKeys(IConfigurationSettings settings) {
        if (settings == null) {
            return null;
        }

        OpenIDSettingsType rval = new OpenIDSettingsType();

        rval.setEnabled(settings.getBoolean(ENABLED));
        rval.setClientId(settings.getString(CLIENT_ID));
        rval.setClientSecret(settings.getString(CLIENT_SECRET));
        rval.setConfigURL(settings.getString(CONFIG_URL));
        // A null external URL stays null rather than failing on trim; surrounding whitespace is
        // dropped so the redirect URL below has no gap before the path.
        rval.setExternalURL(settings.getString(EXTERNAL_URL) == null ? null : settings.getString(EXTERNAL_URL).trim());
        // The redirect URL is the external URL followed by the OpenID login path
        if (settings.containsKey(EXTERNAL_URL) && (settings.getString(EXTERNAL_URL) != null)) {
            // Example: an external URL of " h " gives an externalURL of "h" and a redirect URL of
            // "h/vizportal/api/web/v1/auth/openIdLogin".
            rval.setServerRedirectURL(settings.getString(EXTERNAL_URL).trim() + REDIRECT_PATH);
        }
        // Timeouts are read with getInteger, and neither this class nor validate checks their
        // range.
        rval.setConnectionTimeout(settings.getInteger(CONNECTION_TIMEOUT));
        rval.setReadTimeout(settings.getInteger(READ_TIMEOUT));
        rval.setIgnoreDomain(settings.getBoolean(IGNORE_DOMAIN));
        rval.setIgnoreJWK(settings.getBoolean(IGNORE_JWK));
        rval.setCustomScope(settings.getString(CUSTOM_SCOPE));
        rval.setIdClaim(settings.getString(ID_CLAIM));
        rval.setUsernameClaim(settings.getString(USERNAME_CLAIM));
        rval.setClientAuthentication(settings.getString(CLIENT_AUTHENTICATION));
        rval.setIFramedIDPEnabled(settings.getBoolean(IFRAMED_IDP_ENABLED));
        // The static file is read back by its client file service id, not by STATIC_FILE, so the
        // entity carries the id while the file content key is left unset.
        rval.setStaticFileId(settings.getString(getClientFileServiceKey(STATIC_FILE).get()));

        return rval;
    }

    @Override
    public OpenIDSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
      if (settings == null) {
        return null;
      }
      OpenIDSettingsType rval = new OpenIDSettingsType();

      if (settings.containsKey(ENABLED)) {
        rval.setEnabled(settings.getBoolean(ENABLED));
      }
      if (settings.containsKey(CLIENT_ID)) {
        rval.setClientId(settings.getString(CLIENT_ID));
      }
      if (settings.containsKey(CLIENT_SECRET)) {
        rval.setClientSecret(settings.getString(CLIENT_SECRET));
      }
      if (settings.containsKey(CONFIG_URL)) {
        rval.setConfigURL(settings.getString(CONFIG_URL));
      }
      // External URL and redirect URL are set together and only for a non-null value, keeping the
      // two fields consistent in a diff.
      if (settings.containsKey(EXTERNAL_URL) && (settings.getString(EXTERNAL_URL) != null)) {
        rval.setExternalURL(settings.getString(EXTERNAL_URL).trim());
        rval.setServerRedirectURL(settings.getString(EXTERNAL_URL).trim() + REDIRECT_PATH);
      }
      if (settings.containsKey(CONNECTION_TIMEOUT)) {
        rval.setConnectionTimeout(settings.getInteger(CONNECTION_TIMEOUT));
      }
      if (settings.containsKey(READ_TIMEOUT)) {
        rval.setReadTimeout(settings.getInteger(READ_TIMEOUT));
      }
      if (settings.containsKey(IGNORE_DOMAIN)) {
        rval.setIgnoreDomain(settings.getBoolean(IGNORE_DOMAIN));
      }
      if (settings.containsKey(IGNORE_JWK)) {
        rval.setIgnoreJWK(settings.getBoolean(IGNORE_JWK));
      }
      if (settings.containsKey(CUSTOM_SCOPE)) {
        rval.setCustomScope(settings.getString(CUSTOM_SCOPE));
      }
      if (settings.containsKey(ID_CLAIM)) {
        rval.setIdClaim(settings.getString(ID_CLAIM));
      }
      if (settings.containsKey(USERNAME_CLAIM)) {
        rval.setUsernameClaim(settings.getString(USERNAME_CLAIM));
      }
      if (settings.containsKey(CLIENT_AUTHENTICATION)) {
        rval.setClientAuthentication(settings.getString(CLIENT_AUTHENTICATION));
      }
      if (settings.containsKey(IFRAMED_IDP_ENABLED)) {
        rval.setIFramedIDPEnabled(settings.getBoolean(IFRAMED_IDP_ENABLED));
      }
      // The id is looked up by the client file service key, as in fromKeys. Neither read method
      // reads STATIC_FILE itself.
      if (settings.containsKey(getClientFileServiceKey(STATIC_FILE).get())) {
        rval.setStaticFileId(settings.getString(getClientFileServiceKey(STATIC_FILE).get()));
      }
      return rval;
    }

    @Override
    public IConfigurationSettings toKeys(OpenIDSettingsType entityData) {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, ENABLED, entityData.getEnabled());
        ServiceUtils.setIfPresent(userSettings, CLIENT_ID, entityData.getClientId());
        ServiceUtils.setIfPresent(userSettings, CLIENT_SECRET, entityData.getClientSecret());
        ServiceUtils.setIfPresent(userSettings, CONFIG_URL, entityData.getConfigURL());
        // Both the file content under STATIC_FILE and its client file service id are written. The
        // read methods return only the id.
        ServiceUtils.setIfPresent(userSettings, STATIC_FILE, entityData.getStaticFile());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(STATIC_FILE).get(), entityData.getStaticFileId());
        ServiceUtils.setIfPresent(userSettings, EXTERNAL_URL, entityData.getExternalURL());
        ServiceUtils.setIfPresent(userSettings, CONNECTION_TIMEOUT, entityData.getConnectionTimeout());
        ServiceUtils.setIfPresent(userSettings, READ_TIMEOUT, entityData.getReadTimeout());
        ServiceUtils.setIfPresent(userSettings, IGNORE_DOMAIN, entityData.getIgnoreDomain());
        ServiceUtils.setIfPresent(userSettings, IGNORE_JWK, entityData.getIgnoreJWK());
        ServiceUtils.setIfPresent(userSettings, CUSTOM_SCOPE, entityData.getCustomScope());
        ServiceUtils.setIfPresent(userSettings, ID_CLAIM, entityData.getIdClaim());
        ServiceUtils.setIfPresent(userSettings, USERNAME_CLAIM, entityData.getUsernameClaim());
        ServiceUtils.setIfPresent(userSettings, CLIENT_AUTHENTICATION, entityData.getClientAuthentication());
        ServiceUtils.setIfPresent(userSettings, IFRAMED_IDP_ENABLED, entityData.getIFramedIDPEnabled());

        return userSettings;
    }

    @Override
    public void validate(OpenIDSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception {

        // If OIDC is not enabled there is no need for further validation
        if (!settingsForValidation.getBoolean(ENABLED)) {
            return;
        }

        // OpenID is only supported with local accounts
        String identityStoreType = settingsForValidation.getString("wgserver.authenticate");
        // A missing identity store is rejected before the local-only check, so valueOf is never
        // passed null, which would throw NullPointerException.
        if (identityStoreType == null) {
            throw new AuthenticationConfigurationRestException("errors.auth.identity.not_set");
        }
        // valueOf throws IllegalArgumentException for a value that names no DomainFamilyType, so
        // an unknown identity store fails here too.
        if (DomainFamilyType.local != DomainFamilyType.valueOf(identityStoreType)) {
            throw new AuthenticationConfigurationRestException(
                    "errors.auth.openid.compat_only_with_local");
        }
        // Only a warning rather than an error if SSL is not enabled
        if (!settingsForValidation.getBoolean("ssl.enabled")) {
            s_logger.warn("OpenID Connect traffic will not be encrypted," +
                    "we recommend that you configure Tableau Server to use SSL for external traffic");
        }

        // Reached only once OpenID is enabled with a local identity store.
        AuthenticationConfigurationValidationHelper.validateAuthConfig(settingsForValidation);

        // Without an OpenID Provider configuration URL, a static metadata file is required
        String configUrl = settingsForValidation.getString(CONFIG_URL);
        // A null or empty configuration URL both count as missing.
        if (Strings.isNullOrEmpty(configUrl)) {
            // Example: with CONFIG_URL empty, the helper is called with CFS_OPENID_STATIC_FILE and
            // STATIC_FILE. With any non-empty URL this check is skipped, whether or not a static
            // file is set.
            AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
                    CfsConfigurations.CFS_OPENID_STATIC_FILE,
                    STATIC_FILE,
                    settingsForValidation,
                    "errors.auth.openid_static_file_not_found");
        }

        // required fields:
        AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
                "OpenID client ID",
                settingsForValidation.getString(CLIENT_ID));
        AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
                "OpenID client secret",
                settingsForValidation.getString(CLIENT_SECRET));
        // The external URL is checked here only for presence; trimming happens in the read
        // methods.
        AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
                "OpenID external URL",
                settingsForValidation.getString(EXTERNAL_URL));
    }

    @Override
    public Set<String> backingConfigKeys() {
        // Returns the same ImmutableSet on every call, so callers cannot modify it.
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Optional<String> getClientFileServiceKey(String configKey) {
        // Only STATIC_FILE is stored through the client file service; every other key yields an
        // empty Optional.
        switch(configKey) {
            case STATIC_FILE:
                return Optional.of(CfsConfigurations.CFS_OPENID_STATIC_FILE.toString());
        }
        return Optional.empty();
    }
}
