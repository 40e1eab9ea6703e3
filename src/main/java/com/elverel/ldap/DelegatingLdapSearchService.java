/*
 * Looks up single user and group entries in an LDAP directory and counts the users of a group,
 * with the server address, bind account, base DNs and attribute names all read from the settings
 * at each call. Each public lookup builds a filter with a {0} placeholder and hands it to
 * searchOne, which opens a fresh context through withContext, runs a subtree search and expects at
 * most one match. NamingExceptions are turned into a DomainException carrying an LdapErrorCode
 * chosen by toErrorCode. Found entries are wrapped in the inner LdapUser or LdapGroup, whose
 * getters look up attribute names through the same settings when called.
 */
package com.elverel.ldap;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.core.config.IAppConfig;
import com.elverel.domain.exceptions.DomainException;
import com.elverel.domain.ldap.ILdapGroup;
import com.elverel.domain.ldap.ILdapSearchService;
import com.elverel.domain.ldap.ILdapUser;
import com.elverel.domain.ldap.LdapErrorCode;

import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.ReferralException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.NoSuchAttributeException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Searches the directory named by the identity store settings ({@code wgserver.domain.*}) over
 * LDAP, through the JDK's JNDI provider. Search values are passed as filter arguments, so JNDI
 * escapes them.
 */
public class DelegatingLdapSearchService implements ILdapSearchService {

    private static final Logger s_logger = LoggerFactory.getLogger(DelegatingLdapSearchService.class);

    /** Active Directory's rule that follows group membership through nested groups. */
    private static final String IN_CHAIN_RULE = "1.2.840.113556.1.4.1941";

    /**
     * The only state; nothing read from it is cached here, so each search and each getter call
     * asks it again.
     */
    private final IAppConfig m_config;

    /**
     * @param config the identity store settings
     */
    public DelegatingLdapSearchService(IAppConfig config) {
        m_config = Preconditions.checkNotNull(config, "config is null");
    }

    @Override
    public ILdapUser findUser(String searchString) {
        // Uses the service account from the settings; when wgserver.domain.username is unset,
        // withContext binds anonymously.
        return findUserUsingCredentials(setting("wgserver.domain.username", null),
                setting("wgserver.domain.password", null), searchString);
    }

    @Override
    public ILdapUser findUserUsingCredentials(String username, String password, String searchString) {
        // With default settings this gives
        // (&(objectClass=user)(|(sAMAccountName={0})(userPrincipalName={0})(distinguishedName={0}))),
        // so the search string may be an account name, a principal name or a full DN.
        String filter = String.format("(&(objectClass=%s)(|(%s={0})(userPrincipalName={0})(%s={0})))",
                firstClassName("wgserver.domain.ldap.user.classnames", "user"),
                setting("wgserver.domain.ldap.user.username", "sAMAccountName"),
                setting("wgserver.domain.ldap.dnAttribute", "distinguishedName"));
        // A null search string becomes "" so the filter argument is never null; the base DN falls
        // back to the derived root, and a second match raises NOT_UNIQUE_USER_SEARCH.
        Attributes found = searchOne(username, password, setting("wgserver.domain.ldap.user.baseDn", getRoot()),
                filter, Strings.nullToEmpty(searchString), LdapErrorCode.NOT_UNIQUE_USER_SEARCH);
        return found == null ? null : new LdapUser(found);
    }

    @Override
    public ILdapGroup findGroup(String searchString) {
        // Same flow as findUser with the group base DN and groupFilter, except the search string
        // is passed unchanged; a second match raises NOT_UNIQUE_GROUP_SEARCH.
        Attributes found = searchOne(setting("wgserver.domain.username", null), setting("wgserver.domain.password", null),
                setting("wgserver.domain.ldap.group.baseDn", getRoot()), groupFilter(), searchString,
                LdapErrorCode.NOT_UNIQUE_GROUP_SEARCH);
        return found == null ? null : new LdapGroup(found);
    }

    @Override
    public long countNestedUsersInGroup(String searchString) {
        // The group must resolve to one entry first; a missing group yields 0 rather than an
        // error, and an ambiguous one throws before any counting.
        ILdapGroup group = findGroup(searchString);
        if (group == null) {
            return 0;
        }
        // The matching rule makes the server follow nested groups, so users reached through
        // subgroups count too; {0} receives the group's DN.
        String filter = String.format("(&(objectClass=%s)(memberOf:%s:={0}))",
                firstClassName("wgserver.domain.ldap.user.classnames", "user"), IN_CHAIN_RULE);
        return withContext(setting("wgserver.domain.username", null), setting("wgserver.domain.password", null), ctx -> {
            long count = 0;
            // An empty attribute array asks the server for no attributes, since each result is
            // only consumed to bump the count.
            NamingEnumeration<SearchResult> results = ctx.search(setting("wgserver.domain.ldap.user.baseDn", getRoot()),
                    filter, new Object[] { group.getDistinguishedName() }, searchControls(new String[0]));
            while (results.hasMore()) {
                results.next();
                count++;
            }
            return count;
        });
    }

    private String groupFilter() {
        // With defaults this is (&(objectClass=group)(|(cn={0})(distinguishedName={0}))), matching
        // a group by name or by DN.
        return String.format("(&(objectClass=%s)(|(%s={0})(%s={0})))",
                firstClassName("wgserver.domain.ldap.group.classnames", "group"),
                setting("wgserver.domain.ldap.group.name", "cn"),
                setting("wgserver.domain.ldap.dnAttribute", "distinguishedName"));
    }

    private Attributes searchOne(String username, String password, String base, String filter, String value,
                                 LdapErrorCode notUnique) {
        return withContext(username, password, ctx -> {
            // Passing null to searchControls returns all attributes of the entry.
            NamingEnumeration<SearchResult> results = ctx.search(base, filter, new Object[] { value }, searchControls(null));
            if (!results.hasMore()) {
                return null;
            }
            SearchResult result = results.next();
            // Reading one result and then checking for another means duplicates throw before any
            // attributes are used; the DomainException is not a NamingException, so withContext
            // lets it through unchanged while still closing the context.
            if (results.hasMore()) {
                throw new DomainException(notUnique, "More than one directory entry matches " + value);
            }
            return result.getAttributes();
        });
    }

    /**
     * Lets the lambdas passed to withContext throw NamingException, which the java.util.function
     * types cannot.
     */
    private interface ContextAction<T> {
        T run(LdapContext ctx) throws NamingException;
    }

    /**
     * Opens a new connection for every call and closes it in finally. Referrals set to throw
     * surface as ReferralException, mapped to LDAP_REFERRAL, instead of being followed; the binary
     * list makes the provider return those attributes as byte[], which toUuid and the photo
     * getters test for. Without a username no security settings are added, so the bind is
     * anonymous; a null password becomes "".
     */
    private <T> T withContext(String username, String password, ContextAction<T> action) {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, getUrl());
        env.put(Context.REFERRAL, "throw");
        env.put("java.naming.ldap.attributes.binary", "objectGUID jpegPhoto thumbnailPhoto");
        if (!Strings.isNullOrEmpty(username)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, username);
            env.put(Context.SECURITY_CREDENTIALS, Strings.nullToEmpty(password));
        }
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(env, null);
            return action.run(ctx);
        } catch (NamingException e) {
            // Failures while connecting, binding or searching all end up here with a mapped code;
            // a failure to close is only logged at debug so it cannot replace the result or the
            // original error.
            throw new DomainException(toErrorCode(e), e.getMessage(), e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    s_logger.debug("Could not close the directory connection", e);
                }
            }
        }
    }

    /**
     * Tests run in order and the first match wins; a CommunicationException is split by its root
     * cause into an SSL handshake failure or a down server, and any other NamingException becomes
     * LDAP_OTHER.
     */
    static LdapErrorCode toErrorCode(NamingException e) {
        if (e instanceof AuthenticationNotSupportedException) {
            return LdapErrorCode.LDAP_AUTH_METHOD_NOT_SUPPORTED;
        } else if (e instanceof AuthenticationException) {
            return LdapErrorCode.LDAP_INVALID_CREDENTIALS;
        } else if (e instanceof CommunicationException) {
            return e.getRootCause() instanceof SSLHandshakeException
                    ? LdapErrorCode.SSL_HANDSHAKE_EXCEPTION : LdapErrorCode.LDAP_SERVER_DOWN;
        } else if (e instanceof InvalidSearchFilterException) {
            return LdapErrorCode.LDAP_FILTER_ERROR;
        } else if (e instanceof NoSuchAttributeException) {
            return LdapErrorCode.LDAP_NO_SUCH_ATTRIBUTE;
        } else if (e instanceof PartialResultException) {
            return LdapErrorCode.LDAP_PARTIAL_RESULTS;
        } else if (e instanceof ReferralException) {
            return LdapErrorCode.LDAP_REFERRAL;
        }
        return LdapErrorCode.LDAP_OTHER;
    }

    private static SearchControls searchControls(String[] attributes) {
        SearchControls controls = new SearchControls();
        // Subtree scope searches the base entry and everything below it.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setReturningAttributes(attributes);
        return controls;
    }

    private String getUrl() {
        String host = setting("wgserver.domain.ldap.hostname", setting("wgserver.domain.fqdn", "localhost"));
        boolean insecure = Boolean.parseBoolean(setting("wgserver.domain.allow_insecure_connection", "false"));
        return insecure ? "ldap://" + host + ":" + setting("wgserver.domain.port", "389")
                : "ldaps://" + host + ":" + setting("wgserver.domain.ssl_port", "636");
    }

    /** The search root: configured, or made from the domain name (a.b becomes dc=a,dc=b). */
    private String getRoot() {
        String root = setting("wgserver.domain.ldap.root", null);
        if (root != null) {
            return root;
        }
        // Empty parts are dropped, so a trailing dot adds nothing and an unset fqdn yields an
        // empty string.
        return Stream.of(setting("wgserver.domain.fqdn", "").split("\\."))
                .filter(s -> !s.isEmpty()).map(s -> "dc=" + s).collect(Collectors.joining(","));
    }

    private String firstClassName(String key, String defaultName) {
        // Only the first of a comma list is used, e.g. "user, person" gives "user".
        return setting(key, defaultName).split(",")[0].trim();
    }

    private String setting(String key, String defaultValue) {
        String value = m_config.getString(key);
        // Null and empty values both fall back to the default, so a setting cannot be overridden
        // to empty.
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    private String text(Attributes attributes, String key, String defaultName) {
        // The key names a setting whose value is the attribute name; Attribute.get returns a
        // single value, so only one value of a multi-valued attribute is read.
        Object value = value(attributes, setting(key, defaultName));
        return value == null ? null : value.toString();
    }

    /**
     * A missing attribute and a failed read both give null.
     */
    private static Object value(Attributes attributes, String name) {
        Attribute attribute = attributes.get(name);
        try {
            return attribute == null ? null : attribute.get();
        } catch (NamingException e) {
            return null;
        }
    }

    private static UUID toUuid(Object guid) {
        // Anything but a 16-byte array gives null; otherwise the first eight bytes, read
        // big-endian, become the most significant bits and the next eight the least.
        if (!(guid instanceof byte[]) || ((byte[]) guid).length != 16) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap((byte[]) guid);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /** A user entry, read with the configured attribute names. */
    private class LdapUser implements ILdapUser {
        /**
         * The attributes from the single search result; getters never query the directory again.
         */
        private final Attributes m_attributes;

        LdapUser(Attributes attributes) {
            m_attributes = attributes;
        }

        @Override
        public UUID getGUID() {
            return toUuid(value(m_attributes, setting("wgserver.domain.ldap.guid", "objectGUID")));
        }

        @Override
        public String getDisplayName() {
            return text(m_attributes, "wgserver.domain.ldap.user.displayname", "displayName");
        }

        @Override
        public String getDistinguishedName() {
            return text(m_attributes, "wgserver.domain.ldap.dnAttribute", "distinguishedName");
        }

        @Override
        public String getEmail() {
            return text(m_attributes, "wgserver.domain.ldap.user.email", "mail");
        }

        @Override
        public byte[] getJpegPhoto() {
            Object photo = value(m_attributes, setting("wgserver.domain.ldap.user.jpegphoto", "jpegPhoto"));
            // A value that is not a byte[] gives null.
            return photo instanceof byte[] ? (byte[]) photo : null;
        }

        @Override
        public byte[] getThumbnailPhoto() {
            Object photo = value(m_attributes, setting("wgserver.domain.ldap.user.thumbnail", "thumbnailPhoto"));
            return photo instanceof byte[] ? (byte[]) photo : null;
        }

        @Override
        public String getUsername() {
            return text(m_attributes, "wgserver.domain.ldap.user.username", "sAMAccountName");
        }

        @Override
        public String getUniqueIdentifier() {
            // The principal name is preferred; otherwise the configured username attribute, which
            // may itself be null.
            Object upn = value(m_attributes, "userPrincipalName");
            return upn == null ? getUsername() : upn.toString();
        }
    }

    /** A group entry, read with the configured attribute names. */
    private class LdapGroup implements ILdapGroup {
        /**
         * The group entry's attributes from its search result, read by the getters below.
         */
        private final Attributes m_attributes;

        LdapGroup(Attributes attributes) {
            m_attributes = attributes;
        }

        @Override
        public UUID getGUID() {
            return toUuid(value(m_attributes, setting("wgserver.domain.ldap.guid", "objectGUID")));
        }

        @Override
        public String getDistinguishedName() {
            return text(m_attributes, "wgserver.domain.ldap.dnAttribute", "distinguishedName");
        }

        @Override
        public String getEmail() {
            return text(m_attributes, "wgserver.domain.ldap.group.email", "mail");
        }

        @Override
        public String getDescription() {
            return text(m_attributes, "wgserver.domain.ldap.group.description", "description");
        }
    }
}
