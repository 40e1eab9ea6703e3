/*
 * Spring component built on CertService that makes the gateway-internal TLS certificate once, only
 * if the pending configuration does not already hold it, and supplies its own error message key
 * for failures.
 */
package com.elverel.tabadmin.webapp.security;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GatewayInternalCertService extends CertService{

    protected static final Logger LOGGER = LoggerFactory.getLogger(APIGatewayCertService.class);

    @Autowired
    public GatewayInternalCertService(ServiceEnvironment serviceEnvironment, ConfigurationService configurationService,
        IJavaCertManager javaCertManager) throws Exception {
        super(serviceEnvironment, configurationService, javaCertManager);
    }

    public void generateTLSCertsAndPasswords() throws Exception {
        // Bundles the cert, key and passphrase config names with the subject
        // "/CN=GatewayInternal".
        CertificateKey gatewayInternalCertKey = new CertificateKey(
            "gateway.internal.ssl.cert.bytes",
            "gateway.internal.ssl.key.file_bytes",
            "gateway.internal.ssl.key.passphrase",
            "/CN=GatewayInternal");
        // Skipping when present makes repeated calls idempotent, so an existing certificate is
        // never replaced here.
        if (!pendingConfigContainsCertificate(gatewayInternalCertKey)) {
            LOGGER.info("trying generate GatewayInternal Cert");
            generateUnencryptedCertificate(gatewayInternalCertKey);
        } else {
            LOGGER.debug("GatewayInternal certificate already present. Skipping generation.");
        }
    }

    /**
     * Gives gateway-internal failures their own message key, distinct from other certificate
     * services.
     */
    @Override
    protected InternalSecurityConfigurationException getInternalSecurityConfigurationException(final Exception e) {
        return new InternalSecurityConfigurationException("security.errors.gateway.internal.ssl", e);
    }
}
