/*
 * Converts between a mutual SSL settings view model and flat ssl.* configuration settings, and
 * checks both pending settings and uploaded CA certificate files. fromKeys builds a full entity
 * from every key, fromKeysPartialForDiff sets only fields whose keys are present, and toKeys goes
 * the other way through ServiceUtils.setIfPresent. validate merges toKeys output into a copy of
 * the given settings before checking client certificate rules, while processEntityFile checks an
 * uploaded CA certificate against key size minimums read from the generated configuration.
 * getClientFileServiceKey links the CA certificate and revocation file keys to client file service
 * ids, and the constructor and all three mappers rely on it. The key passphrase is masked with a
 * placeholder on the way out, and that placeholder is dropped on the way in.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.collect.ImmutableSet;
import com.vallalor.certificates.validation.exceptions.EcdsaEllipticCurveSizeInvalidException;
import com.vallalor.certificates.validation.exceptions.RSAKeySizeInvalidException;
import com.vallalor.certificates.validators.CertificateValidator;
import com.vallalor.certificates.validators.KeyValidator;
import com.vallalor.certificates.validators.impl.EcdsaEllipticCurveSizeValidator;
import com.vallalor.certificates.validators.impl.RsaKeySizeValidator;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.viewmodels.MutualSSLSettingsType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Maps the mutual SSL entity to the flat ssl.* configuration keys and back, and checks pending
 * settings before they are applied.
 */
@Component
public class MutualSSLSettingsService implements IConfigEntityFunctions<MutualSSLSettingsType>
{
    /**
     * Entity id that name() returns.
     */
    public static final String ENTITY_ID = "mutualSSLSettings";

    /**
     * Flat configuration keys for each entity field; the constructor puts every one of them in the
     * backing key set.
     */
    public static final String SSL_PROXY_LOGIN = "ssl.proxy_login";
    public static final String SSL_ENABLED = "ssl.enabled";
    public static final String SSL_CERT_FILE_NAME = "ssl.cert.file_name";
    public static final String SSL_CERT_FILE_BYTES = "ssl.cert.file_bytes";
    public static final String SSL_CACERT_FILE = "ssl.cacert.file";
    public static final String SSL_KEY_FILE_NAME = "ssl.key.file_name";
    public static final String SSL_KEY_FILE_BYTES = "ssl.key.file_bytes";
    public static final String SSL_KEY_PASSPHRASE = "ssl.key.passphrase";
    public static final String SSL_CHAIN_FILE_NAME = "ssl.chain.file_name";
    public static final String SSL_CHAIN_FILE_BYTES = "ssl.chain.file_bytes";
    public static final String SSL_REVOCATION_FILE = "ssl.revocation.file";
    public static final String SSL_REDIRECT = "ssl.redirect";
    public static final String SSL_PORT = "ssl.port";
    public static final String SSL_CLIENT_CERT_LOGIN_REQUIRED = "ssl.client_certificate_login.required";
    public static final String SSL_FALLBACK_TO_PASSWORD = "ssl.client_certificate_login.fallback_to_password";
    public static final String SSL_CLIENT_CERT_MAPPING = "ssl.client_certificate_login.mapping_strategy";
    public static final String SSL_PROTOCOLS = "ssl.protocols";
    public static final String SSL_CIPHERSUITE = "ssl.ciphersuite";
    public static final String SSL_FORCE_HTTPS_FOR_PUBLIC_EMBED = "ssl.force_https_for_public_embed";
    public static final String SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE = "ssl.client_certificate_login.min_allowed.elliptic_curve_size";
    public static final String SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE = "ssl.client_certificate_login.min_allowed.rsa_key_size";

    /**
     * Sent to the client in place of a stored passphrase, and recognised by toKeys when the client
     * sends it back unchanged.
     */
    protected static final String KEY_PASSPHRASE_PLACEHOLDER = "*****";

    /**
     * Built once in the constructor from the 21 key constants plus the two client file service
     * keys, and returned as-is by backingConfigKeys.
     */
    private final ImmutableSet<String> m_configKeys;
    /**
     * Used only by processEntityFile, to read the saved key size minimums.
     */
    private final IGeneratedConfigurationReader m_generatedConfigurationReader;

    /**
     * Spring injects the generated configuration reader through this constructor.
     */
    @Autowired
    public MutualSSLSettingsService(IGeneratedConfigurationReader generatedConfigurationReader)
    {
        m_generatedConfigurationReader = generatedConfigurationReader;
        // The set also holds the client file service keys for the revocation and CA certificate
        // files, so both forms of each file setting count as backing keys. The get() calls cannot
        // fail here because getClientFileServiceKey returns a value for both of these keys.
        m_configKeys = ImmutableSet.of(
            SSL_PROXY_LOGIN,
            SSL_ENABLED,
            SSL_CERT_FILE_NAME,
            SSL_CERT_FILE_BYTES,
            SSL_CACERT_FILE,
            SSL_KEY_FILE_NAME,
            SSL_KEY_FILE_BYTES,
            SSL_KEY_PASSPHRASE,
            SSL_CHAIN_FILE_NAME,
            SSL_CHAIN_FILE_BYTES,
            SSL_REVOCATION_FILE,
            SSL_REDIRECT,
            SSL_PORT,
            SSL_CLIENT_CERT_LOGIN_REQUIRED,
            SSL_FALLBACK_TO_PASSWORD,
            SSL_CLIENT_CERT_MAPPING,
            SSL_PROTOCOLS,
            SSL_CIPHERSUITE,
            SSL_FORCE_HTTPS_FOR_PUBLIC_EMBED,
            SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE,
            SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE,
            getClientFileServiceKey(SSL_REVOCATION_FILE).get(),
            getClientFileServiceKey(SSL_CACERT_FILE).get()
        );
    }

    public String name()
    {
        return ENTITY_ID;
    }

    /**
     * Reads every mapped field whether or not its key exists. It reads the client file service ids
     * for the two files but not the ssl.cacert.file, ssl.revocation.file or any *.file_bytes keys.
     * A null settings argument returns null instead of throwing.
     */
    @Override
    public MutualSSLSettingsType fromKeys(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }
        MutualSSLSettingsType rval = new MutualSSLSettingsType();
        rval.setProxyLogin(settings.getBoolean(SSL_PROXY_LOGIN));
        rval.setSSLEnabled(settings.getBoolean(SSL_ENABLED));
        rval.setCertFileName(settings.getString(SSL_CERT_FILE_NAME));
        rval.setKeyFileName(settings.getString(SSL_KEY_FILE_NAME));
        // The stored passphrase is never returned to the client. Only the placeholder is sent, and
        // only when a passphrase is set, so a null means none is configured.
        rval.setKeyPassphrase(settings.getString(SSL_KEY_PASSPHRASE) != null ? KEY_PASSPHRASE_PLACEHOLDER : null);
        // The chain file field is filled from the chain file name key, not from the chain bytes
        // key.
        rval.setChainFile(settings.getString(SSL_CHAIN_FILE_NAME));
        rval.setRedirect(settings.getBoolean(SSL_REDIRECT));
        rval.setPort(settings.getInteger(SSL_PORT));
        rval.setClientCertRequired(settings.getBoolean(SSL_CLIENT_CERT_LOGIN_REQUIRED));
        rval.setFallbackToPassword(settings.getBoolean(SSL_FALLBACK_TO_PASSWORD));
        rval.setClientCertMapping(settings.getString(SSL_CLIENT_CERT_MAPPING));
        rval.setProtocols(settings.getString(SSL_PROTOCOLS));
        rval.setCipherSuite(settings.getString(SSL_CIPHERSUITE));
        rval.setForceHTTPForPublicEmbed(settings.getBoolean(SSL_FORCE_HTTPS_FOR_PUBLIC_EMBED));

        // Files are reported by their client file service id, not by the ssl.revocation.file and
        // ssl.cacert.file keys.
        rval.setRevocationFileId(settings.getString(getClientFileServiceKey(SSL_REVOCATION_FILE).get()));
        rval.setCaCertFileId(settings.getString(getClientFileServiceKey(SSL_CACERT_FILE).get()));

        rval.setMinAllowedEllipticCurveSize(settings.getInteger(SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE));
        rval.setMinAllowedRsaKeySize(settings.getInteger(SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE));

        return rval;
    }

    /**
     * Unlike fromKeys, a field is set only when its key is in settings, so absent keys leave the
     * field unset. For example, settings holding only ssl.port=8443 give an entity with port 8443
     * and nothing else, apart from the passphrase field set just below.
     */
    @Override
    public MutualSSLSettingsType fromKeysPartialForDiff(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }
        MutualSSLSettingsType rval = new MutualSSLSettingsType();
        // Always set from SSL_KEY_PASSPHRASE being non-null, even outside a containsKey check, and
        // masked the same way as in fromKeys.
        rval.setKeyPassphrase(getKeyPassphraseIfPresent(settings));
        // Each field has its own containsKey guard, so these checks are independent and their
        // order has no effect on the result.
        if (settings.containsKey(SSL_PROXY_LOGIN))
        {
            rval.setProxyLogin(settings.getBoolean(SSL_PROXY_LOGIN));
        }
        if (settings.containsKey(SSL_ENABLED))
        {
            rval.setSSLEnabled(settings.getBoolean(SSL_ENABLED));
        }
        if (settings.containsKey(SSL_CERT_FILE_NAME))
        {
            rval.setCertFileName(settings.getString(SSL_CERT_FILE_NAME));
        }
        if (settings.containsKey(SSL_KEY_FILE_NAME))
        {
            rval.setKeyFileName(settings.getString(SSL_KEY_FILE_NAME));
        }
        if (settings.containsKey(SSL_CHAIN_FILE_NAME))
        {
            rval.setChainFile(settings.getString(SSL_CHAIN_FILE_NAME));
        }
        if (settings.containsKey(SSL_REDIRECT))
        {
            rval.setRedirect(settings.getBoolean(SSL_REDIRECT));
        }
        if (settings.containsKey(SSL_PORT))
        {
            rval.setPort(settings.getInteger(SSL_PORT));
        }
        if (settings.containsKey(SSL_CLIENT_CERT_LOGIN_REQUIRED))
        {
            rval.setClientCertRequired(settings.getBoolean(SSL_CLIENT_CERT_LOGIN_REQUIRED));
        }
        if (settings.containsKey(SSL_FALLBACK_TO_PASSWORD))
        {
            rval.setFallbackToPassword(settings.getBoolean(SSL_FALLBACK_TO_PASSWORD));
        }
        if (settings.containsKey(SSL_CLIENT_CERT_MAPPING))
        {
            rval.setClientCertMapping(settings.getString(SSL_CLIENT_CERT_MAPPING));
        }
        if (settings.containsKey(SSL_PROTOCOLS))
        {
            rval.setProtocols(settings.getString(SSL_PROTOCOLS));
        }
        if (settings.containsKey(SSL_CIPHERSUITE))
        {
            rval.setCipherSuite(settings.getString(SSL_CIPHERSUITE));
        }
        if (settings.containsKey(SSL_FORCE_HTTPS_FOR_PUBLIC_EMBED))
        {
            rval.setForceHTTPForPublicEmbed(settings.getBoolean(SSL_FORCE_HTTPS_FOR_PUBLIC_EMBED));
        }
        // Both calls to getClientFileServiceKey return the same client file service id. The
        // containsKey test and the read below therefore use one key.
        if (settings.containsKey(getClientFileServiceKey(SSL_REVOCATION_FILE).get()))
        {
            rval.setRevocationFileId(settings.getString(getClientFileServiceKey(SSL_REVOCATION_FILE).get()));
        }
        if (settings.containsKey(SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE))
        {
            rval.setMinAllowedEllipticCurveSize(settings.getInteger(SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE));
        }
        if (settings.containsKey(SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE))
        {
            rval.setMinAllowedRsaKeySize(settings.getInteger(SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE));
        }
        if (settings.containsKey(getClientFileServiceKey(SSL_CACERT_FILE).get()))
        {
            rval.setCaCertFileId(settings.getString(getClientFileServiceKey(SSL_CACERT_FILE).get()));
        }
        return rval;
    }

    /**
     * Uses the same masking rule as fromKeys: null when the passphrase key reads as null, and the
     * placeholder otherwise.
     */
    private String getKeyPassphraseIfPresent(IConfigurationSettings settings)
    {
        return settings.getString(SSL_KEY_PASSPHRASE) == null ? null : KEY_PASSPHRASE_PLACEHOLDER;
    }

    /**
     * Builds a fresh settings object containing only the values that setIfPresent accepts. Unlike
     * the readers, it writes both the plain ssl.cacert.file and ssl.revocation.file keys and their
     * client file service id keys. A null entityData throws NullPointerException at the first
     * getter.
     */
    @Override
    public IConfigurationSettings toKeys(MutualSSLSettingsType entityData) throws Exception
    {
        IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        ServiceUtils.setIfPresent(userSettings, SSL_PROXY_LOGIN, entityData.getProxyLogin());
        ServiceUtils.setIfPresent(userSettings, SSL_ENABLED, entityData.getSSLEnabled());
        ServiceUtils.setIfPresent(userSettings, SSL_CERT_FILE_NAME, entityData.getCertFileName());
        ServiceUtils.setIfPresent(userSettings, SSL_CACERT_FILE, entityData.getCaCertFile());
        ServiceUtils.setIfPresent(userSettings, SSL_KEY_FILE_NAME, entityData.getKeyFileName());
        // If the client sends "*****" back unchanged, null is passed here, so the placeholder is
        // never stored as the passphrase. Any other value, such as a new passphrase, is passed
        // through as given.
        ServiceUtils.setIfPresent(userSettings, SSL_KEY_PASSPHRASE,
                KEY_PASSPHRASE_PLACEHOLDER.equals(entityData.getKeyPassphrase()) ? null : entityData.getKeyPassphrase());
        ServiceUtils.setIfPresent(userSettings, SSL_CHAIN_FILE_NAME, entityData.getChainFile());
        ServiceUtils.setIfPresent(userSettings, SSL_REVOCATION_FILE, entityData.getRevocationFile());
        ServiceUtils.setIfPresent(userSettings, SSL_REDIRECT, entityData.getRedirect());
        ServiceUtils.setIfPresent(userSettings, SSL_PORT, entityData.getPort());
        ServiceUtils.setIfPresent(userSettings, SSL_CLIENT_CERT_LOGIN_REQUIRED, entityData.getClientCertRequired());
        ServiceUtils.setIfPresent(userSettings, SSL_FALLBACK_TO_PASSWORD, entityData.getFallbackToPassword());
        ServiceUtils.setIfPresent(userSettings, SSL_CLIENT_CERT_MAPPING, entityData.getClientCertMapping());
        ServiceUtils.setIfPresent(userSettings, SSL_PROTOCOLS, entityData.getProtocols());
        ServiceUtils.setIfPresent(userSettings, SSL_CIPHERSUITE, entityData.getCipherSuite());
        ServiceUtils.setIfPresent(userSettings, SSL_FORCE_HTTPS_FOR_PUBLIC_EMBED, entityData.getForceHTTPForPublicEmbed());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(SSL_REVOCATION_FILE).get(), entityData.getRevocationFileId());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(SSL_CACERT_FILE).get(), entityData.getCaCertFileId());
        // Both minimum sizes are written as given. They are checked only when a CA certificate
        // file is processed, not here.
        ServiceUtils.setIfPresent(userSettings, SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE, entityData.getMinAllowedRsaKeySize());
        ServiceUtils.setIfPresent(userSettings, SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE, entityData.getMinAllowedEllipticCurveSize());
        return userSettings;
    }

    @Override
    public void validate(MutualSSLSettingsType entityData, IConfigurationSettings settingsForValidation) throws Exception
    {
        // Validation works on a copy merged with the incoming entity, so settingsForValidation
        // itself is not changed and the checks see the values as they would be after saving.
        IConfigurationSettings pendingSettings = settingsForValidation.newCopy();
        // toKeys can throw, and that propagates out of validate before any checks run.
        pendingSettings.mergeWith(toKeys(entityData));

        // In the case of SSL we need to validate that the required files are in place before we enable it.
        if (pendingSettings.getBoolean(SSL_CLIENT_CERT_LOGIN_REQUIRED))
        {
            // First confirm that SSL is enabled before we try doing anything.
            if (!pendingSettings.getBoolean(SSL_ENABLED))
            {
                // Raised when the merged settings require client certificate login while SSL is
                // disabled. The auth config and CA file checks below are then skipped.
                throw new AuthenticationConfigurationRestException("errors.auth.mutualssl.requires_ssl");
            }
            // Make sure the authentication configuration is valid before we try doing anything.
            AuthenticationConfigurationValidationHelper.validateAuthConfig(pendingSettings);

            // With Mutual SSL the cacertificate is a required field when client certificates are required.  If it is not present
            // we error and exit.
            AuthenticationConfigurationValidationHelper.validateRequiredConfigFile(
                    CfsConfigurations.CFS_MUTUAL_SSL_CACERT,
                    SSL_CACERT_FILE,
                    pendingSettings,
                    "errors.auth.mutualssl_file_not_found");
        }
    }

    /**
     * Guava's ImmutableSet rejects changes, so callers cannot alter the shared key set.
     */
    @Override
    public Set<String> backingConfigKeys()
    {
        return m_configKeys;
    }

    @Override
    public boolean isReadOnly()
    {
        // Always false, so the entity can be written back through toKeys.
        return false;
    }

    /**
     * Only the CA certificate and revocation file keys have a client file service id. Any other
     * key, for example ssl.cert.file_name, gives an empty Optional. Switching on a null string
     * throws NullPointerException.
     */
    @Override
    public Optional<String> getClientFileServiceKey(String configKey)
    {
        switch (configKey)
        {
            case SSL_CACERT_FILE:
                return Optional.of(CfsConfigurations.CFS_MUTUAL_SSL_CACERT.toString());
            case SSL_REVOCATION_FILE:
                return Optional.of(CfsConfigurations.CFS_MUTUAL_SSL_REVOCATION_FILE.toString());
            default:
                return Optional.empty();
        }
    }

    /**
     * Returns an empty Optional in every case, so file processing never adds settings. It reports
     * problems only by throwing from validateCertificate.
     */
    @Override
    public Optional<IConfigurationSettings> processEntityFile(String configKey, File inputFile,
                                                             String sanitizedFileName) throws Exception
    {
        // The certificate is checked against the currently generated configuration, so the key
        // size minimums are the saved ones, not values sent in the same request.
        IConfigurationSettings currentSettings = m_generatedConfigurationReader.readGeneratedConfig("0");
        // The copy is only read by validateCertificate, so the configuration that was read is not
        // changed.
        IConfigurationSettings pendingSettings = currentSettings.newCopy();

        // Only the CA certificate file is validated. Any other key, including the revocation file,
        // is accepted without checks, and no settings are returned either way.
        if (configKey.equals(SSL_CACERT_FILE))
        {
            // Only the CA certificate file is validated
            validateCertificate(inputFile, pendingSettings);
        }
        return Optional.empty();
    }

    /**
     * Turns key size failures into REST exceptions that carry the actual and minimum sizes. Any
     * other validation failure becomes an IllegalArgumentException.
     */
    private void validateCertificate(File inputFile, IConfigurationSettings pendingSettings)
    {
        // getInteger is unboxed into int here, so both minimum size keys must be present in the
        // generated configuration.
        int minAllowedRsaKeySize = pendingSettings.getInteger(SSL_CLIENT_CERT_MIN_ALLOWED_RSA_KEY_SIZE);
        int minAllowedEllipticCurveSize = pendingSettings.getInteger(SSL_CLIENT_CERT_MIN_ALLOWED_ELLIPTIC_CURVE_SIZE);

        // Provide all required key and certificate validators
        List<KeyValidator> keyValidators = buildKeyValidator(minAllowedRsaKeySize, minAllowedEllipticCurveSize);
        // No certificate-level validators are supplied. Only the key size checks apply.
        List<CertificateValidator> certificateValidators = new ArrayList<>();

        try
        {
            // The two specific catches have to come before catch(Exception), or Java rejects them
            // as unreachable. Exceptions thrown from these catch blocks are not caught by the
            // later catch.
            AuthenticationConfigurationValidationHelper.validateCertificate(inputFile, certificateValidators, keyValidators);
        }
        catch(RSAKeySizeInvalidException re)
        {
            // Example: an RSA key of 1024 bits with a minimum of 2048 passes the message arguments
            // "1024" and "2048".
            throw new AuthenticationConfigurationRestException("errors.auth.ssl_cert_file_invalid_key_size",
                    String.valueOf(re.getKeySize()), String.valueOf(re.getMinAllowedKeySize()));
        }
        catch(EcdsaEllipticCurveSizeInvalidException ee)
                {
                // The curve size and its minimum are passed as strings, in the same order as for
                // the RSA case.
                throw new AuthenticationConfigurationRestException("errors.auth.ssl_cert_file_invalid_elliptic_curve_size",
                        String.valueOf(ee.getEllipticCurveSize()), String.valueOf(ee.getMinAllowedEllipticCurveSize()));
                }
        catch(Exception e)
        {
            // The original exception is kept as the cause, so format and parse errors can still be
            // told apart in logs.
            throw new IllegalArgumentException("Either the certificate validation failed or certificate is not in the right format", e);
        }
    }

    /**
     * Both validators are always included, one for elliptic curve keys and one for RSA keys.
     */
    private static List<KeyValidator> buildKeyValidator(int minAllowedRsaKeySize, int minAllowedEllipticCurveSize)
    {
        List<KeyValidator> keyValidators = new ArrayList<>();
        // Each validator takes its own minimum. Swapping the two arguments would check RSA keys
        // against the curve size and the reverse.
        RsaKeySizeValidator rsaKeySizeValidator = new RsaKeySizeValidator(minAllowedRsaKeySize);
        EcdsaEllipticCurveSizeValidator ellipticCurveSizeValidator = new EcdsaEllipticCurveSizeValidator(minAllowedEllipticCurveSize);
        // The list holds the elliptic curve validator first and the RSA validator second.
        keyValidators.add(ellipticCurveSizeValidator);
        keyValidators.add(rsaKeySizeValidator);
        return keyValidators;
    }
}
