/*
 * Converts identity-store settings between a flat key/value IConfigurationSettings map and the
 * IdentityStoreType view model, in full (fromKeys), in a presence-only form for diffs
 * (fromKeysPartialForDiff) and back (toKeys). Validation merges the pending entity's keys over a
 * copy of the current settings. For the activedirectory type it then contacts the directory,
 * either through an ILdapSearchService loaded by reflection or, on Windows, through TabWinLDAP.
 * When the bind is gssapi, the Kerberos config and keytab are first downloaded into a temp folder,
 * the settings copy is repointed at them, and the files are deleted once the check finishes. The
 * user and group lookups follow the same prepare, search, clean-up sequence against the generated
 * config of a given version. Every directory failure is routed through
 * getLdapSearchServiceException, which turns LDAP error codes into REST errors with message keys.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.sun.jna.Platform;
import com.vallalor.core.config.IAppConfig;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.exceptions.IErrorCode;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapErrorCode;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.cfs.ClientServiceCFSSettings;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.util.ConfigurationFileServiceHelper;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.AppFacade;
import com.elverel.tabadmin.webapp.config.IConfigurationStore;
import com.elverel.tabadmin.webapp.config.IGeneratedConfigurationReader;
import com.elverel.tabadmin.webapp.exceptions.AuthenticationConfigurationRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.exceptions.ValidationException;
import com.elverel.tabadmin.webapp.viewmodels.DomainFamilyType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalGroupType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalUserType;
import com.elverel.tabadmin.webapp.viewmodels.IdentityStoreSchemaType;
import com.elverel.tabadmin.webapp.viewmodels.IdentityStoreType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tdfs.client.FileDownloader;
import com.elverel.tdfs.client.FileStoreClientPool;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.winldap.dll.TabWinLDAP;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring builds this component by constructor injection. Every field is final and set once there;
 * per-call work mutates only settings copies, never shared state.
 */
@Component
public class IdentityStoreService implements IConfigEntityFunctions<IdentityStoreType>
{
    /**
     * Flat configuration keys that the conversions read and write. Every WGSERVER_ constant below
     * is also listed in m_configKeys.
     */
    public static final String WGSERVER_AUTHENTICATE = "wgserver.authenticate";
    public static final String WGSERVER_DIRECTORY_TYPE = "wgserver.domain.directoryservice.type";
    public static final String WGSERVER_DOMAIN_FQDN = "wgserver.domain.fqdn";
    public static final String WGSERVER_DOMAIN_DEFAULT = "wgserver.domain.default";
    public static final String WGSERVER_DOMAIN_NICKNAME = "wgserver.domain.nickname";
    public static final String WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION = "wgserver.domain.allow_insecure_connection";
    public static final String WGSERVER_LDAP_ROOT = "wgserver.domain.ldap.root";
    public static final String WGSERVER_LDAP_HOSTNAME = "wgserver.domain.ldap.hostname";
    public static final String WGSERVER_LDAP_PORT = "wgserver.domain.port";
    public static final String WGSERVER_LDAP_SSL_PORT = "wgserver.domain.ssl_port";
    public static final String WGSERVER_LDAP_BIND = "wgserver.domain.ldap.bind";
    public static final String WGSERVER_LDAP_STARTTLS_ENABLED = "wgserver.domain.ldap.starttls.enabled";
    public static final String WGSERVER_DOMAIN_USERNAME = "wgserver.domain.username";
    public static final String WGSERVER_DOMAIN_PASSWORD = "wgserver.domain.password";
    public static final String WGSERVER_KRB_LOGIN_CONFIG = "wgserver.domain.ldap.kerberos.login";
    public static final String WGSERVER_KRB_KEYTAB = "wgserver.domain.ldap.kerberos.keytab";
    public static final String WGSERVER_KRB_CONFIG = "wgserver.domain.ldap.kerberos.conf";
    public static final String WGSERVER_KRB_PRINCIPAL = "wgserver.domain.ldap.principal";
    public static final String WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS = "wgserver.domain.ldap.domain_custom_ports";
    public static final String WGSERVER_LDAP_USER_BASEDN = "wgserver.domain.ldap.user.baseDn";
    public static final String WGSERVER_LDAP_GROUP_BASEDN = "wgserver.domain.ldap.group.baseDn";
    public static final String WGSERVER_LDAP_DNATTR = "wgserver.domain.ldap.dnAttribute";
    public static final String WGSERVER_LDAP_GUID = "wgserver.domain.ldap.guid";
    public static final String WGSERVER_LDAP_GROUP_CLASS_NAMES = "wgserver.domain.ldap.group.classnames";
    public static final String WGSERVER_LDAP_GROUP_FILTER = "wgserver.domain.ldap.group.baseFilter";
    public static final String WGSERVER_LDAP_GROUP_NAME = "wgserver.domain.ldap.group.name";
    public static final String WGSERVER_LDAP_GROUP_EMAIL = "wgserver.domain.ldap.group.email";
    public static final String WGSERVER_LDAP_GROUP_DESCRIPTION = "wgserver.domain.ldap.group.description";
    public static final String WGSERVER_LDAP_GROUP_MEMBER = "wgserver.domain.ldap.group.member";
    public static final String WGSERVER_LDAP_GROUP_MEMBERURL = "wgserver.domain.ldap.group.memberURL";
    public static final String WGSERVER_LDAP_USER_CLASS_NAMES = "wgserver.domain.ldap.user.classnames";
    public static final String WGSERVER_LDAP_USER_FILTER = "wgserver.domain.ldap.user.baseFilter";
    public static final String WGSERVER_LDAP_USER_USERNAME = "wgserver.domain.ldap.user.username";
    public static final String WGSERVER_LDAP_USER_DISPLAYNAME = "wgserver.domain.ldap.user.displayname";
    public static final String WGSERVER_LDAP_USER_EMAIL = "wgserver.domain.ldap.user.email";
    public static final String WGSERVER_LDAP_USER_CERT = "wgserver.domain.ldap.user.usercertificate";
    public static final String WGSERVER_LDAP_USER_THUMB = "wgserver.domain.ldap.user.thumbnail";
    public static final String WGSERVER_LDAP_USER_JPEG = "wgserver.domain.ldap.user.jpegphoto";
    public static final String WGSERVER_LDAP_USER_MEMBEROF = "wgserver.domain.ldap.user.memberof";
    public static final String WGSERVER_LDAP_SERVER_SIDE_SORT = "wgserver.domain.ldap.server_side_sorting";
    public static final String WGSERVER_LDAP_RANGE_RETRIEVAL = "wgserver.domain.ldap.range_retrieval";
    public static final String WGSERVER_LDAP_MEMBERS_RETRIEVAL_PAGE_SIZE = "wgserver.domain.ldap.members.retrieval.page.size";
    /**
     * These four hold values, not keys: OPENLDAP is compared with the WGSERVER_DIRECTORY_TYPE
     * value, AD and LOCAL with the WGSERVER_AUTHENTICATE value, and GSSAPI with the
     * WGSERVER_LDAP_BIND value.
     */
    public static final String OPENLDAP_DIRECTORY_TYPE = "openldap";
    public static final String AD_DIRECTORY_TYPE = "activedirectory";
    public static final String LOCAL_STORE_TYPE = "local";
    public static final String GSSAPI_BIND = "gssapi";

    /**
     * Loaded by name in getLdapSearchService, so the implementation only has to be on the
     * classpath when a search service is needed.
     */
    private static final String LDAP_IMPLEMENTATION_CLASS = "com.elverel.ldap.DelegatingLdapSearchService";

    private static Logger s_logger = LoggerFactory.getLogger(IdentityStoreService.class);

    /**
     * Every key this entity owns, returned by backingConfigKeys; built once in the constructor and
     * immutable afterwards.
     */
    private final ImmutableSet<String> m_configKeys;
    /**
     * Supplies version info and the raw config for version "0", used by the pending-state checks
     * and to pick the requested version in validate.
     */
    private final IConfigurationStore m_userConfigurationStore;
    private final ClusterPropertiesService m_clusterPropertiesService;
    /**
     * Reads the generated configuration for a version; validate compares against it, and the
     * verify methods search with a copy of it.
     */
    private final IGeneratedConfigurationReader m_generatedConfigurationReader;
    /**
     * Supplies the temp directory for downloaded Kerberos files and is passed into the file-store
     * settings used to fetch them.
     */
    protected final ServiceEnvironment m_serviceEnvironment;
    /**
     * Only consulted in fromKeysPartialForDiff, to build the custom-ports map passed alongside the
     * settings value.
     */
    protected final IAppConfig m_app;

    /**
     * Instantiates the class named in LDAP_IMPLEMENTATION_CLASS through its one-argument
     * IAppConfig constructor, wrapping the given settings in an AppFacade so the service reads its
     * connection details from exactly those settings. If the class is absent, Class.forName throws
     * ClassNotFoundException; that is not a DomainException, so callers that route it through
     * getLdapSearchServiceException end up with the generic configuration error.
     */
    protected static ILdapSearchService getLdapSearchService(IConfigurationSettings configSettings) throws Exception {
        final Class<? extends ILdapSearchService> ldapClass = (Class<? extends ILdapSearchService>) Class.forName(LDAP_IMPLEMENTATION_CLASS);
        return (ILdapSearchService) ldapClass.getConstructor(new Class<?>[] { IAppConfig.class }).newInstance(new AppFacade(configSettings));
    }

    /**
     * Turns any failure from a directory operation into the RestException the caller throws, and
     * logs it first. Example: a DomainException whose error code is LDAP_SERVER_DOWN becomes an
     * AuthenticationConfigurationRestException with IDENTITY_STORE_ERROR and
     * "errors.auth.identity.server_down". Any LdapErrorCode not listed in the switch, any other
     * error-code type, and any other exception type all fall through to the single generic result
     * at the end.
     */
    protected static RestException getLdapSearchServiceException(Throwable exception)
    {
        // The stack trace is rendered into a string so the whole trace lands in one error log
        // entry rather than on standard error.
        final StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));
        s_logger.error("IdentityStoreService failure:" + sw.toString());

        // A RestException passes through unchanged, so errors the callers raise on purpose inside
        // their try blocks, such as user or group not found, keep their own code and message.
        if (exception instanceof RestException)
        {
            return (RestException) exception;

        } else if (exception instanceof DomainException) {

            final IErrorCode errorCode = ((DomainException)exception).getErrorCode();
            if (errorCode != null && errorCode instanceof LdapErrorCode) {
                // Each listed code maps to a fixed message key. Only the two non-unique search
                // codes at the end use LDAP_SEARCH_ERROR; every other case uses
                // IDENTITY_STORE_ERROR.
                switch((LdapErrorCode)errorCode)
                {
                    case LDAP_INVALID_CREDENTIALS:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.invalid_credentials");
                    case SSL_HANDSHAKE_EXCEPTION:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.ldap.ssl_handshake_error");
                    case LDAP_FILTER_ERROR:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.filter_error");
                    case LDAP_NO_SUCH_ATTRIBUTE:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.no_such_attribute");
                    case LDAP_SERVER_DOWN:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.server_down");
                    case LDAP_AUTH_METHOD_NOT_SUPPORTED:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.auth_not_supported");
                    case LDAP_PARTIAL_RESULTS:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.impartial_results");
                    case DYNAMIC_BIND_FAILED:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.ldap_referral");
                    case NO_DOMAIN_CONTROLLERS_FOUND:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.no_domain_controller");
                    case LDAP_SORT_ERROR:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.ldap_sort");
                    case KERBEROS_CONFIG_MISSING:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.kerb_config_missing");
                    case FILE_NOT_FOUND:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.kerb_file_not_found");
                    case FILE_NOT_READABLE:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR,
                                "errors.auth.identity.kerb_file_not_readable");
                    case NOT_UNIQUE_USER_SEARCH:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.LDAP_SEARCH_ERROR,
                                "errors.auth.ldap.non_unique_user");
                    case NOT_UNIQUE_GROUP_SEARCH:
                        return new AuthenticationConfigurationRestException(RestApiErrorResponseCode.LDAP_SEARCH_ERROR,
                                "errors.auth.ldap.non_unique_group");
                }
            }
        }
        // Reached for non-domain exceptions, domain exceptions without an LdapErrorCode, and
        // unlisted LDAP codes. Only the message key is given here, with no explicit response code.
        return new AuthenticationConfigurationRestException("errors.auth.identity.configuration");
    }

    /**
     * Spring calls this with the injected collaborators. The key set is built last and calls
     * getClientFileServiceKey, which reads no fields, so that call does not depend on the
     * assignments above.
     */
    @Autowired
    public IdentityStoreService(final IConfigurationStore userConfigurationStore,
                                final ClusterPropertiesService clusterPropertiesService,
                                final IGeneratedConfigurationReader generatedConfigurationReader,
                                final ServiceEnvironment serviceEnvironment,
                                final IAppConfig app)
    {
        m_app = app;
        m_clusterPropertiesService = clusterPropertiesService;
        m_userConfigurationStore = userConfigurationStore;
        m_generatedConfigurationReader = generatedConfigurationReader;
        m_serviceEnvironment = serviceEnvironment;

        // The two getClientFileServiceKey(...).get() calls cannot fail, because the switch in that
        // method returns a present Optional for both the keytab and the config key.
        // ImmutableSet.of drops duplicate strings silently.
        m_configKeys = ImmutableSet.of(WGSERVER_AUTHENTICATE,
                WGSERVER_DIRECTORY_TYPE,
                WGSERVER_DOMAIN_FQDN,
                WGSERVER_DOMAIN_NICKNAME,
                WGSERVER_DOMAIN_DEFAULT,
                WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION,
                WGSERVER_LDAP_ROOT,
                WGSERVER_LDAP_HOSTNAME,
                WGSERVER_LDAP_PORT,
                WGSERVER_LDAP_SSL_PORT,
                WGSERVER_LDAP_BIND,
                WGSERVER_LDAP_STARTTLS_ENABLED,
                WGSERVER_DOMAIN_USERNAME,
                WGSERVER_DOMAIN_PASSWORD,
                WGSERVER_KRB_LOGIN_CONFIG,
                WGSERVER_KRB_KEYTAB,
                WGSERVER_KRB_CONFIG,
                WGSERVER_KRB_PRINCIPAL,
                WGSERVER_LDAP_USER_BASEDN,
                WGSERVER_LDAP_GROUP_BASEDN,
                WGSERVER_LDAP_DNATTR,
                WGSERVER_LDAP_GUID,
                WGSERVER_LDAP_GROUP_CLASS_NAMES,
                WGSERVER_LDAP_GROUP_FILTER,
                WGSERVER_LDAP_GROUP_NAME,
                WGSERVER_LDAP_GROUP_EMAIL,
                WGSERVER_LDAP_GROUP_DESCRIPTION,
                WGSERVER_LDAP_GROUP_MEMBER,
                WGSERVER_LDAP_GROUP_MEMBERURL,
                WGSERVER_LDAP_USER_CLASS_NAMES,
                WGSERVER_LDAP_USER_FILTER,
                WGSERVER_LDAP_USER_USERNAME,
                WGSERVER_LDAP_USER_DISPLAYNAME,
                WGSERVER_LDAP_USER_EMAIL,
                WGSERVER_LDAP_USER_CERT,
                WGSERVER_LDAP_USER_THUMB,
                WGSERVER_LDAP_USER_JPEG,
                WGSERVER_LDAP_USER_MEMBEROF,
                WGSERVER_LDAP_SERVER_SIDE_SORT,
                WGSERVER_LDAP_RANGE_RETRIEVAL,
                WGSERVER_LDAP_MEMBERS_RETRIEVAL_PAGE_SIZE,
                WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS,
                OPENLDAP_DIRECTORY_TYPE,
                AD_DIRECTORY_TYPE,
                getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get(),
                getClientFileServiceKey(WGSERVER_KRB_CONFIG).get());
    }

    public String name()
    {
        return "identityStore";
    }

    /**
     * Builds a complete view model from the settings. A key that is absent yields whatever the
     * settings getters return for a missing key. A null settings object gives null rather than an
     * empty store. The schema block is filled only for the openldap directory type.
     */
    @Override
    public IdentityStoreType fromKeys(final IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }

        final IdentityStoreType store = new IdentityStoreType();

        // The stored text must match a DomainFamilyType constant name exactly; otherwise valueOf
        // throws IllegalArgumentException. A missing key leaves the type unset instead.
        final String domainType = settings.getString(WGSERVER_AUTHENTICATE);
        if (domainType != null)
        {
            store.setType(DomainFamilyType.valueOf(domainType));
        }
        store.setDirectoryServiceType(settings.getString(WGSERVER_DIRECTORY_TYPE));
        store.setDomain(settings.getString(WGSERVER_DOMAIN_FQDN));
        store.setNickname(settings.getString(WGSERVER_DOMAIN_NICKNAME));
        store.setAllowInsecureConnection(settings.getBoolean(WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION));
        store.setRoot(settings.getString(WGSERVER_LDAP_ROOT));
        store.setHostname(settings.getString(WGSERVER_LDAP_HOSTNAME));
        store.setPort(settings.getLong(WGSERVER_LDAP_PORT));
        store.setSslPort(settings.getLong(WGSERVER_LDAP_SSL_PORT));
        store.setBind(settings.getString(WGSERVER_LDAP_BIND));
        store.setStartTlsEnabled(settings.getBoolean(WGSERVER_LDAP_STARTTLS_ENABLED));
        store.setUsername(settings.getString(WGSERVER_DOMAIN_USERNAME));
        store.setMembersRetrievalPageSize(settings.getLong(WGSERVER_LDAP_MEMBERS_RETRIEVAL_PAGE_SIZE));
        store.setKerberosLoginConfig(settings.getString(WGSERVER_KRB_LOGIN_CONFIG));
        store.setKerberosPrincipal(settings.getString(WGSERVER_KRB_PRINCIPAL));
        // Kerberos files are read through their client-file-service keys, so the view model
        // carries file ids, not the raw keytab or config values written by toKeys.
        store.setKerberosKeytabId(settings.getString(getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get()));
        store.setKerberosConfigId(settings.getString(getClientFileServiceKey(WGSERVER_KRB_CONFIG).get()));

        // Schema attributes are only exposed for openldap; for activedirectory, or when no
        // directory type is set, the store has no schema object at all.
        if (OPENLDAP_DIRECTORY_TYPE.equals(settings.getString(WGSERVER_DIRECTORY_TYPE)))
        {
            final IdentityStoreSchemaType schema = new IdentityStoreSchemaType();

            schema.setGroupBaseDn(settings.getString(WGSERVER_LDAP_GROUP_BASEDN));
            schema.setGroupBaseFilter(settings.getString(WGSERVER_LDAP_GROUP_FILTER));
            schema.setGroupName(settings.getString(WGSERVER_LDAP_GROUP_NAME));
            schema.setGroupEmail(settings.getString(WGSERVER_LDAP_GROUP_EMAIL));
            schema.setGroupDescription(settings.getString(WGSERVER_LDAP_GROUP_DESCRIPTION));
            schema.setMember(settings.getString(WGSERVER_LDAP_GROUP_MEMBER));
            schema.setMemberURL(settings.getString(WGSERVER_LDAP_GROUP_MEMBERURL));
            schema.setUserBaseDn(settings.getString(WGSERVER_LDAP_USER_BASEDN));
            schema.setUserBaseFilter(settings.getString(WGSERVER_LDAP_USER_FILTER));
            schema.setUserUsername(settings.getString(WGSERVER_LDAP_USER_USERNAME));
            schema.setUserDisplayName(settings.getString(WGSERVER_LDAP_USER_DISPLAYNAME));
            schema.setUserEmail(settings.getString(WGSERVER_LDAP_USER_EMAIL));
            schema.setUserCertificate(settings.getString(WGSERVER_LDAP_USER_CERT));
            schema.setMemberOf(settings.getString(WGSERVER_LDAP_USER_MEMBEROF));
            schema.setUserThumbnail(settings.getString(WGSERVER_LDAP_USER_THUMB));
            schema.setUserJpegPhoto(settings.getString(WGSERVER_LDAP_USER_JPEG));
            schema.setDistinguishedNameAttribute(settings.getString(WGSERVER_LDAP_DNATTR));
            schema.setGUID(settings.getString(WGSERVER_LDAP_GUID));
            schema.setServerSideSorting(settings.getBoolean(WGSERVER_LDAP_SERVER_SIDE_SORT));
            schema.setRangeRetrieval(settings.getBoolean(WGSERVER_LDAP_RANGE_RETRIEVAL));

            // StringUtils.split treats both ',' and ' ' as separators and merges adjacent ones.
            // For example, "groupOfNames, posixGroup" gives ["groupOfNames","posixGroup"], an
            // empty string gives an empty list, and a null value gives null, which leaves the list
            // unset.
            final String[] groupClassNames = StringUtils.split(settings.getString(WGSERVER_LDAP_GROUP_CLASS_NAMES), ", ");
            if (groupClassNames != null)
            {
                schema.setGroupClassNames(Arrays.asList(groupClassNames));
            }

            final String[] userClassNames = StringUtils.split(settings.getString(WGSERVER_LDAP_USER_CLASS_NAMES), ", ");
            if (userClassNames != null)
            {
                schema.setUserClassNames(Arrays.asList(userClassNames));
            }
            store.setIdentityStoreSchemaType(schema);
        }

        return store;
    }

    /**
     * Builds a sparse view model holding only the properties whose keys exist in the settings, so
     * a diff can tell "not given" from "given". Unlike fromKeys, schema fields are read whatever
     * the directory type, and custom ports are read only here.
     */
    @Override
    public IdentityStoreType fromKeysPartialForDiff(IConfigurationSettings settings)
    {
        if (settings == null)
        {
            return null;
        }
        final IdentityStoreType store = new IdentityStoreType();

        // This check uses getString being non-null rather than containsKey, so a key that is
        // present but empty is skipped. The same valueOf rule as in fromKeys applies.
        if (settings.getString(WGSERVER_AUTHENTICATE) != null)
        {
            store.setType(DomainFamilyType.valueOf(settings.getString(WGSERVER_AUTHENTICATE)));
        }

        if (settings.containsKey(WGSERVER_DIRECTORY_TYPE))
        {
            store.setDirectoryServiceType(settings.getString(WGSERVER_DIRECTORY_TYPE));
        }

        if (settings.containsKey(WGSERVER_DOMAIN_FQDN))
        {
            store.setDomain(settings.getString(WGSERVER_DOMAIN_FQDN));
        }

        if (settings.containsKey(WGSERVER_DOMAIN_NICKNAME))
        {
            store.setNickname(settings.getString(WGSERVER_DOMAIN_NICKNAME));
        }

        if (settings.containsKey(WGSERVER_LDAP_ROOT))
        {
            store.setRoot(settings.getString(WGSERVER_LDAP_ROOT));
        }

        if (settings.containsKey(WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION))
        {
            store.setAllowInsecureConnection(settings.getBoolean(WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION));
        }

        if (settings.containsKey(WGSERVER_LDAP_HOSTNAME))
        {
            store.setHostname(settings.getString(WGSERVER_LDAP_HOSTNAME));
        }

        if (settings.containsKey(WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS))
        {
            // The second argument is the application config's value for the same key, parsed into
            // a String-to-Integer map with ',' between entries and ':' between key and value.
            store.setDomainCustomPorts(settings.getKeyValueMap(WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS, m_app.getPropertyAsMap(WGSERVER_LDAP_DOMAIN_CUSTOM_PORTS, String.class, Integer.class, ",", ":")));
        }

        if (settings.containsKey(WGSERVER_LDAP_PORT))
        {
            store.setPort(settings.getLong(WGSERVER_LDAP_PORT));
        }

        if (settings.containsKey(WGSERVER_LDAP_SSL_PORT))
        {
            store.setSslPort(settings.getLong(WGSERVER_LDAP_SSL_PORT));
        }

        if (settings.containsKey(WGSERVER_LDAP_BIND))
        {
            store.setBind(settings.getString(WGSERVER_LDAP_BIND));
        }

        if (settings.containsKey(WGSERVER_LDAP_STARTTLS_ENABLED))
        {
            store.setStartTlsEnabled(settings.getBoolean(WGSERVER_LDAP_STARTTLS_ENABLED));
        }
        if (settings.containsKey(WGSERVER_DOMAIN_USERNAME))
        {
            store.setUsername(settings.getString(WGSERVER_DOMAIN_USERNAME));
        }

        if (settings.containsKey(WGSERVER_LDAP_MEMBERS_RETRIEVAL_PAGE_SIZE))
        {
            store.setMembersRetrievalPageSize(settings.getLong(WGSERVER_LDAP_MEMBERS_RETRIEVAL_PAGE_SIZE));
        }
        if (settings.containsKey(WGSERVER_KRB_LOGIN_CONFIG))
        {
            store.setKerberosLoginConfig(settings.getString(WGSERVER_KRB_LOGIN_CONFIG));
        }
        if (settings.containsKey(WGSERVER_KRB_PRINCIPAL))
        {
            store.setKerberosPrincipal(settings.getString(WGSERVER_KRB_PRINCIPAL));
        }
        // The lookup key is the client-file-service key, matching fromKeys and toKeys.
        if (settings.containsKey(getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get()))
        {
            store.setKerberosKeytabId(settings.getString(getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get()));
        }
        if (settings.containsKey(getClientFileServiceKey(WGSERVER_KRB_CONFIG).get()))
        {
            store.setKerberosConfigId(settings.getString(getClientFileServiceKey(WGSERVER_KRB_CONFIG).get()));
        }

        // The schema is built speculatively; schemaSet records whether any schema key was present,
        // so an absent schema stays null in the diff instead of appearing as an empty object.
        final IdentityStoreSchemaType schema = new IdentityStoreSchemaType();

        boolean schemaSet = false;

        if (settings.containsKey(WGSERVER_LDAP_GROUP_BASEDN))
        {
            schema.setGroupBaseDn(settings.getString(WGSERVER_LDAP_GROUP_BASEDN));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GROUP_FILTER))
        {
            schema.setGroupBaseFilter(settings.getString(WGSERVER_LDAP_GROUP_FILTER));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GROUP_NAME))
        {
            schema.setGroupName(settings.getString(WGSERVER_LDAP_GROUP_NAME));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GROUP_EMAIL))
        {
            schema.setGroupEmail(settings.getString(WGSERVER_LDAP_GROUP_EMAIL));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GROUP_DESCRIPTION))
        {
            schema.setGroupDescription(settings.getString(WGSERVER_LDAP_GROUP_DESCRIPTION));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GROUP_MEMBER))
        {
            schema.setMember(settings.getString(WGSERVER_LDAP_GROUP_MEMBER));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GROUP_MEMBERURL))
        {
            schema.setMemberURL(settings.getString(WGSERVER_LDAP_GROUP_MEMBERURL));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_BASEDN))
        {
            schema.setUserBaseDn(settings.getString(WGSERVER_LDAP_USER_BASEDN));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_FILTER))
        {
            schema.setUserBaseFilter(settings.getString(WGSERVER_LDAP_USER_FILTER));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_USERNAME))
        {
            schema.setUserUsername(settings.getString(WGSERVER_LDAP_USER_USERNAME));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_DISPLAYNAME))
        {
            schema.setUserDisplayName(settings.getString(WGSERVER_LDAP_USER_DISPLAYNAME));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_EMAIL))
        {
            schema.setUserEmail(settings.getString(WGSERVER_LDAP_USER_EMAIL));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_CERT))
        {
            schema.setUserCertificate(settings.getString(WGSERVER_LDAP_USER_CERT));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_MEMBEROF))
        {
            schema.setMemberOf(settings.getString(WGSERVER_LDAP_USER_MEMBEROF));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_THUMB))
        {
            schema.setUserThumbnail(settings.getString(WGSERVER_LDAP_USER_THUMB));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_USER_JPEG))
        {
            schema.setUserJpegPhoto(settings.getString(WGSERVER_LDAP_USER_JPEG));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_DNATTR))
        {
            schema.setDistinguishedNameAttribute(settings.getString(WGSERVER_LDAP_DNATTR));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_GUID))
        {
            schema.setGUID(settings.getString(WGSERVER_LDAP_GUID));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_SERVER_SIDE_SORT))
        {
            schema.setServerSideSorting(settings.getBoolean(WGSERVER_LDAP_SERVER_SIDE_SORT));
            schemaSet = true;
        }
        if (settings.containsKey(WGSERVER_LDAP_RANGE_RETRIEVAL))
        {
            schema.setRangeRetrieval(settings.getBoolean(WGSERVER_LDAP_RANGE_RETRIEVAL));
            schemaSet = true;
        }

        // Class names count as present only when the value is non-null; an empty string still sets
        // schemaSet, and splits to an empty list.
        final String[] groupClassNames = StringUtils.split(settings.getString(WGSERVER_LDAP_GROUP_CLASS_NAMES), ", ");
        if (groupClassNames != null)
        {
            schema.setGroupClassNames(Arrays.asList(groupClassNames));
            schemaSet = true;
        }

        final String[] userClassNames = StringUtils.split(settings.getString(WGSERVER_LDAP_USER_CLASS_NAMES), ", ");
        if (userClassNames != null)
        {
            schema.setUserClassNames(Arrays.asList(userClassNames));
            schemaSet = true;
        }

        // Attaching the schema only when something was read keeps "no schema keys" distinct from
        // "schema with all fields null".
        if (schemaSet)
        {
            store.setIdentityStoreSchemaType(schema);
        }

        return store;
    }

    /**
     * Writes the view model into a fresh settings object, passing each property through
     * ServiceUtils.setIfPresent. store must not be null, because it is dereferenced on the first
     * read. Unlike fromKeys, this writes the password and the raw Kerberos keytab and config
     * values, and it writes schema keys for any directory type.
     */
    @Override
    public IConfigurationSettings toKeys(IdentityStoreType store)
            throws Exception
    {
        final IConfigurationSettings userSettings = ConfigurationSettingsImpl.newConfigurationSettings();

        final IdentityStoreSchemaType schema = store.getIdentityStoreSchemaType();

        if (null != store.getType())
        {
            // The enum is stored by name(), which is the text fromKeys later feeds to valueOf, so
            // the type survives a round trip.
            ServiceUtils.setIfPresent(userSettings, WGSERVER_AUTHENTICATE, store.getType().name());
        }
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DOMAIN_FQDN, store.getDomain());
        // Keep WGSERVER_DOMAIN_DEFAULT in sync with WGSERVER_DOMAIN_FQDN.
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DOMAIN_DEFAULT, store.getDomain());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DOMAIN_NICKNAME, store.getNickname());
        // Booleans and longs go in as their boxed values; how they are rendered is up to the
        // settings implementation.
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION, store.getAllowInsecureConnection());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_ROOT, store.getRoot());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DIRECTORY_TYPE, store.getDirectoryServiceType());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_HOSTNAME, store.getHostname());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_PORT, store.getPort());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_SSL_PORT, store.getSslPort());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_BIND, store.getBind());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_STARTTLS_ENABLED, store.getStartTlsEnabled());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DOMAIN_USERNAME, store.getUsername());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_DOMAIN_PASSWORD, store.getPassword());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_KRB_KEYTAB, store.getKerberosKeytab());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_KRB_LOGIN_CONFIG, store.getKerberosLoginConfig());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_KRB_CONFIG, store.getKerberosConfig());
        ServiceUtils.setIfPresent(userSettings, WGSERVER_KRB_PRINCIPAL, store.getKerberosPrincipal());
        // File ids go under the client-file-service keys; the raw keytab and config values above
        // go under the plain keys. prepareEnvironmentForValidation later overwrites the plain keys
        // with local file paths.
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get(), store.getKerberosKeytabId());
        ServiceUtils.setIfPresent(userSettings, getClientFileServiceKey(WGSERVER_KRB_CONFIG).get(), store.getKerberosConfigId());

        // Schema keys are written only when a directory type is set, so a schema sent without a
        // directory type is dropped.
        if (null != store.getDirectoryServiceType() && null != schema)
        {
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_BASEDN, schema.getGroupBaseDn());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_FILTER, schema.getGroupBaseFilter());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_BASEDN, schema.getUserBaseDn());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_FILTER, schema.getUserBaseFilter());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_NAME, schema.getGroupName());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_EMAIL, schema.getGroupEmail());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_DESCRIPTION, schema.getGroupDescription());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_MEMBER, schema.getMember());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_MEMBERURL, schema.getMemberURL());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_USERNAME, schema.getUserUsername());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_DISPLAYNAME, schema.getUserDisplayName());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_EMAIL, schema.getUserEmail());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_CERT, schema.getUserCertificate());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_MEMBEROF, schema.getMemberOf());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_THUMB, schema.getUserThumbnail());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_JPEG, schema.getUserJpegPhoto());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_DNATTR, schema.getDistinguishedNameAttribute());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GUID, schema.getGUID());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_RANGE_RETRIEVAL, schema.getRangeRetrieval());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_SERVER_SIDE_SORT, schema.getServerSideSorting());
            // The class-name lists are handed over as lists; fromKeys reads them back by splitting
            // the stored string on commas and spaces.
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_GROUP_CLASS_NAMES, schema.getGroupClassNames());
            ServiceUtils.setIfPresent(userSettings, WGSERVER_LDAP_USER_CLASS_NAMES, schema.getUserClassNames());
        }

        return userSettings;
    }

    /**
     * Three steps, in order. First, it only logs, and does not reject, when the FQDN and
     * default-domain keys already differ. Second, it checks the merged configuration against the
     * directory. Third, it forbids changing the store type once the server is initialized. Because
     * the directory check runs first, a rejected type change can still contact the directory
     * before the conflict is reported.
     */
    @Override
    public void validate(final IdentityStoreType entityData, final IConfigurationSettings settingsForValidation) throws Exception
    {
        // toKeys always writes both keys from the same domain value, so a mismatch can only come
        // from settings set some other way.
        if (!Objects.equals(settingsForValidation.get(WGSERVER_DOMAIN_FQDN), settingsForValidation.get(WGSERVER_DOMAIN_DEFAULT)))
        {
            s_logger.warn("The configuration keys {}={} {}={} have different values.", WGSERVER_DOMAIN_FQDN, settingsForValidation.get(WGSERVER_DOMAIN_FQDN), WGSERVER_DOMAIN_DEFAULT, settingsForValidation.get(WGSERVER_DOMAIN_DEFAULT));
        }

        // The pending keys are merged over a copy, so the caller's settings stay untouched,
        // including the file-path rewrites done during validation. Pending keys override existing
        // ones.
        final IConfigurationSettings pendingEntitySettings = toKeys(entityData);
        IConfigurationSettings newCopy = settingsForValidation.newCopy();
        newCopy.mergeWith(pendingEntitySettings);

        validateExternalIdentityStoreConfig(newCopy);

        // Before initialization any type change is allowed. After it, the check applies only when
        // the request actually sets WGSERVER_AUTHENTICATE.
        if (m_clusterPropertiesService.getInitializationState() != InitializationStateType.Initialized)
        {
            s_logger.debug("Server not initialized, not prohibiting Identity Store Type change");
        }
        else if (pendingEntitySettings.containsKey(WGSERVER_AUTHENTICATE) &&
                !isIdentityStoreTypeSameAsCurrent(pendingEntitySettings, m_generatedConfigurationReader.readGeneratedConfig(m_userConfigurationStore.readVersionInfo().getRequestedVersion())))
        {
            // The requested type is compared with the generated config of the requested version; a
            // differing type is reported as a conflict.
            throw new ResourceConflictRestException(RestApiErrorResponseCode.IDENTITY_STORE_ALREADY_INITIALIZED, "errors.resource_conflict.detail.identity_store_already_initialized");
        }
    }

    /**
     * Rejects settings with no store type. For activedirectory it tests connectivity, always
     * cleaning up downloaded Kerberos files in the finally block. Any other type, local included,
     * passes without contacting anything. The settings passed in may be modified, because the
     * download step stores local file paths in them.
     */
    public void validateExternalIdentityStoreConfig(final IConfigurationSettings configSettings)
    {
        // The check is containsKey, so a key that is present but null or empty passes this guard
        // and is then judged by the type comparison below.
        if (!configSettings.containsKey(WGSERVER_AUTHENTICATE))
        {
            s_logger.error("Identity Store type not set. Failing validation...");
            throw new AuthenticationConfigurationRestException("errors.auth.identity.summary", "errors.auth.identity.not_set");
        }
        if (AD_DIRECTORY_TYPE.equals(configSettings.getString(WGSERVER_AUTHENTICATE)))
        {
            try
            {
                // Kerberos files must be on local disk before the search service is built, since
                // the service reads its settings, including the rewritten paths, at that point.
                prepareEnvironmentForValidation(configSettings);
                final ILdapSearchService ldapServiceInstance = getLdapSearchService(configSettings);

                // Connectivity is tested with a username lookup when a username is set. On Linux
                // without a username, an empty lookup is used. On other platforms without a
                // username, the Windows branch below runs, but only when insecure connections are
                // not allowed. If none of these apply, no directory call is made.
                if (!Strings.isNullOrEmpty(configSettings.getString(WGSERVER_DOMAIN_USERNAME)))
                {
                    // A username is configured; try to connect by looking it up.
                    ldapServiceInstance.findUser(configSettings.getString(WGSERVER_DOMAIN_USERNAME));
                }
                else if (Platform.isLinux())
                {
                    // Without a username on Linux, an empty search is used to test the connection.
                    ldapServiceInstance.findUser("");
                }
                else if (!configSettings.getBoolean(WGSERVER_DOMAIN_ALLOW_INSECURE_CONNECTION) && !Platform.isLinux())
                {
                    // use Windows APIs if connection is not insecure
                    TabWinLDAP conn = null;
                    // Constructing TabWinLDAP with the domain, both ports and possibly empty
                    // credentials is the whole test; any exception it throws goes to the outer
                    // catch, and the inner finally closes a connection that was created.
                    try
                    {
                        final String domain = configSettings.getString(WGSERVER_DOMAIN_FQDN);
                        final long port = configSettings.getLong(WGSERVER_LDAP_PORT);
                        final long sslPort = configSettings.getLong(WGSERVER_LDAP_SSL_PORT);
                        final String username = Strings.nullToEmpty(configSettings.getString(WGSERVER_DOMAIN_USERNAME));
                        final String password = Strings.nullToEmpty(configSettings.getString(WGSERVER_DOMAIN_PASSWORD));
                        conn = new TabWinLDAP(domain, port, sslPort, username, password, false);
                    }
                    finally
                    {
                        if (conn != null)
                        {
                            conn.Close();
                        }
                    }
                }
            }
            catch (final Exception e)
            {
                // All failures, including those from TabWinLDAP and from the file download, are
                // mapped to a REST error here.
                throw getLdapSearchServiceException(e);
            }
            finally
            {
                // Runs after both success and failure, so temporary Kerberos files from
                // prepareEnvironmentForValidation are removed whatever the outcome.
                cleanUpEnvironmentPostValidation(configSettings);
            }
        }
    }

    /**
     * Downloads files only for activedirectory with gssapi bind and a non-empty config file id.
     * The keytab is fetched only when its own id is also set. As a side effect, each downloaded
     * file's local path replaces the raw value under WGSERVER_KRB_CONFIG or WGSERVER_KRB_KEYTAB in
     * the given settings.
     */
    private void prepareEnvironmentForValidation(final IConfigurationSettings settings) throws Exception
    {
        // we need to download the kerberos.conf file to perform gssapi (active directory / kerberos configurations)
        if (AD_DIRECTORY_TYPE.equals(settings.getString(WGSERVER_AUTHENTICATE)) && GSSAPI_BIND.equals(settings.getString(WGSERVER_LDAP_BIND)))
        {
            final String configFileId = settings.getString(getClientFileServiceKey(WGSERVER_KRB_CONFIG).get());
            if (!Strings.isNullOrEmpty(configFileId))
            {
                // One downloader is built and reused for both files, so its host lookup and client
                // pool are created once per validation.
                final FileDownloader downloader = getFileDownloader(settings);
                downloadCFSFileIfNecessary(downloader, settings, configFileId, WGSERVER_KRB_CONFIG);

                // if there is a keytab file, also need to download it as well
                final String keytabFileId = settings.getString(getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get());
                if (!Strings.isNullOrEmpty(keytabFileId))
                {
                    downloadCFSFileIfNecessary(downloader, settings, keytabFileId, WGSERVER_KRB_KEYTAB);
                }
            }
        }
    }

    /**
     * Ensures the file for fileId is in the temp "validation" folder and matches the hash embedded
     * in the id, downloading it only when it is missing, unreadable or different. It then points
     * destKey in the settings at the local path.
     */
    private void downloadCFSFileIfNecessary(final FileDownloader downloader, final IConfigurationSettings settings, final String fileId, final String destKey) throws Exception
    {
        // The file name is the file id itself, so different ids never collide, and a repeated
        // validation with the same id can reuse the earlier download.
        final File configTarget = new File(m_serviceEnvironment.getTempDir().resolve("validation").resolve(fileId).toString());
        final String hash = ConfigurationFileServiceHelper.getHashFromFileId(fileId);

        // Checks short-circuit in order: a missing or unreadable file triggers a download without
        // hashing; only an existing, readable file is hashed against the id's hash.
        if (!configTarget.exists() || !configTarget.canRead() || !ConfigurationFileServiceHelper.isHashOfFile(configTarget, hash))
        {
            // A stale or corrupt copy is removed first so the download writes a fresh file;
            // deleteIfExists does not fail when the file is missing.
            Files.deleteIfExists(configTarget.toPath());
            // The file name is requested from the "configuration" folder of the file store and
            // written into the target's parent directory.
            downloader.downloadFolder(configTarget.getName(), "configuration", configTarget.getParent().toString(), null);
        }
        // The value stored is a Path object, and cleanUpEnvironmentPostValidation later reads it
        // back with getString to delete the file.
        settings.put(destKey, configTarget.toPath());
    }

    /**
     * Builds a FileDownloader from file-store settings derived from the given configuration and
     * service environment; the host locator and client pool share those same settings.
     */
    private FileDownloader getFileDownloader(final IConfigurationSettings settings)
    {
        final IFileStoreSettings fileStoreSettings = new ClientServiceCFSSettings(settings, m_serviceEnvironment);
        final HostLocator hostLocator = new HostLocator(fileStoreSettings, new ZkConnectionProvider(fileStoreSettings), new ZkFolderPath(fileStoreSettings));
        return new FileDownloader(hostLocator, new FileStoreClientPool(fileStoreSettings), fileStoreSettings);
    }

    /**
     * Deletes the temporary Kerberos files only when the same conditions as
     * prepareEnvironmentForValidation hold, taking the paths from the rewritten
     * WGSERVER_KRB_CONFIG and WGSERVER_KRB_KEYTAB keys. The keytab is deleted only when its file
     * id is non-empty.
     */
    private void cleanUpEnvironmentPostValidation(final IConfigurationSettings settings)
    {
        if (AD_DIRECTORY_TYPE.equals(settings.getString(WGSERVER_AUTHENTICATE)) &&
                GSSAPI_BIND.equals(settings.getString(WGSERVER_LDAP_BIND)) &&
                !Strings.isNullOrEmpty(settings.getString(getClientFileServiceKey(WGSERVER_KRB_CONFIG).get())))
        {
            // Best effort cleanup of the temporary files downloaded for validation
            try
            {
                Files.deleteIfExists(Paths.get(settings.getString(WGSERVER_KRB_CONFIG)));
                if (!Strings.isNullOrEmpty(settings.getString(getClientFileServiceKey(WGSERVER_KRB_KEYTAB).get())))
                {
                    Files.deleteIfExists(Paths.get(settings.getString(WGSERVER_KRB_KEYTAB)));
                }
            }
            catch (final Exception e)
            {
                // Failures are logged and swallowed, so a deletion error never replaces the
                // validation result or exception of the caller.
                s_logger.error("Validation steps may have failed to cleanup temporary files");
            }
        }
    }

    /**
     * Returns the immutable set built in the constructor; callers cannot modify it.
     */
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
     * Reports whether version "0" of the user config holds a shared store-type value, ignoring
     * overrides. It returns false when that config does not exist.
     */
    public boolean isIdentityStoreSetInPending() throws Exception
    {
        final IClusterConfiguration userSettings = m_userConfigurationStore.readConfig("0");
        if (userSettings == null)
        {
            s_logger.debug("No config znode for version " + m_userConfigurationStore.readVersionInfo().getRequestedVersion() + ". Identity store has not been set");
            return false;
        }
        // Any value type counts; only presence is tested, not whether the value names a valid
        // store type.
        final Optional<Object> value = userSettings.tryGetSharedValueWithoutOverrides(WGSERVER_AUTHENTICATE, Object.class);
        return value.isPresent();
    }

    /**
     * Returns false only when the version "0" user config is missing. Otherwise it validates the
     * generated config for version "0", throwing the mapped REST error on failure, and returns
     * true. If the generated config is null, it returns true without validating.
     */
    public boolean isIdentityStoreConfigurationValid() throws Exception
    {
        final IClusterConfiguration userSettings = m_userConfigurationStore.readConfig("0");

        if (userSettings == null)
        {
            s_logger.debug("No config znode for version " + m_userConfigurationStore.readVersionInfo().getRequestedVersion() + ". Identity store has not been set");
            return false;
        }

        final IConfigurationSettings settings = m_generatedConfigurationReader.readGeneratedConfig("0");
        if (settings != null)
        {
            // A copy is validated because the Kerberos download step writes local paths into the
            // settings it receives.
            validateExternalIdentityStoreConfig(settings.newCopy());
        }
        return true;
    }

    /**
     * Looks up one user in the directory described by the generated config of configVersion and
     * returns its attributes for display. It refuses the local store type. Any failure is turned
     * into a REST error, and temporary Kerberos files are always cleaned up.
     */
    public ExternalUserType verifyUserMapping(final String configVersion, final String searchString)
    {
        IConfigurationSettings generatedSettings;
        try
        {
            // Any read failure, including a null generated config causing newCopy to fail, becomes
            // a ValidationException. A copy is used so the path rewrites stay private to this
            // call.
            generatedSettings = m_generatedConfigurationReader.readGeneratedConfig(configVersion).newCopy();
        } catch(Exception e)
        {
            s_logger.error("Failed to retrieve pending configuration");
            throw new ValidationException("Failed to retrieve pending configuration");
        }

        // Only LDAP-backed stores can be searched. The check compares the exact text "local"; any
        // other value, or none, proceeds to the directory search.
        if (LOCAL_STORE_TYPE.equals(generatedSettings.getString(WGSERVER_AUTHENTICATE)))
        {
            throw new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR, "errors.auth.identity.operation_unsupported_ldap_only");
        }

        s_logger.debug("Searching for user: " + searchString);

        try
        {
            // Files are prepared before the service is built so it sees the local Kerberos paths.
            // This is a no-op unless the type is activedirectory with gssapi bind.
            prepareEnvironmentForValidation(generatedSettings);
            final ILdapSearchService ldapSearchService = getLdapSearchService(generatedSettings);
            final ILdapUser user = ldapSearchService.findUser(searchString);
            // This exception is thrown inside the try, so it passes through
            // getLdapSearchServiceException, which returns a RestException unchanged.
            if (user == null)
            {
                throw new AuthenticationConfigurationRestException(RestApiErrorResponseCode.IDENTITY_STORE_ERROR, "errors.auth.ldap.user_not_found");
            }

            final ExternalUserType userType = new ExternalUserType();
            // The GUID is optional; when the directory returns none, the response simply has no
            // GUID.
            final UUID guid = user.getGUID();
            if (guid != null)
            {
                userType.setGUID(guid.toString());
            }
            userType.setDisplayName(user.getDisplayName());
            userType.setDistinguishedName(user.getDistinguishedName());
            userType.setEmail(user.getEmail());
            userType.setJpegPhoto(user.getJpegPhoto());
            userType.setThumbnail(user.getThumbnailPhoto());
            userType.setUsername(user.getUsername());
            // The principal name in the response is the user's unique identifier as reported by
            // the search service.
            userType.setPrincipalName(user.getUniqueIdentifier());
            return userType;
        }
        catch (final Exception e)
        {
            // Directory errors are converted according to their LDAP error code, as described in
            // getLdapSearchServiceException.
            throw getLdapSearchServiceException(e);
        }
        finally
        {
            // Cleanup runs even when the search fails or the user is not found.
            cleanUpEnvironmentPostValidation(generatedSettings);
        }
    }

    /**
     * Same flow as verifyUserMapping but for a group, with LDAP_SEARCH_ERROR used for the
     * unsupported-store and not-found cases. Here the search string is logged before the
     * local-store check.
     */
    public ExternalGroupType verifyGroupMapping(final String configVersion, final String searchString)
    {
        IConfigurationSettings generatedSettings;
        try
        {
            generatedSettings = m_generatedConfigurationReader.readGeneratedConfig(configVersion).newCopy();
        }catch(Exception e)
        {
            s_logger.error("Failed to retrieve pending configuration");
            throw new ValidationException("Failed to retrieve pending configuration");
        }

        s_logger.debug("Searching for group: " + searchString);

        if (LOCAL_STORE_TYPE.equals(generatedSettings.getString(WGSERVER_AUTHENTICATE)))
        {
            throw new AuthenticationConfigurationRestException(RestApiErrorResponseCode.LDAP_SEARCH_ERROR, "errors.auth.identity.operation_unsupported_ldap_only");
        }

        try
        {
            prepareEnvironmentForValidation(generatedSettings);
            final ILdapSearchService ldapSearchService = getLdapSearchService(generatedSettings);
            final ILdapGroup group = ldapSearchService.findGroup(searchString);

            if (group == null)
            {
                throw new AuthenticationConfigurationRestException(RestApiErrorResponseCode.LDAP_SEARCH_ERROR, "errors.auth.ldap.group_not_found");
            }

            // A second directory call, made with the same search string, adds the nested-user
            // count to the response; it runs only after the group was found.
            final long count = ldapSearchService.countNestedUsersInGroup(searchString);
            final ExternalGroupType groupType = new ExternalGroupType();
            final UUID guid = group.getGUID();
            if (guid != null)
            {
                groupType.setGUID(guid.toString());
            }
            groupType.setDistinguishedName(group.getDistinguishedName());
            groupType.setEmail(group.getEmail());
            groupType.setDescription(group.getDescription());
            groupType.setMemberCount(count);
            return groupType;
        }
        catch (final Exception e)
        {
            throw getLdapSearchServiceException(e);
        }
        finally
        {
            cleanUpEnvironmentPostValidation(generatedSettings);
        }
    }

    /**
     * True only when both settings hold the same store-type text. The current settings must
     * contain a value for the key, since its getString result is dereferenced directly.
     */
    private boolean isIdentityStoreTypeSameAsCurrent(final IConfigurationSettings requestedSettings,
                                                     final IConfigurationSettings currentSettings)
    {
        if (currentSettings.getString(WGSERVER_AUTHENTICATE).equals(requestedSettings.getString(WGSERVER_AUTHENTICATE)))
        {
            return true;
        }
        return false;
    }

    /**
     * @param configKey the configuration key that takes client file service id as value
     * @return the client file service key, or an empty Optional if there is no corresponding file store key
     */
    @Override
    public Optional<String> getClientFileServiceKey(final String configKey)
    {
        // Only the keytab and config keys have file-store counterparts; a null configKey makes the
        // string switch throw NullPointerException.
        switch (configKey)
        {
            case WGSERVER_KRB_KEYTAB:
                return Optional.of(CfsConfigurations.CFS_LDAP_KEYTAB.toString());
            case WGSERVER_KRB_CONFIG:
                return Optional.of(CfsConfigurations.CFS_LDAP_CONFIG.toString());
            default:
                return Optional.empty();
        }
    }
}
