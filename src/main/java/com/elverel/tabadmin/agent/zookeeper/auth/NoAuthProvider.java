package com.elverel.tabadmin.agent.zookeeper.auth;

import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.imps.DefaultACLProvider;

/**
 * A client that does not sign in; its znodes are open to everyone.
 */
public class NoAuthProvider implements IZkAuthProvider {
    /**
     * DefaultACLProvider gives every created znode the open, world-accessible ACL.
     */
    private static final ACLProvider s_aclProvider = new DefaultACLProvider();

    @Override
    public String getScheme() {
        // A null scheme and null bytes both mean that no auth info is added.
        return null;
    }

    @Override
    public byte[] getAuthBytes() {
        return null;
    }

    @Override
    public ACLProvider getAclProvider() {
        return s_aclProvider;
    }
}
