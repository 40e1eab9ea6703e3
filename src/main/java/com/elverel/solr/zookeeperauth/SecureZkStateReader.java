package com.elverel.solr.zookeeperauth;

import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;

/**
 * Reads the SolrCloud state through a {@link SecureSolrZkClient}, so the reads sign in with its
 * digest credentials. Closing the reader leaves the client open.
 */
public class SecureZkStateReader extends ZkStateReader {

    /**
     * @param zkClient the signed-in ZooKeeper client to read through
     */
    public SecureZkStateReader(SolrZkClient zkClient) {
        // Passing the signed-in client in, rather than a connect string, keeps its digest
        // credentials on every read.
        super(zkClient);
    }
}
