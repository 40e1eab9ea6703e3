package com.elverel.solr.clientauth;

import com.google.common.base.Strings;

import org.apache.solr.client.solrj.impl.HttpClientUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up the SolrJ clients of this process to reach a search server over TLS. SolrJ builds its
 * TLS connections from the JVM's javax.net.ssl settings, so the trust store is set there.
 */
public final class SolrClientSslUtil {
    private static final Logger s_logger = LoggerFactory.getLogger(SolrClientSslUtil.class);

    static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";
    static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";

    private SolrClientSslUtil() {
    }

    /**
     * Tells whether the search server is reached over TLS.
     *
     * @param sslSupported whether the search server in use can serve TLS
     * @param sslEnabled whether TLS is turned on for it
     * @return true when both hold
     */
    public static boolean isHttps(boolean sslSupported, boolean sslEnabled) {
        return sslSupported && sslEnabled;
    }

    /**
     * Makes SolrJ clients created from now on trust the certificates in the given trust store.
     *
     * @param trustStore path of the trust store
     * @param trustStorePassword its password; may be empty
     */
    public static void setupClientForSSL(String trustStore, String trustStorePassword) {
        if (Strings.isNullOrEmpty(trustStore)) {
            throw new IllegalArgumentException("The search server trust store is not configured");
        }
        s_logger.info("Using trust store {} for search server clients", trustStore);
        // These are JVM-wide properties, so they affect every component in the process that reads
        // them, not only SolrJ.
        System.setProperty(TRUST_STORE_PROPERTY, trustStore);
        // System.setProperty rejects a null value, so a missing password is stored as empty.
        System.setProperty(TRUST_STORE_PASSWORD_PROPERTY, Strings.nullToEmpty(trustStorePassword));
        // Resetting SolrJ's HTTP client builder makes clients built after this point pick up the
        // new properties.
        HttpClientUtil.resetHttpClientBuilder();
    }

    /**
     * Checks that TLS has been set up before an https search server is contacted.
     *
     * @throws IllegalStateException if no trust store is set
     */
    public static void validateSSLSchema() {
        // This only checks that the property is set, not that the file exists or can be opened.
        if (Strings.isNullOrEmpty(System.getProperty(TRUST_STORE_PROPERTY))) {
            throw new IllegalStateException("The search server uses https but no trust store has been set up");
        }
    }
}
