/*
 * Generates the API Gateway TLS certificate, its encrypted private key and a truststore password,
 * and stores them in the pending configuration through the shared CertService base.
 * generateTLSCertsAndPasswords checks the certificate and the password independently and generates
 * only what is missing, so repeated calls leave existing values as they are. The override wraps
 * failures in an exception carrying the API Gateway error code.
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

/**
 * Creates the SSL certificate for APIGateway.
 */
@Component
public class APIGatewayCertService extends CertService {

  protected static final Logger LOGGER = LoggerFactory.getLogger(
      APIGatewayCertService.class);

  @Autowired
  public APIGatewayCertService(ServiceEnvironment serviceEnvironment,
                               ConfigurationService configurationService,
                               IJavaCertManager javaCertManager)
      throws Exception {

    super(serviceEnvironment, configurationService, javaCertManager);
  }

  @Override
  protected InternalSecurityConfigurationException getInternalSecurityConfigurationException(Exception e) {
    // CertService.generateCertificate calls this hook to wrap any failure, so the error key
    // identifies the API Gateway certificate.
    return new InternalSecurityConfigurationException("security.errors.apigateway.ssl", e);
  }

  /**
   * Generate the TLS certificates and passwords needed for API Gateway
   */
  public void generateTLSCertsAndPasswords() throws Exception {
    LOGGER.debug("trying generateTLSCertsAndPasswords");
    // The first three strings are configuration keys for the certificate bytes, the key bytes and
    // the key passphrase, and the last is the subject passed to the certificate generator.
    CertificateKey apiGatewayCertKey = new CertificateKey(
        "apigateway.ssl.cert.bytes",
        "apigateway.ssl.key.file_bytes",
        "apigateway.ssl.key.passphrase",
        "/CN=APIGateway"
    );
    String apiGatewayPasswordKey = "apigateway.ssl.truststore.password";
    // Only the certificate key is checked, so existing key bytes or a passphrase without the
    // certificate do not stop regeneration.
    if (!pendingConfigContainsCertificate(apiGatewayCertKey)) {
      LOGGER.info("trying generate API Gateway Cert");
      generateCertificate(apiGatewayCertKey);
    }
    else {
      LOGGER.debug("APIGateway certificate already present. Skipping generation.");
    }
    // Checked separately from the certificate, so a configuration that has the certificate but no
    // truststore password gets only a new password.
    if (!pendingConfigContainsPassword(apiGatewayPasswordKey)) {
      LOGGER.info("trying generate API Gateway password");
      generatePassword(apiGatewayPasswordKey);
    } else {
      LOGGER.debug("APIGateway truststore password already present. Skipping generation.");
    }
  }
}
