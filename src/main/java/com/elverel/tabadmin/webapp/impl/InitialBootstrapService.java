/*
 * Assembles the data a node needs for its initial startup: cluster and configuration names,
 * controller port, node id, local machine address, the CA certificate in PEM form and, when secure
 * secret storage is on, two crypto keystore files as Base64. getKeyStoreSettings returns just
 * those two keystores. A session cookie for a fixed bootstrap user is added only when the caller
 * asks for it and a feature flag is set. Checked exceptions from any step are wrapped in
 * RuntimeException, while unchecked ones are rethrown unchanged.
 */
package com.elverel.tabadmin.webapp.impl;

import com.google.common.base.Throwables;
import com.google.common.io.Files;
import com.vallalor.certificates.CertManager;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.certmanager.IControllerCertManager;
import com.elverel.tabadmin.webapp.auth.CookieAuthenticationService;
import com.elverel.tabadmin.webapp.viewmodels.InitialBootstrapType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.Cookie;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitialBootstrapService {

    /**
     * Fixed user name the bootstrap cookie is created for and reported back in the result.
     */
    protected static final String BOOTSTRAP_SESSION_COOKIE_USER = "tsm-bootstrap-user";

    private final IConfiguration m_configuration;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final NetworkAddressProvider m_netProvider;
    private final IControllerCertManager m_certManager;
    private final CookieAuthenticationService m_cookieAuthService;

    @Autowired
    public InitialBootstrapService(
            final IConfiguration configuration,
            final NodeInfoProvider nodeInfoProvider,
            final IControllerCertManager certManager,
            final CookieAuthenticationService cookieAuthService) {
        m_configuration = configuration;
        m_nodeInfoProvider = nodeInfoProvider;
        m_certManager = certManager;
        // The address provider is constructed here instead of being injected like the other
        // collaborators.
        m_netProvider = new NetworkAddressProvider();
        m_cookieAuthService = cookieAuthService;
    }

    /**
     * Get the information required by one node to perform initial startup of TSM
     *
     * @param embedSessionCookie if we should include bootstrap session cookie
     * @return populated InitialBootstrapType
     */
    public InitialBootstrapType getInitialBootstrapSettings(final boolean embedSessionCookie) {
        final InitialBootstrapType bootstrap = new InitialBootstrapType();
        try {
            bootstrap.setClusterId(m_configuration.getProperty("cluster.id"));
            bootstrap.setConfigurationName(m_configuration.getProperty("config.name"));
            // parseInt throws NumberFormatException when the property is missing or not numeric;
            // being unchecked, it passes through throwIfUnchecked unchanged.
            bootstrap.setPort(Integer.parseInt(m_configuration.getProperty("tabadmincontroller.port")));
            bootstrap.setNodeId(m_nodeInfoProvider.getUniqueNodeIdentifier());
            bootstrap.setMachineAddress(m_netProvider.getLocalMachineAddress());
            bootstrap.setCertificate(getPEMCertificate());
            // The crypto flag and both keystore reads consult the same property, so the keystores
            // come back null whenever this flag is false.
            bootstrap.setCryptoEnabled(isSecureStorageEnabled());
            bootstrap.setCryptoKeyStore(getEncodedCryptoKeystore("tableauserver.jks"));
            bootstrap.setToksCryptoKeystore(getEncodedCryptoKeystore("tableauserver.tks"));
            // The feature flag defaults to false when unset, so the cookie is embedded only when
            // the caller asks and the flag is true.
            if (embedSessionCookie && m_configuration.getProperty("features.PasswordlessBootstrapInit", Boolean.class, false)) {
                // The cookie's value, lifetime and name are copied into the model so the receiving
                // node can rebuild it.
                final Cookie cookie = m_cookieAuthService.createCookie(BOOTSTRAP_SESSION_COOKIE_USER, true, Optional.empty());
                bootstrap.setSessionCookieUser(BOOTSTRAP_SESSION_COOKIE_USER);
                bootstrap.setSessionCookieValue(cookie.getValue());
                bootstrap.setSessionCookieMaxAge(cookie.getMaxAge());
                bootstrap.setSessionCookieName(cookie.getName());
            }
            return bootstrap;
        } catch (Exception ex) {
            // Unchecked exceptions are rethrown as they are; checked ones, such as an IOException
            // from reading a keystore, are wrapped.
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Get the information containing only the crypto keystores.
     * @return populated InitialBootstrapType containing only the crypto keystores.
     */
    public InitialBootstrapType getKeyStoreSettings() {
        final InitialBootstrapType bootstrap = new InitialBootstrapType();
        try {
            bootstrap.setCryptoKeyStore(getEncodedCryptoKeystore("tableauserver.jks"));
            bootstrap.setToksCryptoKeystore(getEncodedCryptoKeystore("tableauserver.tks"));
            return bootstrap;
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    private String getPEMCertificate() throws Exception {
        Certificate cert;
        // The certificate is read from the keystore at "ca.keystore", opened with the SSL key
        // store password, under the alias "tableauserverca".
        cert = m_certManager.getCertificate(
                Paths.get(m_configuration.getProperty("ca.keystore")),
                m_configuration.getProperty("server.ssl.key-store-password"),
                "tableauserverca");
        return CertManager.encodeCertificateToPEM(cert);
    }

    /**
     * Returns a base 64-encoded cryptography secrets keystore file.
     * Only returns content if secret storage has been enabled with the <code>features.SecureSecretStorage</code> config.
     * @return the base64 encoded keystore string.
     * @throws IOException If we cannot read the keystore.
     */
    private String getEncodedCryptoKeystore(final String cryptoKeystoreName) throws IOException {
        // Returns null rather than an empty string when storage is off, so the model's keystore
        // fields stay null.
        if(!isSecureStorageEnabled())
            return null;

        // The file name is resolved under the configured directory, for example directory
        // "/data/keys" and "tableauserver.jks" give "/data/keys/tableauserver.jks".
        final File keystoreFile = Paths.get(m_configuration.getProperty("service.keystores.dir"))
                .resolve(cryptoKeystoreName)
                .toFile();
        // The whole file is read into memory; a missing or unreadable file raises IOException.
        return Base64.getEncoder().encodeToString(Files.toByteArray(keystoreFile));
    }

    /**
     * Returns the state of the <code>features.SecureSecretStorage</code> configuration entry.
     * @return <code>true</code> if secret storage is enabled, <code>false</code> otherwise.
     */
    private boolean isSecureStorageEnabled() {
        // parseBoolean is true only for "true" in any letter case; null or any other value gives
        // false.
        return Boolean.parseBoolean(m_configuration.getProperty("features.SecureSecretStorage"));
    }
}
