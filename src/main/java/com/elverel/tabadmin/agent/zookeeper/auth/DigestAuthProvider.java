package com.elverel.tabadmin.agent.zookeeper.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.auth.DigestAuthenticationProvider;

/**
 * Signs in with a ZooKeeper digest user name and password; the znodes the client creates can only
 * be used by that user.
 */
public class DigestAuthProvider implements IZkAuthProvider {
    private static final String DIGEST_SCHEME = "digest";

    private final byte[] m_authBytes;
    private final List<ACL> m_acls;

    /**
     * @param username the digest user
     * @param password its password
     * @throws NoSuchAlgorithmException if the digest algorithm is not available
     */
    public DigestAuthProvider(String username, String password) throws NoSuchAlgorithmException {
        // Empty user names and passwords are rejected here, before any digest is computed.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(username), "ZooKeeper user name is empty");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(password), "ZooKeeper password is empty");
        // The same "user:password" text is both sent as auth bytes and hashed for the ACL, so both
        // must be built from it.
        String credentials = username + ":" + password;
        m_authBytes = credentials.getBytes(StandardCharsets.UTF_8);
        // All permissions go to the digest id of these credentials only, so only clients that add
        // the same auth can use the created znodes.
        m_acls = ImmutableList.of(new ACL(ZooDefs.Perms.ALL,
                new Id(DIGEST_SCHEME, DigestAuthenticationProvider.generateDigest(credentials))));
    }

    @Override
    public String getScheme() {
        return DIGEST_SCHEME;
    }

    @Override
    public byte[] getAuthBytes() {
        // A clone, so callers cannot alter the stored credentials.
        return m_authBytes.clone();
    }

    @Override
    public ACLProvider getAclProvider() {
        return new ACLProvider() {
            @Override
            public List<ACL> getDefaultAcl() {
                // Every path gets the same immutable list, whatever path is asked for.
                return m_acls;
            }

            @Override
            public List<ACL> getAclForPath(String path) {
                return m_acls;
            }
        };
    }
}
