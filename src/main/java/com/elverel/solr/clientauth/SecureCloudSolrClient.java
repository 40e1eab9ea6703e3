package com.elverel.solr.clientauth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Collections;
import java.util.Optional;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.ZkClientClusterStateProvider;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.common.util.NamedList;

/**
 * A SolrCloud client that signs every request in with HTTP basic credentials. Given a signed-in
 * ZooKeeper client, it reads the cluster state through that client.
 */
public class SecureCloudSolrClient extends CloudSolrClient {
    private static final long serialVersionUID = 1L;

    private final String m_username;
    private final String m_password;
    private final ZkStateReader m_zkStateReader;

    /**
     * CloudSolrClient takes its connection settings from the SolrJ builder. The credentials come
     * from this class's own builder.
     */
    private SecureCloudSolrClient(CloudSolrClient.Builder builder, Builder secureBuilder, ZkStateReader zkStateReader) {
        super(builder);
        m_username = secureBuilder.m_username;
        m_password = secureBuilder.m_password;
        m_zkStateReader = zkStateReader;
    }

    @Override
    public NamedList<Object> request(SolrRequest request, String collection) throws SolrServerException, IOException {
        // Credentials already on the request take precedence. Without a user name, requests are
        // sent unsigned. The password is sent as given, even if it is null.
        if (!Strings.isNullOrEmpty(m_username) && request.getBasicAuthUser() == null) {
            request.setBasicAuthCredentials(m_username, m_password);
        }
        return super.request(request, collection);
    }

    @Override
    public void close() throws IOException {
        // Only the state reader made in build() is closed here. In the zkHost path there is none,
        // and SolrJ manages its own ZooKeeper connection.
        super.close();
        if (m_zkStateReader != null) {
            m_zkStateReader.close();
        }
    }

    /**
     * Builds a SecureCloudSolrClient.
     */
    public static class Builder {
        private String m_username;
        private String m_password;
        private String m_zkHost;
        private SolrZkClient m_solrZkClient;

        /**
         * @param username the basic auth user; blank for none
         */
        public Builder withUsername(String username) {
            m_username = username;
            return this;
        }

        /**
         * @param password the basic auth password
         */
        public Builder withPassword(String password) {
            m_password = password;
            return this;
        }

        /**
         * @param zkHost the ZooKeeper connection string of the SolrCloud, with the chroot if any
         */
        public Builder withZkHost(String zkHost) {
            m_zkHost = zkHost;
            return this;
        }

        /**
         * @param solrZkClient a signed-in ZooKeeper client to read the cluster state through
         */
        public Builder withSolrZkClient(SolrZkClient solrZkClient) {
            m_solrZkClient = solrZkClient;
            return this;
        }

        /**
         * @return the client
         */
        public SecureCloudSolrClient build() {
            if (m_solrZkClient == null) {
                // The chroot is left empty because m_zkHost already carries it.
                Preconditions.checkArgument(!Strings.isNullOrEmpty(m_zkHost), "ZooKeeper host is not set");
                return new SecureCloudSolrClient(
                        new CloudSolrClient.Builder(Collections.singletonList(m_zkHost), Optional.empty()),
                        this, null);
            }
            ZkStateReader zkStateReader = new ZkStateReader(m_solrZkClient);
            try {
                // The cluster state is loaded and watched before the client exists. An unreachable
                // or unreadable state therefore fails build() instead of the first request. On
                // failure the reader is closed so its watchers do not linger.
                zkStateReader.createClusterStateWatchersAndUpdate();
            } catch (Exception e) {
                zkStateReader.close();
                throw new IllegalStateException("Cannot read the SolrCloud state", e);
            }
            return new SecureCloudSolrClient(
                    new CloudSolrClient.Builder(new ZkClientClusterStateProvider(zkStateReader)), this, zkStateReader);
        }
    }
}
