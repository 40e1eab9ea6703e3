/*
 * Decides whether the CLI trusts the server's TLS certificate, and lets the user choose to trust
 * an unknown CA at the console. It first asks a default trust manager, built from CertManager's
 * default trusted key store. If that rejects the chain, it finds the CA certificate in the chain,
 * checks that it is still valid, and asks the user. On acceptance the CA is only remembered and
 * the handshake continues. The caller must later call addPendingCertToTrustedStoreIfNeeded to
 * write it to the trusted store through CertManager.
 */
package com.elverel.tabadmin.cli;

import com.vallalor.certificates.CertManager;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.tabadmin.certmanager.SslCertUtils;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsmTrustManager implements X509TrustManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TsmTrustManager.class);
    /**
     * Message bundle used to build the trust prompt shown in shouldAddCertToTrustedStore.
     */
    private final LocalizedString m_loc = LocalizedString.getInstance("tabadmin_cli_messages");

    private final CertManager m_certManager;
    private final X509TrustManager m_defaultTrustManager;
    private final boolean m_skipCertValidation;
    private final String m_hostName;
    /**
     * Set by checkServerTrusted when the user accepts a CA, and cleared only after it has been
     * written. Only one certificate is held, so a later acceptance replaces an earlier one that
     * was never written.
     */
    private Optional<X509Certificate> m_pendingCertificateToAdd = Optional.empty();


    /**
     * Builds the delegate from the default trusted key store; fails with an exception if the store
     * or the trust manager factory cannot be loaded.
     */
    public TsmTrustManager(String hostName, CertManager certManager, boolean skipCertValidation) throws Exception {
        this((X509TrustManager) getDefaultTrustmanager(), hostName, certManager, skipCertValidation);
    }

    /**
     * Takes the delegate directly instead of reading the default key store.
     */
    public TsmTrustManager(X509TrustManager defaultTrustManager,
                           String hostName,
                           CertManager certManager,
                           boolean skipCertValidation) {
        m_defaultTrustManager = defaultTrustManager;
        m_certManager = certManager;
        m_skipCertValidation = skipCertValidation;
        m_hostName = hostName;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Client chains get no prompt or fallback; the delegate's verdict stands.
        m_defaultTrustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // With the skip flag set, every server chain is accepted without consulting the delegate
        // or the user, and nothing becomes pending.
        if (m_skipCertValidation) {
            LOGGER.debug("trust-admin-controller-cert requested. Skipping cert validation.");
            return;
        }

        LOGGER.debug("Checking server trust");
        try {
            // A chain the delegate accepts returns at once, so the user is never prompted and
            // nothing is queued.
            m_defaultTrustManager.checkServerTrusted(x509Certificates, authType);
            return;
        } catch (CertificateException e) {
            // try to get user to add it to trusted store
            LOGGER.info("Failed to validate server certificate. {}", e.getMessage());
        } catch (RuntimeException e) {
            // A RuntimeException from the delegate is handled like a CertificateException: it is
            // logged and the prompt path below runs.
            LOGGER.info("Server certificate is currently not trusted. {}", e.getMessage());
        }

        // The user is offered the CA certificate picked out by SslCertUtils, not the leaf, so
        // every server signed by that CA becomes trusted once it is stored.
        Optional<X509Certificate> caCertOpt = SslCertUtils.getCaCert(x509Certificates);
        if (!caCertOpt.isPresent()) {
            throw new CertificateException("Could not find CA cert in certificate chain.");
        }
        X509Certificate caCert = caCertOpt.get();

        // An expired CA is rejected before any prompt, so the user is never asked to trust it.
        if (!SslCertUtils.certStillValid(caCert)) {
            throw new CertificateException("CA cert is expired.");
        }

        // Accepting only queues the CA and lets this handshake succeed. Declining throws, which
        // fails the handshake.
        if (shouldAddCertToTrustedStore(caCert)) {
            m_pendingCertificateToAdd = Optional.of(caCert);
        } else {
            throw new CertificateException("Failed to validate server certificate.");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    /**
     * Meant to run after a connection that checkServerTrusted let through. Does nothing if no CA
     * is pending. The pending CA is cleared only after a successful add. On failure it stays
     * pending and the error is rethrown as an unchecked exception.
     */
    public void addPendingCertToTrustedStoreIfNeeded() {
        try {
            if (m_pendingCertificateToAdd.isPresent()) {
                addCertToTrustedStore(m_pendingCertificateToAdd.get());
                m_pendingCertificateToAdd = Optional.empty();
            }
        } catch (CertificateException e){
            throw new RuntimeException("Failed to add cert to trusted store", e);
        }
    }

    private static TrustManager getDefaultTrustmanager() throws Exception{
        KeyStore tsmTrustStore = CertManager.getDefaultTrustedKeyStore();
        // Only the first trust manager from the factory is used; the public constructor casts it
        // to X509TrustManager.
        return getDefaultTrustManagers(tsmTrustStore)[0];
    }

    private static TrustManager[] getDefaultTrustManagers(KeyStore keyStore) throws Exception{
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with the CLI's trusted key store makes that store the delegate's source of
        // trust anchors.
        tmf.init(keyStore);
        return tmf.getTrustManagers();
    }

    private boolean shouldAddCertToTrustedStore(X509Certificate cert){
        // The SHA-1 thumbprint is shown so the user can compare it with the certificate they
        // expect.
        String signature = SslCertUtils.getCertSHA1Thumbprint(cert);
        // The prompt is two localized messages joined together: the description with host name,
        // subject DN and thumbprint, then the confirmation question for the host.
        String fullPrompt = m_loc.getString("tsm.trust_cert_new.prompt", m_hostName, cert.getSubjectDN(), signature)
                .concat(m_loc.getString("tsm.trust_cert_confirm.prompt", m_hostName));

        return ConsoleHelper.promptUserWithYesOrNoQuestion(fullPrompt);
    }

    private void addCertToTrustedStore(X509Certificate cert) throws CertificateException {
        LOGGER.info("User requested to add certificate to trusted store.");
        try{
            // The certificate is stored under the connected host name. Any failure becomes a
            // CertificateException, which addPendingCertToTrustedStoreIfNeeded wraps as unchecked.
            m_certManager.addCertificateToTrustedStore(cert, m_hostName, false);
            LOGGER.debug("Certificate added to trusted store successfully.");
        } catch (Exception e){
            String errorMessage = "Error adding certificate to trusted store.";
            throw new CertificateException(errorMessage, e);
        }
    }
}
