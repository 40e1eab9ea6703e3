package com.elverel.tabadmin.agent.zookeeper.auth;

import org.apache.curator.framework.api.ACLProvider;

/**
 * How a ZooKeeper client signs in and which ACLs it puts on the znodes it creates.
 */
public interface IZkAuthProvider {

    /**
     * @return the ZooKeeper auth scheme, or null when the client does not sign in
     */
    String getScheme();

    /**
     * @return the credentials for the scheme, or null when the client does not sign in
     */
    byte[] getAuthBytes();

    /**
     * @return the ACLs for znodes the client creates
     */
    ACLProvider getAclProvider();
}
