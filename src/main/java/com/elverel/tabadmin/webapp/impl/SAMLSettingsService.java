/*
 * Maps SAML authentication settings between flat configuration keys and the SAMLSettingsType view
 * model, checks a pending configuration before it is applied, renders the service provider
 * metadata XML, and validates uploaded certificate, private key and IdP metadata files. fromKeys
 * reads every key, fromKeysPartialForDiff reads only keys that are present, and toKeys writes the
 * model back, deriving protocol, domain and port from the return URL through parseReturnUrl. The
 * cert, key and IdP metadata keys each pair with a file service key through
 * getClientFileServiceKey, and the constructor, the mapping methods and the download step all
 * depend on that pairing. processEntityFile builds validators from the generated configuration and
 * sends each uploaded file to the check for its key.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.vallalor.certificates.validation.exceptions.CertificateDigestBlocklistException;
import com.vallalor.certificates.validation.exceptions.EcdsaEllipticCurveSizeInvalidException;
import com.vallalor.certificates.validation.exceptions.RSAKeySizeInvalidException;
import com.vallalor.certificates.validators.CertificateValidator;
import com.vallalor.certificates.validators.KeyValidator;
import com.vallalor.certificates.validators.impl.CertificateDigestAlgorithmValidator;
import com.vallalor.certificates.validators.impl.EcdsaEllipticCurveSizeValidator;
import com.vallalor.certificates.validators.impl.RsaKeySizeValidator;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.tabadmin.configuration.AppConfigUtils;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.FtlTemplateFileProcessor;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.builder.BootstrapConfigurationBuilder;
import com.elverel.tabadmin.configuration.cfs.ClientServiceCFSSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.util.ConfigurationFileServiceHelper;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.viewmodels.DomainFamilyType;
import com.elverel.tabadmin.webapp.viewmodels.SAMLSettingsType;
import com.elverel.tdfs.client.FileDownloader;
import com.elverel.tdfs.client.FileStoreClientPool;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.utils.xml.XPathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.validation.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Entity functions to implement the REST interface to edit SAML settings
 */
@Component
public class SAMLSettingsService implements IConfigEntityFunctions<SAMLSettingsType> {

	/**
	 * Configuration key names read and written by the mapping, validation and file handling
	 * methods below; the three *_FILE keys also have paired file service keys from
	 * getClientFileServiceKey.
	 */
	public static final String WGSERVER_SAML_ENABLED = "wgserver.saml.enabled";
	public static final String WGSERVER_SAML_RETURNURL = "wgserver.saml.returnurl";
	public static final String WGSERVER_SAML_DOMAIN = "wgserver.saml.domain";
	public static final String WGSERVER_SAML_ENTITYID = "wgserver.saml.entityid";
	public static final String WGSERVER_SAML_CERT_FILE = "wgserver.saml.cert.file";
	public static final String WGSERVER_SAML_KEY_FILE = "wgserver.saml.key.file";
	public static final String WGSERVER_SAML_IDPMETADATA_FILE = "wgserver.saml.idpmetadata.file";
	public static final String WGSERVER_SAML_IDPATTRIBUTE_USERNAME = "wgserver.saml.idpattribute.username";
	public static final String WGSERVER_SAML_IDPATTRIBUTE_DISPLAYNAME = "wgserver.saml.idpattribute.displayname";
	public static final String WGSERVER_SAML_IDPATTRIBUTE_EMAIL = "wgserver.saml.idpattribute.email";
	public static final String WGSERVER_SAML_IDPATTRIBUTE_DOMAIN = "wgserver.saml.idpattribute.domain";
	public static final String WGSERVER_AUTHENTICATION_DESKTOP_NOSAML = "wgserver.authentication.desktop_nosaml";
	public static final String WGSERVER_AUTHENTICATION_APP_NOSAML = "wgserver.authentication.app_nosaml";
	public static final String WGSERVER_SAML_LOGOUT_ENABLED = "wgserver.saml.logout.enabled";
	public static final String WGSERVER_SAML_LOGOUT_REDIRECT_URL = "wgserver.saml.logout.redirect_url";
	public static final String WGSERVER_SAML_MAX_AUTHENTICATION_AGE = "wgserver.saml.maxauthenticationage";
	public static final String WGSERVER_SAML_MAX_ASSERTION_TIME = "wgserver.saml.maxassertiontime";
	public static final String WGSERVER_SAML_SHA256 = "wgserver.saml.sha256";
	public static final String WGSERVER_SAML_SIGN_REQUESTS = "wgserver.saml.signrequests";
	public static final String WGSERVER_SAML_IFRAMED_IDP_ENABLED = "wgserver.saml.iframed_idp.enabled";
	public static final String WGSERVER_SAML_PROTOCOL = "wgserver.saml.protocol";
	public static final String WGSERVER_SAML_PORT = "wgserver.saml.port";
	public static final String WGSERVER_SAML_IDPATTRIBUTE_USE_DEFAULT_DOMAIN = "wgserver.saml.idpattribute.use_default_domain";
	public static final String WGSERVER_SAML_IDPATTRIBUTE_SLO_SUPPORTED = "wgserver.saml.idpattribute.single_logout_supported";
	public static final String WGSERVER_SAML_SYSTEM_USER_KEY = "wgserver.saml.systemusers.key";
	public static final String WGSERVER_SAML_AUTHNCONTEXTS = "wgserver.saml.authncontexts";
	public static final String WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS = "wgserver.saml.blocklisted_digest_algorithms";
	public static final String WGSERVER_SITE_SAML_ENABLED = "wgserver.site_saml.enabled";
	public static final String WGSERVER_SITE_SAML_ALLOW_INSECURE_ENDPOINTS = "wgserver.site_saml.allow_insecure_saml_endpoints";
	public static final String WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE = "wgserver.saml.min_allowed.rsa_key_size";
	public static final String WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE = "wgserver.saml.min_allowed.elliptic_curve_size";
	public static final String WGSERVER_SAML_KEY_PASSPHRASE = "wgserver.saml.key.passphrase";
	public static final String WGSERVER_SITE_SAML_SITE_USER_BOUNDARY = "wgserver.site_saml.site_user_boundary";
	public static final String VIZPORTAL_EMBEDDED_VIZ_SITE_SAML_SUPPORTED = "vizportal.embedded_viz_site_saml.supported";
	public static final String VIZPORTAL_UPDATE_DOMAIN_TO_EXTERNAL_SITE_SAML = "vizportal.update_domain_to_external_site_saml";

	public static final String SAML_CERT_CONTENT = "wgserver.saml.cert.content";

	// Config keys backing this entity, including the CFS keys of its files
	private final ImmutableSet<String> m_configKeys;

	private static Logger s_logger = LoggerFactory.getLogger(SAMLSettingsService.class);
	/**
	 * Supplies generated configuration by version string; generateMetaDataXmlFile passes the
	 * caller's version and processEntityFile always asks for "0".
	 */
	private final IGeneratedConfigurationReader m_generatedConfigurationReader;
	/**
	 * Renders the .ftl template into the service provider metadata file in
	 * generateMetaDataXmlFile.
	 */
	private FtlTemplateFileProcessor m_templFileProcessor;
	/**
	 * Wraps the injected environment to supply the temp directory and the config template source
	 * directory used for metadata generation and CFS downloads.
	 */
	private TabServiceEnvironment m_serviceEnvironment;

	/**
	 * Spring injects both collaborators; the environment is wrapped once here and shared by every
	 * later call on this bean.
	 */
	@Autowired
	public SAMLSettingsService(
			IGeneratedConfigurationReader generatedConfigurationReader,
			ServiceEnvironment serviceEnvironment 
			) {
		m_generatedConfigurationReader = generatedConfigurationReader;
		m_templFileProcessor = new FtlTemplateFileProcessor();
		m_serviceEnvironment = TabServiceEnvironment.newEnvironment(serviceEnvironment);
		// The three .get() calls work only because getClientFileServiceKey has a case for each of
		// these file keys; removing a case would make construction throw NoSuchElementException.
		// getClientFileServiceKey reads no fields, so calling it before m_configKeys is assigned
		// is fine, and ImmutableSet.of silently drops any duplicate entries.
		m_configKeys = ImmutableSet.of(
				WGSERVER_SAML_ENABLED,
				WGSERVER_SAML_RETURNURL,
				WGSERVER_SAML_ENTITYID,
				WGSERVER_SAML_CERT_FILE,
				getClientFileServiceKey(WGSERVER_SAML_CERT_FILE).get(),
				WGSERVER_SAML_KEY_FILE,
				getClientFileServiceKey(WGSERVER_SAML_KEY_FILE).get(),
				WGSERVER_SAML_IDPMETADATA_FILE,
				getClientFileServiceKey(WGSERVER_SAML_IDPMETADATA_FILE).get(),
				WGSERVER_SAML_IDPATTRIBUTE_USERNAME,
				WGSERVER_SAML_IDPATTRIBUTE_DISPLAYNAME,
				WGSERVER_SAML_IDPATTRIBUTE_EMAIL,
				WGSERVER_SAML_IDPATTRIBUTE_DOMAIN,
				WGSERVER_AUTHENTICATION_DESKTOP_NOSAML,
				WGSERVER_AUTHENTICATION_APP_NOSAML,
				WGSERVER_SAML_LOGOUT_ENABLED,
				WGSERVER_SAML_LOGOUT_REDIRECT_URL,
				WGSERVER_SAML_MAX_AUTHENTICATION_AGE,
				WGSERVER_SAML_MAX_ASSERTION_TIME,
				WGSERVER_SAML_SHA256,
				WGSERVER_SAML_SIGN_REQUESTS,
				WGSERVER_SAML_IFRAMED_IDP_ENABLED,
				WGSERVER_SAML_PROTOCOL,
				WGSERVER_SAML_PORT,
				WGSERVER_SAML_IDPATTRIBUTE_USE_DEFAULT_DOMAIN,
				WGSERVER_SAML_IDPATTRIBUTE_SLO_SUPPORTED,
				WGSERVER_SAML_SYSTEM_USER_KEY,
				WGSERVER_SAML_KEY_PASSPHRASE,
				WGSERVER_SAML_AUTHNCONTEXTS,
				WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS,
				WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE,
				WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE,
				WGSERVER_SITE_SAML_ENABLED,
				WGSERVER_SITE_SAML_ALLOW_INSECURE_ENDPOINTS,
				WGSERVER_SITE_SAML_SITE_USER_BOUNDARY,
				VIZPORTAL_EMBEDDED_VIZ_SITE_SAML_SUPPORTED,
				VIZPORTAL_UPDATE_DOMAIN_TO_EXTERNAL_SITE_SAML);
	}

	/**
	 * Fixed entity name reported through IConfigEntityFunctions.
	 */
	public String name() {
		return "samlSettings";
	}

	/**
	 * Builds a full view model by reading every mapped key without checking presence, so absent
	 * keys yield whatever the settings getters return for them. A null settings object returns
	 * null rather than an empty model.
	 */
	@Override
	public SAMLSettingsType fromKeys(IConfigurationSettings settings) {
		if (settings == null) {
			return null;
		}
		SAMLSettingsType rval = new SAMLSettingsType();
		rval.setEnabled(settings.getBoolean(WGSERVER_SAML_ENABLED));
		// The stored return URL is read back as written by parseReturnUrl, so a URL saved with an
		// explicit port 80 or 443 comes back without its port and path.
		rval.setReturnUrl(settings.getString(WGSERVER_SAML_RETURNURL));
		rval.setEntityId(settings.getString(WGSERVER_SAML_ENTITYID));
		rval.setIdpUsernameAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_USERNAME));
		rval.setIdpDisplayNameAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_DISPLAYNAME));
		rval.setIdpEmailAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_EMAIL));
		rval.setIdpDomainAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_DOMAIN));
		rval.setDesktopNoSAML(settings.getBoolean(WGSERVER_AUTHENTICATION_DESKTOP_NOSAML));
		rval.setAppNoSAML(settings.getBoolean(WGSERVER_AUTHENTICATION_APP_NOSAML));
		rval.setLogoutEnabled(settings.getBoolean(WGSERVER_SAML_LOGOUT_ENABLED));
		rval.setLogoutRedirectUrl(settings.getString(WGSERVER_SAML_LOGOUT_REDIRECT_URL));
		rval.setMaxAuthenticationAge(settings.getLong(WGSERVER_SAML_MAX_AUTHENTICATION_AGE));
		rval.setMaxAssertionTime(settings.getInteger(WGSERVER_SAML_MAX_ASSERTION_TIME));
		rval.setSHA256Enabled(settings.getBoolean(WGSERVER_SAML_SHA256));
		rval.setSignRequests(settings.getBoolean(WGSERVER_SAML_SIGN_REQUESTS));
		rval.setIFramedIdpEnabled(settings.getBoolean(WGSERVER_SAML_IFRAMED_IDP_ENABLED));
		// Protocol and port are read back here although toKeys never takes them from the model;
		// they are only written as values derived from the return URL.
		rval.setProtocol(settings.getString(WGSERVER_SAML_PROTOCOL));
		rval.setPort(settings.getInteger(WGSERVER_SAML_PORT));
		rval.setIdpAttributeUseDefaultDomain(settings.getBoolean(WGSERVER_SAML_IDPATTRIBUTE_USE_DEFAULT_DOMAIN));
		rval.setSingleLogoutSupported(settings.getBoolean(WGSERVER_SAML_IDPATTRIBUTE_SLO_SUPPORTED));
		rval.setSystemUserKey(settings.getString(WGSERVER_SAML_SYSTEM_USER_KEY));
		rval.setKeyPassphrase(settings.getString(WGSERVER_SAML_KEY_PASSPHRASE));
		rval.setAcceptableAuthnContexts(settings.getString(WGSERVER_SAML_AUTHNCONTEXTS));
		rval.setBlocklistedDigestAlgorithms(settings.getString(WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS));
		rval.setMinAllowedRsaKeySize(settings.getInteger(WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE));
		rval.setMinAllowedEllipticCurveSize(settings.getInteger(WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE));
		rval.setSiteSAMLEnabled(settings.getBoolean(WGSERVER_SITE_SAML_ENABLED));
		rval.setSiteSAMLAllowInsecureEndpoints(settings.getBoolean(WGSERVER_SITE_SAML_ALLOW_INSECURE_ENDPOINTS));
		rval.setSiteSAMLSiteUserBoundary(settings.getInteger(WGSERVER_SITE_SAML_SITE_USER_BOUNDARY));
		rval.setSiteSAMLEmbeddedVizSupported(settings.getBoolean(VIZPORTAL_EMBEDDED_VIZ_SITE_SAML_SUPPORTED));
		rval.setSiteSAMLUpdateDomainToExternalSite(settings.getBoolean(VIZPORTAL_UPDATE_DOMAIN_TO_EXTERNAL_SITE_SAML));
		// Only the file service ids of the three files are exposed; the plain file path keys are
		// not read into the model.
		rval.setCertFileId(settings.getString(getClientFileServiceKey(WGSERVER_SAML_CERT_FILE).get()));
                rval.setKeyFileId(settings.getString(getClientFileServiceKey(WGSERVER_SAML_KEY_FILE).get()));
                rval.setIdpMetadataFileId(settings.getString(getClientFileServiceKey(WGSERVER_SAML_IDPMETADATA_FILE).get()));
		return rval;
	}

	/**
	 * Sets a field only when its key exists in settings, so fields for missing keys keep the
	 * model's default and a diff can tell a missing key apart from a key that holds a value. Null
	 * settings returns null.
	 */
	@Override
	public SAMLSettingsType fromKeysPartialForDiff(IConfigurationSettings settings) {
		if (settings == null) {
			return null;
		}
		SAMLSettingsType rval = new SAMLSettingsType();
		if (settings.containsKey(WGSERVER_SAML_ENABLED)) {
			rval.setEnabled(settings.getBoolean(WGSERVER_SAML_ENABLED));
		}
		if (settings.containsKey(WGSERVER_SAML_RETURNURL)) {
			rval.setReturnUrl(settings.getString(WGSERVER_SAML_RETURNURL));
		}
		if (settings.containsKey(WGSERVER_SAML_ENTITYID)) {
			rval.setEntityId(settings.getString(WGSERVER_SAML_ENTITYID));
		}
		if (settings.containsKey(WGSERVER_SAML_IDPATTRIBUTE_USERNAME)) {
			rval.setIdpUsernameAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_USERNAME));
		}
		if (settings.containsKey(WGSERVER_SAML_IDPATTRIBUTE_DISPLAYNAME)) {
			rval.setIdpDisplayNameAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_DISPLAYNAME));
		}
		if (settings.containsKey(WGSERVER_SAML_IDPATTRIBUTE_EMAIL)) {
			rval.setIdpEmailAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_EMAIL));
		}
		if (settings.containsKey(WGSERVER_SAML_IDPATTRIBUTE_DOMAIN)) {
			rval.setIdpDomainAttribute(settings.getString(WGSERVER_SAML_IDPATTRIBUTE_DOMAIN));
		}
		if (settings.containsKey(WGSERVER_AUTHENTICATION_DESKTOP_NOSAML)) {
			rval.setDesktopNoSAML(settings.getBoolean(WGSERVER_AUTHENTICATION_DESKTOP_NOSAML));
		}
		if (settings.containsKey(WGSERVER_AUTHENTICATION_APP_NOSAML)) {
			rval.setAppNoSAML(settings.getBoolean(WGSERVER_AUTHENTICATION_APP_NOSAML));
		}
		if (settings.containsKey(WGSERVER_SAML_LOGOUT_ENABLED)) {
			rval.setLogoutEnabled(settings.getBoolean(WGSERVER_SAML_LOGOUT_ENABLED));
		}
		if (settings.containsKey(WGSERVER_SAML_LOGOUT_REDIRECT_URL)) {
			rval.setLogoutRedirectUrl(settings.getString(WGSERVER_SAML_LOGOUT_REDIRECT_URL));
		}
		if (settings.containsKey(WGSERVER_SAML_MAX_AUTHENTICATION_AGE)) {
			rval.setMaxAuthenticationAge(settings.getLong(WGSERVER_SAML_MAX_AUTHENTICATION_AGE));
		}
		if (settings.containsKey(WGSERVER_SAML_MAX_ASSERTION_TIME)) {
			rval.setMaxAssertionTime(settings.getInteger(WGSERVER_SAML_MAX_ASSERTION_TIME));
		}
		if (settings.containsKey(WGSERVER_SAML_SHA256)) {
			rval.setSHA256Enabled(settings.getBoolean(WGSERVER_SAML_SHA256));
		}
		if (settings.containsKey(WGSERVER_SAML_SIGN_REQUESTS)) {
			rval.setSignRequests(settings.getBoolean(WGSERVER_SAML_SIGN_REQUESTS));
		}
		if (settings.containsKey(WGSERVER_SAML_IFRAMED_IDP_ENABLED)) {
			rval.setIFramedIdpEnabled(settings.getBoolean(WGSERVER_SAML_IFRAMED_IDP_ENABLED));
		}
		if (settings.containsKey(WGSERVER_SAML_PROTOCOL)) {
			rval.setProtocol(settings.getString(WGSERVER_SAML_PROTOCOL));
		}
		if (settings.containsKey(WGSERVER_SAML_PORT)) {
			rval.setPort(settings.getInteger(WGSERVER_SAML_PORT));
		}
		if (settings.containsKey(WGSERVER_SAML_IDPATTRIBUTE_USE_DEFAULT_DOMAIN)) {
			rval.setIdpAttributeUseDefaultDomain(settings.getBoolean(WGSERVER_SAML_IDPATTRIBUTE_USE_DEFAULT_DOMAIN));
		}
		if (settings.containsKey(WGSERVER_SAML_IDPATTRIBUTE_SLO_SUPPORTED)) {
			rval.setSingleLogoutSupported(settings.getBoolean(WGSERVER_SAML_IDPATTRIBUTE_SLO_SUPPORTED));
		}
		if (settings.containsKey(WGSERVER_SAML_SYSTEM_USER_KEY)) {
			rval.setSystemUserKey(settings.getString(WGSERVER_SAML_SYSTEM_USER_KEY));
		}
		if (settings.containsKey(WGSERVER_SAML_KEY_PASSPHRASE)) {
			rval.setKeyPassphrase(settings.getString(WGSERVER_SAML_KEY_PASSPHRASE));
		}
		if (settings.containsKey(WGSERVER_SAML_AUTHNCONTEXTS)) {
			rval.setAcceptableAuthnContexts(settings.getString(WGSERVER_SAML_AUTHNCONTEXTS));
		}
		if (settings.containsKey(WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS)) {
			rval.setBlocklistedDigestAlgorithms(settings.getString(WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS));
		}
		if (settings.containsKey(WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE)) {
			rval.setMinAllowedRsaKeySize(settings.getInteger(WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE));
		}
		if (settings.containsKey(WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE)) {
			rval.setMinAllowedEllipticCurveSize(settings.getInteger(WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE));
		}

		if (settings.containsKey(WGSERVER_SITE_SAML_ENABLED)) {
			rval.setSiteSAMLEnabled(settings.getBoolean(WGSERVER_SITE_SAML_ENABLED));
		}
		if (settings.containsKey(WGSERVER_SITE_SAML_ALLOW_INSECURE_ENDPOINTS)) {
			rval.setSiteSAMLAllowInsecureEndpoints(settings.getBoolean(WGSERVER_SITE_SAML_ALLOW_INSECURE_ENDPOINTS));
		}
		if (settings.containsKey(WGSERVER_SITE_SAML_SITE_USER_BOUNDARY)) {
			rval.setSiteSAMLSiteUserBoundary(settings.getInteger(WGSERVER_SITE_SAML_SITE_USER_BOUNDARY));
		}
		if (settings.containsKey(VIZPORTAL_EMBEDDED_VIZ_SITE_SAML_SUPPORTED)) {
			rval.setSiteSAMLEmbeddedVizSupported(settings.getBoolean(VIZPORTAL_EMBEDDED_VIZ_SITE_SAML_SUPPORTED));
		}
		if (settings.containsKey(VIZPORTAL_UPDATE_DOMAIN_TO_EXTERNAL_SITE_SAML)) {
			rval.setSiteSAMLUpdateDomainToExternalSite(settings.getBoolean(VIZPORTAL_UPDATE_DOMAIN_TO_EXTERNAL_SITE_SAML));
		}

		// The file service key is looked up twice per file; both lookups return the same string
		// from getClientFileServiceKey.
		if (settings.containsKey(getClientFileServiceKey(WGSERVER_SAML_CERT_FILE).get())) {
                        rval.setCertFileId(settings.getString(getClientFileServiceKey(WGSERVER_SAML_CERT_FILE).get()));
                }
                if (settings.containsKey(getClientFileServiceKey(WGSERVER_SAML_KEY_FILE).get())) {
                        rval.setKeyFileId(settings.getString(getClientFileServiceKey(WGSERVER_SAML_KEY_FILE).get()));
                }
                if (settings.containsKey(getClientFileServiceKey(WGSERVER_SAML_IDPMETADATA_FILE).get()))
                {
                        rval.setIdpMetadataFileId(settings.getString(getClientFileServiceKey(WGSERVER_SAML_IDPMETADATA_FILE).get()));
                }
		return rval;
	}

	/**
	 * Writes each model field to a new settings object through ServiceUtils.setIfPresent. The
	 * model's own protocol and port are never written here; those keys, the domain key and the
	 * return URL key come only from parseReturnUrl, which runs only for a non-empty return URL and
	 * can throw for a malformed URL or an out-of-range port.
	 */
	@Override
	public IConfigurationSettings toKeys(SAMLSettingsType entityData) {
		IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_ENABLED, entityData.getEnabled());
		if (!StringUtils.isEmpty(entityData.getReturnUrl())) {
			parseReturnUrl(userSettings, entityData.getReturnUrl());
		}
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_ENTITYID, entityData.getEntityId());
		
		// Both the file path keys and their paired file service id keys are written, so the result
		// can carry either form of a file reference.
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_CERT_FILE, entityData.getCertFile());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_KEY_FILE, entityData.getKeyFile());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPMETADATA_FILE, entityData.getIdpMetadataFile());

		ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(WGSERVER_SAML_CERT_FILE).get(), entityData.getCertFileId());
                ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(WGSERVER_SAML_KEY_FILE).get(), entityData.getKeyFileId());
                ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(WGSERVER_SAML_IDPMETADATA_FILE).get(), entityData.getIdpMetadataFileId());

		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPATTRIBUTE_USERNAME, entityData.getIdpUsernameAttribute());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPATTRIBUTE_DISPLAYNAME, entityData.getIdpDisplayNameAttribute());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPATTRIBUTE_EMAIL, entityData.getIdpEmailAttribute());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPATTRIBUTE_DOMAIN, entityData.getIdpDomainAttribute());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_AUTHENTICATION_DESKTOP_NOSAML, entityData.getDesktopNoSAML());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_AUTHENTICATION_APP_NOSAML, entityData.getAppNoSAML());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_LOGOUT_ENABLED, entityData.getLogoutEnabled());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_LOGOUT_REDIRECT_URL, entityData.getLogoutRedirectUrl());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_MAX_AUTHENTICATION_AGE, entityData.getMaxAuthenticationAge());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_MAX_ASSERTION_TIME, entityData.getMaxAssertionTime());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_SHA256, entityData.getSHA256Enabled());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_SIGN_REQUESTS, entityData.getSignRequests());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IFRAMED_IDP_ENABLED, entityData.getIFramedIdpEnabled());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPATTRIBUTE_USE_DEFAULT_DOMAIN, entityData.getIdpAttributeUseDefaultDomain());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_IDPATTRIBUTE_SLO_SUPPORTED, entityData.getSingleLogoutSupported());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_SYSTEM_USER_KEY, entityData.getSystemUserKey());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_KEY_PASSPHRASE, entityData.getKeyPassphrase());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_AUTHNCONTEXTS, entityData.getAcceptableAuthnContexts());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS, entityData.getBlocklistedDigestAlgorithms());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE, entityData.getMinAllowedRsaKeySize());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE, entityData.getMinAllowedEllipticCurveSize());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SITE_SAML_ENABLED, entityData.getSiteSAMLEnabled());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SITE_SAML_ALLOW_INSECURE_ENDPOINTS, entityData.getSiteSAMLAllowInsecureEndpoints());
		ServiceUtils.setIfPresent(userSettings, WGSERVER_SITE_SAML_SITE_USER_BOUNDARY, entityData.getSiteSAMLSiteUserBoundary());
		ServiceUtils.setIfPresent(userSettings, VIZPORTAL_EMBEDDED_VIZ_SITE_SAML_SUPPORTED, entityData.getSiteSAMLEmbeddedVizSupported());
		ServiceUtils.setIfPresent(userSettings, VIZPORTAL_UPDATE_DOMAIN_TO_EXTERNAL_SITE_SAML, entityData.getSiteSAMLUpdateDomainToExternalSite());
		return userSettings;
	}

	/**
	 * Validation runs against newCopy() of settingsForValidation with toKeys(entityData) merged
	 * over it, so every check sees the configuration as it would be after this change. If neither
	 * server-wide nor site SAML is enabled in that merged result, nothing further is checked.
	 */
	@Override
	public void validate(SAMLSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception {
		// Build pending settings and update config keys to reflect the new
		// settings
		IConfigurationSettings pendingSettings = settingsForValidation
				.newCopy();
		// Merging the model's keys last makes values from the request override any existing values
		// for the same keys.
		pendingSettings.mergeWith(toKeys(entityData));
		if (!pendingSettings.getBoolean(WGSERVER_SAML_ENABLED) && !pendingSettings.getBoolean(WGSERVER_SITE_SAML_ENABLED )) {
			return; // saml is disabled - nothing more to check
		}
		
		//validate if local Domain Authentication is used else throw exception (i.e ad, smb, sitept are not supported)
		if(pendingSettings.getBoolean(WGSERVER_SITE_SAML_ENABLED)){
			// Site SAML needs an identity store to be configured: a missing value fails with an
			// identity-not-set error before the type check.
			String identityStoreType = pendingSettings.getString("wgserver.authenticate");
			if (identityStoreType == null) {
				throw new AuthenticationConfigurationRestException(
						"errors.auth.summary", "errors.auth.identity.not_set");
			}

			// DomainFamilyType.valueOf throws IllegalArgumentException for a name that is not a
			// constant, so an unknown store type fails here rather than with the REST error below.
			if(DomainFamilyType.local != DomainFamilyType.valueOf(identityStoreType)){
				throw new AuthenticationConfigurationRestException(
						"errors.auth.site_saml.compat_only_with_local");
			}
		}

		// From here on the checks apply whenever either SAML mode is on: general auth rules, the
		// cert and key files, the entity id and the return URL.
		AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);
		// Test that required files are present and accessible
		AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
				CfsConfigurations.CFS_SAML_CERT_CONFIG,
				WGSERVER_SAML_CERT_FILE,
				pendingSettings, "errors.auth.saml_cert_file_not_found");
		AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
				CfsConfigurations.CFS_SAML_KEY_CONFIG,
				WGSERVER_SAML_KEY_FILE,
				pendingSettings, "errors.auth.saml_key_file_not_found");

		// Test that required settings have non-empty values
		AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
				"errors.auth.saml.required_entityid_missing", pendingSettings
						.getString(WGSERVER_SAML_ENTITYID));
		AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
				"errors.auth.saml.required_returnurl_missing",
				pendingSettings.getString(WGSERVER_SAML_RETURNURL));
		
		// The IdP metadata file is required only for server-wide SAML, not when only site SAML is
		// enabled.
		if(pendingSettings.getBoolean(WGSERVER_SAML_ENABLED)){
			AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
					CfsConfigurations.CFS_SAML_IDPMETADATA_CONFIG,
					WGSERVER_SAML_IDPMETADATA_FILE,
					pendingSettings, "errors.auth.saml.metadata.file_not_found");
		}
		
		// Test that if logout is enabled, a logout redirect URL specified
		if (pendingSettings.getBoolean(WGSERVER_SAML_LOGOUT_ENABLED)) {
			// A logout redirect URL is required only when logout is enabled in the merged
			// settings.
			AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
					"errors.auth.saml.required_logouturl_missing",
					pendingSettings.getString(WGSERVER_SAML_LOGOUT_REDIRECT_URL));
		}
	}
	
	/**
	 * Produces the service provider metadata XML for the given generated configuration version and
	 * returns its path under the temp directory. Failures while reading the config, checking the
	 * cert, downloading it or loading its content are all reported as metadata.file_not_found. The
	 * entity id and return URL checks sit outside that try, so their own errors reach the caller
	 * unwrapped. Rendering failures are reported as metadata.generate.
	 */
	public Path generateMetaDataXmlFile(String configVersion) throws Exception{
		// Use SP entity id and return URL to create its metadata xml file
		IConfigurationSettings pendingSettings = null;
		try {
			// Works on newCopy() of the generated configuration, so the path and cert content
			// written into it below stay in this local object.
			pendingSettings = m_generatedConfigurationReader
					.readGeneratedConfig(configVersion).newCopy();
			
			// Test that required files are present and accessible
			AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
					CfsConfigurations.CFS_SAML_CERT_CONFIG,
					WGSERVER_SAML_CERT_FILE,
					pendingSettings, "errors.auth.saml_cert_file_not_found");
			
			//Download the cert file required for generation of metadata file
			downloadCFSFileIfNecessary(pendingSettings, WGSERVER_SAML_CERT_FILE);
			// Runs after the download, when the settings already map the cert key to the local
			// path of the downloaded file.
			AppConfigUtils.setSamlCertContent(pendingSettings);
		} catch (Exception e) {
			throw new AuthenticationConfigurationRestException(
					"errors.auth.saml.metadata.file_not_found", e);
		}
		
		// Test that required settings have non-empty values
		AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
				"errors.auth.saml.required_entityid_missing", pendingSettings
						.getString(WGSERVER_SAML_ENTITYID));
		AuthenticationConfigurationValidationHelper.validateRequiredFieldPresent(
				"errors.auth.saml.required_returnurl_missing",
				pendingSettings.getString(WGSERVER_SAML_RETURNURL));
		
		//Generate the SP metadata xml file from its template
		Map<Path, Path> templateToTargetMapping = new HashMap<>();
		try {
			// The target name is fixed, so every call writes to the same file in the temp
			// directory.
			Path targetPath = m_serviceEnvironment
					.getTempDir().resolve("samlspmetadata.xml");
			templateToTargetMapping.put(m_serviceEnvironment
					.getConfigTemplatesSourceDir().resolve("vizportal")
					.resolve("samlspmetadata.xml.ftl"), targetPath);
			// Renders the template with the bootstrap configuration and the pending settings,
			// which now hold the cert content and the entity id and return URL checked above.
			m_templFileProcessor.generateConfigFiles(
					new BootstrapConfigurationBuilder(
							m_serviceEnvironment).build(),
							pendingSettings, templateToTargetMapping);
			s_logger.info("Successfully generated SAML metadata file: "+targetPath.toString());
			return targetPath;
		} catch (Exception e) {
			throw new AuthenticationConfigurationRestException(
					"errors.auth.saml.metadata.generate", e);
		}
	}

	/**
	 * Fetches the file named by the file service id stored under destKey's paired key into the
	 * temp metadata-gen-temp directory, then replaces destKey's value in settings with that local
	 * path. The file store settings, host locator and client pool are built fresh on each call
	 * from the given settings.
	 */
	private void downloadCFSFileIfNecessary(IConfigurationSettings settings,
			String destKey) throws Exception {
		final IFileStoreSettings fsSettings = new ClientServiceCFSSettings(settings,
				m_serviceEnvironment);
		final HostLocator hostLocator = new HostLocator(fsSettings,
				new ZkConnectionProvider(fsSettings), new ZkFolderPath(
						fsSettings));
		FileDownloader  downloader = new FileDownloader(hostLocator,
		   new FileStoreClientPool(fsSettings),fsSettings);
	
		String fileId = settings.getString(getClientFileServiceKey(destKey).get());
		// The local file is named after the file service id itself, for example
		// <temp>/metadata-gen-temp/<fileId>.
		File configTarget = new File(m_serviceEnvironment.getTempDir().resolve("metadata-gen-temp").resolve(fileId).toString());
		// Because the target is deleted just before the check below, !configTarget.exists() is
		// true and the download runs on every call.
		Files.deleteIfExists(configTarget.toPath());
		// The expected hash is carried inside the file id and is extracted by
		// ConfigurationFileServiceHelper.
		String hash = ConfigurationFileServiceHelper.getHashFromFileId(fileId);

		if (!configTarget.exists() ||
				!configTarget.canRead() ||
				!ConfigurationFileServiceHelper.isHashOfFile(configTarget, hash)) {
			Files.deleteIfExists(configTarget.toPath());
			// Downloads the entry named after the file id from the "configuration" folder into the
			// target's parent directory, so the result lands at configTarget.
			downloader.downloadFolder(configTarget.getName(),
				"configuration", configTarget.getParent().toString(), null);
		}
		// Later steps such as AppConfigUtils.setSamlCertContent see destKey as a local Path rather
		// than the original value.
		settings.put(destKey, configTarget.toPath());
	}

	@Override
	public Set<String> backingConfigKeys() {
		// Returns the immutable set built in the constructor: the SAML keys plus the three file
		// service keys.
		return m_configKeys;
	}

	@Override
	public boolean isReadOnly() {
		// Reports this entity as writable.
		return false;
	}

	/**
	 * Parse the return URL for the SAML connection and extract attributes we can
	 * derive from the return URL (domain, protocol, and port number).  Puts the parsed
	 * values in the given configuration settings
	 * @throws AuthenticationConfigurationRestException if cannot parse returnUrl as a URL
	 */
	@VisibleForTesting
	public void parseReturnUrl(IConfigurationSettings userSettings, String returnUrl) {
		// The URL constructor throws MalformedURLException for an unknown scheme or bad syntax;
		// only that is turned into the invalid-returnurl REST error.
		URL url;
		// port keeps the explicit port from the URL and stays -1 when none is given, even after a
		// default of 80 or 443 is written to settings, which decides the return URL handling at
		// the end.
		int port = -1;
		try {
			url = new URL(returnUrl);
			String protocol = url.getProtocol();
			// A protocol other than http or https writes no protocol key, and with no explicit
			// port it also writes no port key, since neither default branch matches.
			if (protocol != null && (protocol.equals("http") || protocol.equals("https"))) {
				// Valid protocol was specified.
				ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_PROTOCOL,
						protocol);
			}

			// Extract the host name from the URL, without a leading "www."
			String hostname = url.getHost();
			ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_DOMAIN, hostname.startsWith("www.") ? hostname.substring(4) : hostname);

			// Extract port number
			port = url.getPort();
			if (port == -1) {
				// Port number was not specified.  For https, port will default to
				//  443, and for http, it will default to 80.
				if (protocol.equals("https")) {
					ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_PORT,
							443);
				}
				else if (protocol.equals("http")) {
					ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_PORT,
							80);
				}
			}
			else {
				// Port limits come from ServicePortsService. An out-of-range port throws
				// ValidationException, which the MalformedURLException catch below does not
				// handle, so it reaches the caller unchanged.
				if (port < ServicePortsService.MIN_PORT || port > ServicePortsService.MAX_PORT) {
					throw new ValidationException("Invalid port specified in the Return URL");
				} else {
					// Valid port was specified explicitly.
					ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_PORT,
							port);
				}
			}

			//If the return url is with default port, we will just set the base url (by removing port) in returnurl
			if (port == 80 || port == 443) {
				StringBuilder returnUrlWithoutPort = new StringBuilder(
						protocol + "://" + hostname);
				ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_RETURNURL,
						returnUrlWithoutPort.toString());
			} else {
				// no changes to return url
				ServiceUtils.setIfPresent(userSettings, WGSERVER_SAML_RETURNURL,
						returnUrl);
			}
		} catch (MalformedURLException e) {
			throw new AuthenticationConfigurationRestException(
					"errors.auth.saml.invalid.returnurl",WGSERVER_SAML_RETURNURL);
		}
	}

	/**
	 * For a given config key, return the corresponding key that's used by
	 * Client File Service (CFS).
	 * @param configKey TSM config key to retrieve CFS config key for.
	 * @return Matching CFS config key if one exists.  Otherwise empty.
	 */
	@Override
	public Optional<String> getClientFileServiceKey(String configKey) {
		// Switching on a null String throws NullPointerException, so callers must pass a non-null
		// key. Keys without a paired file service key return empty.
		switch (configKey) {
			case WGSERVER_SAML_CERT_FILE:
				return Optional.of(CfsConfigurations.CFS_SAML_CERT_CONFIG.toString());
			case WGSERVER_SAML_KEY_FILE:
				return Optional.of(CfsConfigurations.CFS_SAML_KEY_CONFIG.toString());
			case WGSERVER_SAML_IDPMETADATA_FILE:
				return Optional.of(CfsConfigurations.CFS_SAML_IDPMETADATA_CONFIG.toString());
			default:
				return Optional.empty();
		}
	}

	@Override
	public Optional<IConfigurationSettings> processEntityFile(String configKey,
			File file, String originalFileName) throws Exception {
		// Validator limits always come from generated configuration version "0", not from values
		// in the upload request, so new limits take effect here only once they reach that
		// configuration.
		IConfigurationSettings pendingSettings = m_generatedConfigurationReader.readGeneratedConfig("0").newCopy();

		String blocklistedAlgorithms = pendingSettings.getString(WGSERVER_SAML_BLOCKLISTED_DIGEST_ALGORITHMS);

		Set<String> blocklistedCertAlgorithms = new HashSet<>();
		// A null or empty setting leaves an empty blocklist. Otherwise the list is lowercased,
		// trimmed and split on commas with surrounding whitespace: " SHA1 , MD5 " gives {"sha1",
		// "md5"}. Trailing empty parts are dropped by split, and ImmutableSet.copyOf removes
		// duplicates.
		if (StringUtils.isNotEmpty(blocklistedAlgorithms)) {
			blocklistedAlgorithms = blocklistedAlgorithms.toLowerCase().trim();
			blocklistedCertAlgorithms =  ImmutableSet.copyOf(new ArrayList<String>(Arrays.asList(blocklistedAlgorithms.split("\\s*,\\s*"))));
		}

		// Both minimums are assigned to int, so the values from getInteger are unboxed here.
		int minAllowedRsaKeySize = pendingSettings.getInteger(WGSERVER_SAML_MIN_ALLOWED_RSA_KEY_SIZE);
		int minAllowedEllipticCurveSize = pendingSettings.getInteger(WGSERVER_SAML_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE);

		List<CertificateValidator> certValidators = buildCertValidator(blocklistedCertAlgorithms);
		List<KeyValidator> keyValidators = buildKeyValidator(minAllowedRsaKeySize, minAllowedEllipticCurveSize);

		// Each file key gets its own check; any other key passes without validation. A failed
		// check throws, and on success nothing is returned because no settings change comes from
		// the file itself.
		if (configKey.equals(WGSERVER_SAML_CERT_FILE)) {
			validateCertificateFile(file, certValidators, keyValidators);
		} else if (configKey.equals(WGSERVER_SAML_KEY_FILE)) {
			validatePrivateKey(file, pendingSettings, keyValidators);
		} else if (configKey.equals(WGSERVER_SAML_IDPMETADATA_FILE)) {
			validateIdPCertificate(file, certValidators, keyValidators);
		}

		return Optional.empty();
	}

	/**
	 * Collects certificate strings from the metadata with the IdP signing and the IdP encryption
	 * XPath expressions and checks each one with both validator lists. Because extractCerts
	 * returns a HashSet, addAll works on it, and a certificate string listed for both uses is
	 * checked once.
	 */
	private void validateIdPCertificate(File fileToValidate, List<CertificateValidator> certificateValidators, List<KeyValidator> keyValidators) {
		try {
			// check idp signing certificates
			Set<String> certsFromMetadata = extractCerts(fileToValidate, XPathUtils.ExpressionType.IDP_SIGNING_CERTIFICATE);
			// check idp encryption certificates
			certsFromMetadata.addAll(extractCerts(fileToValidate, XPathUtils.ExpressionType.IDP_ENCRYPTION_CERTIFICATE));

			for (String cert : certsFromMetadata) {
				AuthenticationConfigurationValidationHelper.validateCertificateString(cert, certificateValidators, keyValidators);
			}
		} catch (IOException e) {
			// Catch order matters: the specific validator exceptions must come before the final
			// Exception catch, which turns any other failure into IllegalArgumentException.
			throw new AuthenticationConfigurationRestException("errors.auth.file_not_readable", e);
		} catch (CertificateDigestBlocklistException cbe){
			throw new AuthenticationConfigurationRestException("errors.auth.idp_cert_file_signed_incorrectly");
		} catch (RSAKeySizeInvalidException re) {
			// The key and curve sizes are passed as returned by the exception, while
			// validateCertificateFile converts them to strings first.
			throw new AuthenticationConfigurationRestException("errors.auth.saml_cert_file_invalid_key_size", re.getKeySize(), re.getMinAllowedKeySize());
		} catch (EcdsaEllipticCurveSizeInvalidException ee) {
			throw new AuthenticationConfigurationRestException("errors.auth.saml_cert_file_invalid_elliptic_curve_size", ee.getEllipticCurveSize(), ee.getMinAllowedEllipticCurveSize());
		} catch (Exception e) {
			throw new IllegalArgumentException("Exception while reading certificate from IdP Metadata",e);
		}
	}

	/**
	 * The passphrase comes from the generated configuration read in processEntityFile, not from
	 * the uploaded file or request.
	 */
	private void validatePrivateKey(File file, IConfigurationSettings pendingSettings, List<KeyValidator> keyValidators) {
		String passphrase = pendingSettings.getString(WGSERVER_SAML_KEY_PASSPHRASE);

		try {
			AuthenticationConfigurationValidationHelper.validatePrivateKey(file, passphrase, keyValidators);
		} catch (RSAKeySizeInvalidException rsae) {
			// The key sizes are turned into strings and passed as message parameters, for example
			// {"1024", "2048"} for a 1024-bit key when the minimum is 2048.
			Object[] params = { String.valueOf(rsae.getKeySize()), String.valueOf(rsae.getMinAllowedKeySize()) };
			throw new AuthenticationConfigurationRestException("errors.auth.saml_key_file_invalid_key_size", params);
		} catch (EcdsaEllipticCurveSizeInvalidException ee) {
			throw new AuthenticationConfigurationRestException("errors.auth.saml_key_file_invalid_elliptic_curve_size", ee.getEllipticCurveSize(), ee.getMinAllowedEllipticCurveSize());
		} catch (Exception e) {
			// Any other failure, such as a wrong passphrase or an unreadable key, is reported as
			// IllegalArgumentException with the cause attached.
			throw new IllegalArgumentException("Failed to parse and/or validate the private key", e);
		}
	}

	/**
	 * Checks the uploaded certificate file with the digest validator and the key size validators,
	 * turning size and blocklist failures into REST errors with localized message keys.
	 */
	private void validateCertificateFile(File file, List<CertificateValidator> certValidators, List<KeyValidator> keyValidators) {
		try {
			AuthenticationConfigurationValidationHelper.validateCertificate(file, certValidators, keyValidators);
		} catch (RSAKeySizeInvalidException re) {
			throw new AuthenticationConfigurationRestException("errors.auth.saml_cert_file_invalid_key_size", String.valueOf(re.getKeySize()),
				String.valueOf(re.getMinAllowedKeySize()));
		} catch (EcdsaEllipticCurveSizeInvalidException ee) {
			throw new AuthenticationConfigurationRestException("errors.auth.saml_cert_file_invalid_elliptic_curve_size",
				String.valueOf(ee.getEllipticCurveSize()), String.valueOf(ee.getMinAllowedEllipticCurveSize()));
		} catch (CertificateDigestBlocklistException cbe){
			throw new AuthenticationConfigurationRestException("errors.auth.saml_cert_file_signed_incorrectly");
		} catch (Exception e) {
			throw new IllegalArgumentException("Either the certificate validation failed or certificate is not in the right format", e);
		}
	}

	private static Set<String> extractCerts(File idpMetadataFile, XPathUtils.ExpressionType expressionType) throws IOException {
		// try-with-resources closes the stream even when XPath evaluation throws.
		try (InputStream inputStream = new FileInputStream(idpMetadataFile)) {
			// The XPath result is requested as a raw List and copied into a HashSet, which removes
			// duplicate certificate strings and gives the caller a set it can add to.
			return new HashSet<>(XPathUtils.getXPathValueFromStream(inputStream, expressionType, List.class));
		}
	}

	/**
	 * Builds a one-element list holding the digest algorithm validator for the given lowercased
	 * blocklist.
	 */
	private static List<CertificateValidator> buildCertValidator(Set<String> blocklistedCertAlgorithms){
		CertificateDigestAlgorithmValidator validator = new CertificateDigestAlgorithmValidator(blocklistedCertAlgorithms);
		List<CertificateValidator> certValidators = new ArrayList<>();
		certValidators.add(validator);

		return certValidators;
	}

	/**
	 * Builds a list with the elliptic curve size validator first and the RSA key size validator
	 * second, each set with its minimum from the configuration.
	 */
	private static List<KeyValidator> buildKeyValidator(int minAllowedRsaKeySize, int minAllowedEllipticCurveSize){
		List<KeyValidator> keyValidators = new ArrayList<>();

		RsaKeySizeValidator rsaKeySizeValidator = new RsaKeySizeValidator(minAllowedRsaKeySize);
		EcdsaEllipticCurveSizeValidator ellipticCurveSizeValidator = new EcdsaEllipticCurveSizeValidator(minAllowedEllipticCurveSize);

		keyValidators.add(ellipticCurveSizeValidator);
		keyValidators.add(rsaKeySizeValidator);

		return keyValidators;
	}
}
