package com.elverel.solr.clientauth;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.util.NamedList;

/**
 * A SolrJ client of one standalone search server that, when given a user name, signs every
 * request in with basic authentication. TLS trust comes from {@link SolrClientSslUtil}.
 */
public class SecureHttpSolrClient extends HttpSolrClient {

    private final String m_username;
    private final String m_password;

    private SecureHttpSolrClient(Builder builder) {
        // Only the base URL is passed to HttpSolrClient. Credentials are added per request, and
        // TLS trust comes from the JVM-wide settings.
        super(new HttpSolrClient.Builder(builder.getBaseUrl()));
        m_username = builder.m_username;
        m_password = builder.m_password;
    }

    /**
     * Sends the request, with this client's credentials unless the request carries its own.
     */
    @Override
    public NamedList<Object> request(SolrRequest request, String collection)
            throws SolrServerException, IOException {
        // A request carrying its own user is left alone. With an empty user name, requests go out
        // without authentication.
        if (!Strings.isNullOrEmpty(m_username) && request.getBasicAuthUser() == null) {
            request.setBasicAuthCredentials(m_username, m_password);
        }
        return super.request(request, collection);
    }

    /**
     * Builds a SecureHttpSolrClient.
     */
    public static class Builder {
        private String m_host;
        private int m_port;
        private String m_username;
        private String m_password;
        private boolean m_ssl;

        /** @param host the search server's host */
        public Builder withHost(String host) {
            m_host = host;
            return this;
        }

        /** @param port the search server's port */
        public Builder withPort(int port) {
            m_port = port;
            return this;
        }

        /** @param username the user to sign in as */
        public Builder withUsername(String username) {
            m_username = username;
            return this;
        }

        /** @param password the user's password */
        public Builder withPassword(String password) {
            m_password = password;
            return this;
        }

        /** @param ssl whether the server is reached over https */
        public Builder withSSL(boolean ssl) {
            m_ssl = ssl;
            return this;
        }

        /**
         * @return the client
         * @throws IllegalStateException if no host was given
         */
        public SecureHttpSolrClient build() {
            Preconditions.checkState(!Strings.isNullOrEmpty(m_host), "search server host is not set");
            return new SecureHttpSolrClient(this);
        }

        private String getBaseUrl() {
            return String.format("%s://%s:%d/solr", m_ssl ? "https" : "http", m_host, m_port);
        }
    }
}
