/*
 * Defines string resource keys for authentication, identity store, LDAP search, SAML, OpenID,
 * SMTP, password policy, SSL and OAuth configuration errors, plus an exception that hands a
 * response code, a summary key, a detail key and optional cause and message arguments to
 * RestException. Every constructor that takes a response code runs it through retrieveSummaryKey,
 * so one detail key can appear under different summaries. The constructor without a code fixes it
 * to AUTH_CONFIG_ERROR and the default summary. The keys are plain strings, so nothing ties a
 * detail key to the response code it is thrown with.
 */
package com.elverel.tabadmin.webapp.exceptions;

import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;

/**
 * Base for authentication configuration errors. Each constant is a resource key; the detail key
 * picks the message and the summary key is chosen from the response code.
 */
public class AuthenticationConfigurationRestException extends RestException {

    /**
     * Default summary, used when the response code has no summary key of its own in
     * retrieveSummaryKey.
     */
    public static final String SUMMARY_KEY = "errors.auth.summary";

    // summaries
    public static final String IDENTITY_STORE_ERROR = "errors.auth.identity.summary";
    /**
     * Shares its name with a response code constant; retrieveSummaryKey returns this key when
     * given that code.
     */
    public static final String LDAP_SEARCH_ERROR = "errors.auth.ldap.summary";

    // Authentication configuration errors
    public static final String REQUIRED_CONFIG_MISSING =
            "errors.auth.required_config_missing";

    /**
     * Each key below is passed as the detail key; the summary never comes from these constants.
     */
    public static final String CONFIG_FILE_NOT_READABLE =
            "errors.auth.file_not_readable";

    public static final String MULTIPLE_EXTERNAL_AUTH_TYPES =
            "errors.auth.multiple_external_auth_types";

    public static final String SSPI_COMPATIBLE_ONLY_WITH_AD =
            "errors.auth.sspi.compat_only_with_ad";

    public static final String OPENID_COMPATIBLE_ONLY_WITH_LOCAL =
            "errors.auth.openid.compat_only_with_local";
    public static final String OPENID_METADATA_MISSING =
            "errors.auth.openid.metadata_missing";
    public static final String OPENID_CLIENTID_MISSING =
            "errors.auth.openid.required_clientid_missing";
    public static final String OPENID_CLIENT_SECRET_MISSING =
            "errors.auth.openid.required_client_secret_missing";
    public static final String OPENID_EXTERNAL_URL_MISSING =
            "errors.auth.openid.required_external_url_missing";

    public static final String SITE_SAML_COMPATIBLE_ONLY_WITH_LOCAL =
            "errors.auth.site_saml.compat_only_with_local";

    /**
     * Both SAML metadata keys sit under errors.auth.saml.metadata with a dot, unlike the
     * underscore form used by the SAML certificate and key file keys further down.
     */
    public static final String SAML_METADATA_FILE_NOT_FOUND =
            "errors.auth.saml.metadata.file_not_found";
    public static final String SAML_METADATA_FILE_GENERATION_FAILURE =
            "errors.auth.saml.metadata.generate";

    /**
     * These two use errors.auth.saml_ and errors.auth.idp_ prefixes with underscores, so a search
     * for errors.auth.saml. will not find them.
     */
    public static final String SAML_CERT_FILE_SIGNED_INCORRECTLY = "errors.auth.saml_cert_file_signed_incorrectly";
    public static final String SAML_IDP_METADATA_CERTS_SIGNED_INCORRECTLY = "errors.auth.idp_cert_file_signed_incorrectly";

    public static final String MUTUAL_SSL_REQUIRES_SSL =
            "errors.auth.mutualssl.requires_ssl";
    public static final String MUTUAL_SSL_FILE_NOT_FOUND =
            "errors.auth.mutualssl_file_not_found";

    // Test identity store errors.

    // Initialization errors:
    public static final String IDENTITY_STORE_NOT_SET =
            "errors.auth.identity.not_set";
    /**
     * Groups with IDENTITY_STORE_NOT_SET under the errors.auth.identity prefix even though the
     * name does not start with IDENTITY_STORE.
     */
    public static final String OPERATION_UNSUPPORTED_LDAP_ONLY =
            "errors.auth.identity.operation_unsupported_ldap_only";

    // Runtime errors
    public static final String IDENTITY_STORE_INVALID_CREDENTIALS =
            "errors.auth.identity.invalid_credentials";
    public static final String IDENTITY_STORE_FILTER_ERROR =
            "errors.auth.identity.filter_error";
    public static final String IDENTITY_STORE_NO_SUCH_ATTRIBUTE =
            "errors.auth.identity.no_such_attribute";
    public static final String IDENTITY_STORE_SERVER_DOWN =
            "errors.auth.identity.server_down";
    public static final String IDENTITY_STORE_CONFIG_ERROR =
            "errors.auth.identity.configuration";
    public static final String IDENTITY_STORE_AUTH_NOT_SUPPORTED =
            "errors.auth.identity.auth_not_supported";
    public static final String IDENTITY_STORE_IMPARTIAL_RESULTS =
            "errors.auth.identity.impartial_results";
    public static final String IDENTITY_STORE_LDAP_REFERRAL =
            "errors.auth.identity.ldap_referral";
    public static final String IDENTITY_STORE_DYNAMIC_BIND_FAILED =
            "errors.auth.identity.dynamic_bind";
    public static final String IDENTITY_STORE_NO_DC_FOUND =
            "errors.auth.identity.no_domain_controller";
    public static final String IDENTITY_STORE_SORT_ERROR =
            "errors.auth.identity.ldap_sort";

    //Kerberos Config Errors
    public static final String IDENTITY_STORE_KERB_CONFIG_MISSING =
            "errors.auth.identity.kerb_config_missing";
    /**
     * The Kerberos keys live under errors.auth.identity, the same namespace as the runtime
     * identity store keys above.
     */
    public static final String IDENTITY_STORE_KERB_FILE_NOT_FOUND =
            "errors.auth.identity.kerb_file_not_found";
    public static final String IDENTITY_STORE_KERB_FILE_NOT_READABLE =
            "errors.auth.identity.kerb_file_not_readable";

    // Test search errors
    public static final String IDENTITY_STORE_USER_NOT_FOUND =
            "errors.auth.ldap.user_not_found";
    /**
     * Despite the IDENTITY_STORE prefix in the names, these search keys use errors.auth.ldap, the
     * same prefix as the LDAP_SEARCH_ERROR summary.
     */
    public static final String IDENTITY_STORE_GROUP_NOT_FOUND =
            "errors.auth.ldap.group_not_found";
    public static final String IDENTITY_STORE_NON_UNIQUE_USER =
            "errors.auth.ldap.non_unique_user";
    public static final String IDENTITY_STORE_NON_UNIQUE_GROUP =
            "errors.auth.ldap.non_unique_group";
    public static final String IDENTITY_STORE_SSL_HANDSHAKE_ERROR =
            "errors.auth.ldap.ssl_handshake_error";

    public static final String SAML_INVALID_RETURN_URL = "errors.auth.saml.invalid.returnurl";
    public static final String SAML_ENTITY_ID_MISSING = "errors.auth.saml.required_entityid_missing";
    public static final String SAML_RETURNURL_MISSING = "errors.auth.saml.required_returnurl_missing";
    public static final String SAML_LOGOUT_URL_MISSING = "errors.auth.saml.required_logouturl_missing";

    /**
     * SAML certificate and key file keys use errors.auth.saml_ with an underscore; key size and
     * elliptic curve size have separate keys for both the certificate and the key file.
     */
    public static final String SAML_CERT_FILE_NOT_FOUND = "errors.auth.saml_cert_file_not_found";
    public static final String SAML_KEY_FILE_NOT_FOUND = "errors.auth.saml_key_file_not_found";
    public static final String SAML_CERT_FILE_INVALID_KEY_SIZE = "errors.auth.saml_cert_file_invalid_key_size";
    public static final String SAML_CERT_FILE_INVALID_CURVE_SIZE = "errors.auth.saml_cert_file_invalid_elliptic_curve_size";
    public static final String SAML_KEY_FILE_INVALID_KEY_SIZE = "errors.auth.saml_key_file_invalid_key_size";
    public static final String SAML_KEY_FILE_INVALID_CURVE_SIZE = "errors.auth.saml_key_file_invalid_elliptic_curve_size";

    /**
     * Uses errors.auth.openid_ with an underscore, while the other OpenID keys use
     * errors.auth.openid with a dot.
     */
    public static final String OPENID_STATIC_FILE_NOT_FOUND = "errors.auth.openid_static_file_not_found";
    /**
     * These keys hold a doubled dot, so renaming them means matching the resource file key exactly
     * as written.
     */
    public static final String SMTP_SERVER_MISSING = "errors.smtp..required_server_missing";
    public static final String SMTP_FROM_ADDRESS_MISSING = "errors.smtp..required_from_address_missing";
    public static final String SMTP_TARGET_ADDRESS_MISSING = "errors.smtp..required_target_addresses_missing";

    /**
     * All three password policy keys share errors.auth.local.policies; renaming one means editing
     * the resource file to match.
     */
    public static final String MAX_PASSWORD_LENGTH_LESS_THAN_MIN = "errors.auth.local.policies.max_password_less_than_min";
    public static final String MIN_PASSWORD_LENGTH_INVALID = "errors.auth.local.policies.min_password_length_invalid";
    public static final String MAX_PASSWORD_LENGTH_INVALID = "errors.auth.local.policies.max_password_length_invalid";

    /**
     * Same four-way split as the SAML size keys, differing only in the ssl_ prefix, so a resource
     * lookup for one family never picks up the other.
     */
    public static final String SSL_CERT_FILE_INVALID_KEY_SIZE = "errors.auth.ssl_cert_file_invalid_key_size";
    public static final String SSL_CERT_FILE_INVALID_CURVE_SIZE = "errors.auth.ssl_cert_file_invalid_elliptic_curve_size";
    public static final String SSL_KEY_FILE_INVALID_KEY_SIZE = "errors.auth.ssl_key_file_invalid_key_size";
    public static final String SSL_KEY_FILE_INVALID_CURVE_SIZE = "errors.auth.ssl_key_file_invalid_elliptic_curve_size";

    /**
     * Both keys sit under errors.auth.oauth.external_authorization_server and must match that full
     * path in the resource file.
     */
    public static final String OAUTH_EAS_ISSUER_URL_MISSING =
            "errors.auth.oauth.external_authorization_server.required_issuerurl_missing";
    public static final String OAUTH_EAS_INVALID_ISSUER_URL =
            "errors.auth.oauth.external_authorization_server.invalid_issuerurl";


    /**
     * Always uses AUTH_CONFIG_ERROR with the default summary, whatever detail key is passed.
     */
    public AuthenticationConfigurationRestException(final String detailKeyResourceName,
            final Object... args) {
        // Even a detail key from the identity store or LDAP search groups gets SUMMARY_KEY here;
        // to get those summaries, use a constructor that takes the response code.
        super(RestApiErrorResponseCode.AUTH_CONFIG_ERROR, SUMMARY_KEY, detailKeyResourceName, args);
    }

    /**
     * The summary key follows the response code, so the same detail key can appear under a
     * different summary.
     */
    public AuthenticationConfigurationRestException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName) {
        // For example, code LDAP_SEARCH_ERROR with IDENTITY_STORE_USER_NOT_FOUND gives summary
        // errors.auth.ldap.summary and detail errors.auth.ldap.user_not_found.
        super(errorResponseCode, retrieveSummaryKey(errorResponseCode), detailKeyResourceName);
    }


    /**
     * The varargs fill placeholders in the detail message, in order.
     */
    public AuthenticationConfigurationRestException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName,
            final Object... args) {
        super(errorResponseCode, retrieveSummaryKey(errorResponseCode), detailKeyResourceName, args);
    }

    /**
     * Keeps the underlying failure as the cause while the message still comes from the resource
     * keys.
     */
    public AuthenticationConfigurationRestException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName,
            final Throwable cause) {
        // A Throwable passed as the third argument picks this overload over the varargs one,
        // because Java prefers a non-varargs match, so the cause is never treated as a message
        // argument.
        super(errorResponseCode, retrieveSummaryKey(errorResponseCode), detailKeyResourceName, cause);
    }

    /**
     * Cause and message arguments together; the summary is still derived from the response code.
     */
    public AuthenticationConfigurationRestException(final RestApiErrorResponseCode errorResponseCode,
            final String detailKeyResourceName,
            final Throwable cause,
            final Object... args) {
        // The cause must come before the message arguments; a Throwable placed inside args is
        // passed on as an ordinary argument, not as the cause.
        super(errorResponseCode, retrieveSummaryKey(errorResponseCode), detailKeyResourceName, cause, args);
    }

    /**
     * Maps a response code to its summary key. Any code not listed, AUTH_CONFIG_ERROR among them,
     * falls back to SUMMARY_KEY. A code added to the enum needs a case here to get its own
     * summary.
     */
    private static String retrieveSummaryKey(RestApiErrorResponseCode errorResponseCode) {
        // The switch runs while the super call's arguments are built, so a null response code
        // throws NullPointerException before RestException is constructed.
        switch (errorResponseCode) {
            // In a switch on an enum, the case label names the RestApiErrorResponseCode constant,
            // while the returned name resolves to this class's String field of the same name.
            case IDENTITY_STORE_ERROR:
                return IDENTITY_STORE_ERROR;
            // Example: code LDAP_SEARCH_ERROR returns "errors.auth.ldap.summary", and
            // IDENTITY_STORE_ERROR returns "errors.auth.identity.summary".
            case LDAP_SEARCH_ERROR:
                return LDAP_SEARCH_ERROR;
            // Any other code, AUTH_CONFIG_ERROR included, gets "errors.auth.summary", the key the
            // detail-only constructor also uses.
            default:
                return SUMMARY_KEY;
        }
    }
}
