package com.elverel.solr.zookeeperauth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.solr.common.cloud.DefaultConnectionStrategy;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkACLProvider;
import org.apache.solr.common.cloud.ZkClientConnectionStrategy;
import org.apache.solr.common.cloud.ZkCredentialsProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

/**
 * A SolrJ ZooKeeper client that signs in with digest credentials and protects the znodes it writes
 * with digest ACLs. While the password is being changed the client signs in with every password it
 * is given (previous, current and pending), and grants access to the current and pending ones, so
 * updating the ACLs moves the znodes over to the new password.
 */
public class SecureSolrZkClient extends SolrZkClient {

    private static final String DIGEST = "digest";

    private SecureSolrZkClient(String zkServerAddress, int clientTimeout, ZkClientConnectionStrategy strategy,
                               ZkACLProvider aclProvider) {
        // The same timeout serves as both the session and the connect timeout. The reconnect hooks
        // and the closed check are passed as null.
        super(zkServerAddress, clientTimeout, clientTimeout, strategy, null, null, aclProvider, null);
    }

    /**
     * Checks that a user name and a password are either both given or both left out.
     *
     * @throws IllegalArgumentException if only one of them is given
     */
    public static void verifyNeitherOrBothCredentialsPresent(String username, String password) {
        // Compares blankness, with null and empty treated alike. ("", null) passes, and ("u", "")
        // throws.
        Preconditions.checkArgument(Strings.isNullOrEmpty(username) == Strings.isNullOrEmpty(password),
                "The ZooKeeper user name and password must be given together");
    }

    /**
     * Builds a SecureSolrZkClient.
     */
    public static class Builder {
        private String m_zkServerAddress;
        private int m_clientTimeout;
        private String m_username;
        private final List<String> m_authPasswords = new ArrayList<>();
        private final List<String> m_aclPasswords = new ArrayList<>();

        /**
         * @param zkServerAddress the ZooKeeper connection string, with the chroot if any
         */
        public Builder withZkServerAddress(String zkServerAddress) {
            m_zkServerAddress = zkServerAddress;
            return this;
        }

        /**
         * @param clientTimeout the session and connection timeout in milliseconds
         */
        public Builder withClientTimeout(int clientTimeout) {
            m_clientTimeout = clientTimeout;
            return this;
        }

        /**
         * Sets the digest user and passwords; blank passwords are ignored.
         *
         * @param username the digest user
         * @param previousPassword the password being retired
         * @param currentPassword the password in use
         * @param pendingPassword the password about to be used
         */
        public Builder withDigestCredentials(String username, String previousPassword, String currentPassword,
                                             String pendingPassword) {
            // Only the current password is checked against the user name; previous and pending
            // passwords are not paired with it.
            verifyNeitherOrBothCredentialsPresent(username, currentPassword);
            m_username = username;
            m_authPasswords.clear();
            m_aclPasswords.clear();
            // Credentials are sent in this order: previous, current, pending. Blank passwords are
            // dropped.
            for (String password : new String[] { previousPassword, currentPassword, pendingPassword }) {
                if (!Strings.isNullOrEmpty(password)) {
                    m_authPasswords.add(password);
                }
            }
            // The previous password is left out of the ACLs. Znodes written or re-ACLed now no
            // longer grant it, while sign-in with it still works.
            for (String password : new String[] { currentPassword, pendingPassword }) {
                if (!Strings.isNullOrEmpty(password)) {
                    m_aclPasswords.add(password);
                }
            }
            return this;
        }

        /**
         * Connects to ZooKeeper.
         *
         * @return the connected client
         */
        public SecureSolrZkClient build() {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(m_zkServerAddress), "ZooKeeper address is not set");
            ZkClientConnectionStrategy strategy = new DefaultConnectionStrategy();
            // The LinkedHashSet drops repeats but keeps the order. If current equals pending, one
            // credential is sent, not two.
            Set<String> authPasswords = new LinkedHashSet<>(m_authPasswords);
            List<ZkCredentialsProvider.ZkCredentials> credentials = new ArrayList<>();
            for (String password : authPasswords) {
                credentials.add(new ZkCredentialsProvider.ZkCredentials(DIGEST,
                        (m_username + ":" + password).getBytes(StandardCharsets.UTF_8)));
            }
            // The strategy adds these credentials to the ZooKeeper sessions it connects.
            strategy.setZkCredentialsToAddAutomatically(() -> ImmutableList.copyOf(credentials));
            List<ACL> acls = new ArrayList<>();
            for (String password : new LinkedHashSet<>(m_aclPasswords)) {
                try {
                    acls.add(new ACL(ZooDefs.Perms.ALL,
                            new Id(DIGEST, DigestAuthenticationProvider.generateDigest(m_username + ":" + password))));
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException("Cannot make a digest ACL", e);
                }
            }
            // With no password given, znodes get ZooKeeper's open ACL, which grants every client
            // all permissions.
            List<ACL> aclsToAdd = acls.isEmpty() ? ZooDefs.Ids.OPEN_ACL_UNSAFE : ImmutableList.copyOf(acls);
            // Every path gets the same ACL list.
            return new SecureSolrZkClient(m_zkServerAddress, m_clientTimeout, strategy, path -> aclsToAdd);
        }
    }
}
