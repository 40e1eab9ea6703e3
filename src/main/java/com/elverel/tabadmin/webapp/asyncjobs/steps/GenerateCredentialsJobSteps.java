/*
 * Names the fifteen steps of the credential generation job. They cover passwords, secret keys, SSL
 * certificates for several servers, key management data, a cluster identifier, promoting
 * configuration and waiting for services to reconfigure. Each constant holds a message key and an
 * error key. The private constructor stores them, and the two IJobStep accessors return them.
 * Declaration order fixes values() and ordinal(), and the certificate constants after
 * WaitForServicesToReconfigure are declared after it.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum GenerateCredentialsJobSteps implements IJobStep {
  // Messages for the generate credentials steps.
  GeneratePasswords("job.generate_credentials_job.step.generate_passwords",
      "job.generate_credentials_job.step.generate_passwords.generate_passwords.error"),
  GenerateSecretKeys("job.generate_credentials_job.step.generate_secret_keys",
      "job.generate_credentials_job.step.generate_secret_keys.error"),
  GenerateServerSslCert("job.generate_credentials_job.step.generate_server_ssl_cert",
      "job.generate_credentials_job.step.generate_server_ssl_cert.error"),
  GenerateSearchServerSslCert("job.generate_credentials_job.step.generate_search_server_ssl_cert",
          "job.generate_credentials_job.step.generate_search_server_ssl_cert.error"),
  GenerateElasticServerSslCert("job.generate_credentials_job.step.generate_elastic_server_ssl_cert",
          "job.generate_credentials_job.step.generate_elastic_server_ssl_cert.error"),
  GenerateIndexAndSearchServerSslCert("job.generate_credentials_job.step.generate_index_and_search_server_ssl_cert",
          "job.generate_credentials_job.step.generate_index_and_search_server_ssl_cert.error"),
  /**
   * The key spells ActiveMQ as "active_m_q"; any lookup must use that exact form.
   */
  GenerateActiveMQServerSslCert("job.generate_credentials_job.step.generate_active_m_q_server_ssl_cert",
          "job.generate_credentials_job.step.generate_active_m_q_server_ssl_cert.error"),
  GenerateKeyManagementData("job.generate_credentials_job.step.generate_key_management_data",
      "job.generate_credentials_job.step.generate_key_management_data.error"),
  GenerateUniqueClusterIdentifier("job.generate_credentials_job.step.generate_unique_cluster_identifier",
      "job.generate_credentials_job.step.generate_unique_cluster_identifier.error"),
  PromoteConfiguration("job.generate_credentials_job.step.promote_configuration",
      "job.generate_credentials_job.step.promote_configuration.error"),
  /**
   * This step borrows keys from the job.reconfigure.step prefix instead of
   * generate_credentials_job.
   */
  WaitForServicesToReconfigure("job.reconfigure.step.wait_for_configure",
      "job.reconfigure.step.wait_for_configure.error"),
  /**
   * The key segment "internal_metadata_api_mssl_certs" differs from the constant name; keys and
   * constant names must be kept in step separately.
   */
  GenerateInternalMetadataApimSslCerts("job.generate_credentials_job.step.generate_internal_metadata_api_mssl_certs",
                                       "job.generate_credentials_job.step.generate_internal_metadata_api_mssl_certs.error"),
  GenerateAPIGatewaySslCerts("job.generate_credentials_job.step.generate_apigateway_ssl_certs", 
                              "job.generate_credentials_job.step.generate_apigateway_ssl_certs.error"),
  GenerateHyperSslCert("job.generate_credentials_job.step.generate_hyper_ssl_cert",
                       "job.generate_credentials_job.step.generate_hyper_ssl_cert.error"),
  GenerateGatewayInternalSslCerts("job.generate_credentials_job.step.generate_gateway_internal_ssl_certs",
                                  "job.generate_credentials_job.step.generate_gateway_internal_ssl_certs.error");

  /**
   * Written only in the constructor, so the keys are fixed per constant.
   */
  private String m_messageKey;
  private String m_errorKey;

  /**
   * Stores the keys exactly as given; no check that the error key extends the message key.
   */
  private GenerateCredentialsJobSteps(String messageKey, String errorKey) {
    m_messageKey = messageKey;
    m_errorKey = errorKey;
  }

  @Override
  public String messageKey() {
    return m_messageKey;
  }

  @Override
  public String errorKey() {
    return m_errorKey;
  }
}
