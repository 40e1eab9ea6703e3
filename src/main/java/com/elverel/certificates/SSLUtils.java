package com.elverel.certificates;

import com.google.common.collect.ImmutableList;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * TLS settings shared by the controller's web server and its clients.
 */
public final class SSLUtils {

    /**
     * The TLS protocols the clients offer.
     */
    public static final String[] SUPPORTED_PROTOCOLS = { "TLSv1.2", "TLSv1.3" };

    /**
     * The cipher suites the web server accepts: forward-secret AEAD suites only.
     */
    public static final List<String> SUPPORTED_CIPHER_SUITES = ImmutableList.of(
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_AES_128_GCM_SHA256",
            "TLS_CHACHA20_POLY1305_SHA256");

    private SSLUtils() {
    }

    /**
     * @return the URL scheme of the controller's API, which is always served over TLS
     */
    public static String getScheme() {
        return "https";
    }

    /**
     * Builds an HTTP client that speaks TLS and trusts the certificates the given trust manager
     * accepts; host names are verified.
     *
     * @param trustManager decides which server certificates are trusted
     * @param responseInterceptor sees every response; may be null
     * @return the client
     * @throws GeneralSecurityException if no TLS context can be made
     */
    public static HttpClient constructHttpsClient(TrustManager trustManager, HttpResponseInterceptor responseInterceptor)
            throws GeneralSecurityException {
        // Only the protocols in SUPPORTED_PROTOCOLS are enabled on the socket factory below,
        // whatever this context would otherwise allow.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate of its own, and a null random
        // source takes the default. Only the given trust manager decides which servers are
        // accepted.
        sslContext.init(null, new TrustManager[] { trustManager }, null);
        // The cipher suites are left null, so the JVM's default suites stay enabled; only the
        // protocol list is narrowed here.
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, SUPPORTED_PROTOCOLS,
                null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        // The socket factory set here takes precedence over the JVM's SSL system properties; the
        // other system properties, such as proxy settings, still apply.
        HttpClientBuilder builder = HttpClients.custom().setSSLSocketFactory(socketFactory).useSystemProperties();
        if (responseInterceptor != null) {
            // The interceptor is appended after any other response interceptors, and is skipped
            // entirely when null.
            builder.addInterceptorLast(responseInterceptor);
        }
        return builder.build();
    }
}
