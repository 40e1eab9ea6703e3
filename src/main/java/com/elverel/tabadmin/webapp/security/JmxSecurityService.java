package com.elverel.tabadmin.webapp.security;

import com.vallalor.certificates.CertificateUtils;
import com.elverel.service.IServiceEnvironment;
import com.elverel.tabadmin.certmanager.AbstractSecurityService;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;

import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class generates the SSL certificate and private key used for JMX when SSL is enabled.
 */
public class JmxSecurityService extends AbstractSecurityService {
  private static final Logger LOGGER = LoggerFactory.getLogger(JmxSecurityService.class);

  public JmxSecurityService(IServiceEnvironment serviceEnvironment) {
    super(serviceEnvironment);
  }

  /**
   * Generates the private key and the certificate. The key password is written to a temporary
   * password file, which is deleted again afterwards.
   *
   * @return CertificateKeyPair which defines a valid certificate and its private key.
   * @throws Exception
   */
  public CertificateKeyPair generateCertificateAndKey() throws Exception {
    // An empty map is passed as configuration, so the helper starts with no existing values.
    JmxSecurityHelper securityHelper = new JmxSecurityHelper(Collections.emptyMap(), m_secretsDirPath, m_openSslConfigPath);
    // The password must be on disk before generation, which reads it from this file.
    CertificateUtils.writePasswordToFile(securityHelper.getPasswordFilePath(), securityHelper.getPassword());

    try {
      return internalGenerateCertificateAndKey(securityHelper);
    } finally {
      // Runs even when generation throws, so the password file never outlives this call;
      // deleteQuietly does not throw if deletion fails.
      FileUtils.deleteQuietly(securityHelper.getPasswordFilePath().toFile());
    }
  }
}
