/*
 * Ensures that four internal metadata-API services each have a certificate, private key and
 * passphrase, and that three truststore passwords exist in the pending configuration.
 * setupSSLIfNeeded reads the pending user configuration once, then calls generateCertificate for
 * each entry missing any of its three values and generatePassword for each missing password key.
 * With forceOverride, it calls both for every entry. Generation and the exception type come from
 * CertService; this subclass supplies the key lists and the error message key.
 */
package com.elverel.tabadmin.webapp.security;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.IJavaCertManager;
import com.elverel.tabadmin.configuration.IClusterConfiguration;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.InternalSecurityConfigurationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class generates the SSL certificates needed to be able to communicate with metadata api
 * services over https. It also validates the cases which indicates the need for the certificates
 * being regenerated.
 */
@Component
public class InternalMetadataApiSecurityService extends CertService {
  private static final Logger LOGGER = LoggerFactory.getLogger(InternalMetadataApiSecurityService.class);

  @Autowired
  public InternalMetadataApiSecurityService(
      ServiceEnvironment serviceEnvironment,
      ConfigurationService configurationService,
      IJavaCertManager javaCertManager
  ) throws Exception {
    super(serviceEnvironment, configurationService, javaCertManager);
  }

  public void setupSSLIfNeeded(boolean forceOverride) throws Exception {
    List<CertificateKey> certificateKeysToBeUpdated = getCertificateKeysToBeGenerated();
    List<String> passwordKeysToBeUpdated = getPasswordKeysToBeGenerated();

    IClusterConfiguration pendingUserConfig = m_configurationService.getPendingUserConfiguration();

    // Iterate through certificates
    for (CertificateKey certificateKey: certificateKeysToBeUpdated) {
      // Check if we've already set up this certificate. If so, lets skip.
      if (forceOverride ||
          !pendingUserConfig.tryGetSharedValueWithoutOverrides(certificateKey.getPublicKey(), Object.class).isPresent() ||
          !pendingUserConfig.tryGetSharedValueWithoutOverrides(certificateKey.getPrivateKey(), Object.class).isPresent() ||
          !pendingUserConfig.tryGetSharedValueWithoutOverrides(certificateKey.getPassphraseKey(), Object.class).isPresent()) {
        // One missing value is enough. For example, cert and key present but no passphrase still
        // calls generateCertificate for the whole entry.
        generateCertificate(certificateKey);
      } else {
        LOGGER.info("Certificate for {} is already set up. Skipping.", certificateKey.getCommonName());
      }
    }

    // Iterate through passwords
    for (String passwordkey :  passwordKeysToBeUpdated) {
      // Same rule as for certificates: regenerate when forced or when the shared value is absent,
      // ignoring overrides.
      if (forceOverride ||
          !pendingUserConfig.tryGetSharedValueWithoutOverrides(passwordkey, Object.class).isPresent()) {
        generatePassword(passwordkey);
      } else {
        LOGGER.info("Password for key {} is already set up. Skipping.", passwordkey);
      }
    }
  }

  @VisibleForTesting
  List<CertificateKey> getCertificateKeysToBeGenerated() {
    // Each entry holds, in order, the cert-bytes key, the key-file-bytes key, the passphrase key
    // and the subject name. The fixed list order is the order in which setupSSLIfNeeded processes
    // them.
    return ImmutableList.of(
      new CertificateKey(
          "relationshipservice.ssl.cert.bytes",
          "relationshipservice.ssl.key.file_bytes",
          "relationshipservice.ssl.key.passphrase",
          "/CN=DataCatalog"
      ),
      new CertificateKey(
          "recommendations.ssl.cert.bytes",
          "recommendations.ssl.key.file_bytes",
          "recommendations.ssl.key.passphrase",
          "/CN=Recommendations"
      ),
      new CertificateKey(
          "vizportal-metadata-api.ssl.cert.bytes",
          "vizportal-metadata-api.ssl.key.file_bytes",
          "vizportal-metadata-api.ssl.key.passphrase",
          "/CN=VizPortal"
      ),
      new CertificateKey(
          "backgrounder-metadata-api.ssl.cert.bytes",
          "backgrounder-metadata-api.ssl.key.file_bytes",
          "backgrounder-metadata-api.ssl.key.passphrase",
          "/CN=Backgrounder"
      )
    );
  }

  @VisibleForTesting
  List<String> getPasswordKeysToBeGenerated() {
    return ImmutableList.of(
      "relationshipservice.ssl.truststore.password",
      "vizportal-metadata-api.ssl.truststore.password",
      "backgrounder-metadata-api.ssl.truststore.password"
    );
  }

  @Override
  protected InternalSecurityConfigurationException getInternalSecurityConfigurationException(Exception cause) {
      // Supplies the message key for errors that CertService reports while generating these
      // certificates.
      return new InternalSecurityConfigurationException("security.errors.internal_metadata_api.mssl", cause);
    }

}
