/*
 * Enumerates the fifteen steps of an internal-token regeneration job, covering password resets,
 * secret keys, JMX secrets, SSL and mTLS certificates for several servers, KMS data, job data
 * re-encryption and a controller restart. Each constant only holds a message key and an error key,
 * which messageKey() and errorKey() return. Declaration order fixes each constant's ordinal and
 * its place in values().
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum RegenerateInternalTokensSteps implements IJobStep {
    ResetPasswords("job.regenerate_internal_tokens.step.reset_passwords", "job.regenerate_internal_tokens.step.reset_passwords.error"),
    RegenerateSecretKeys("job.regenerate_internal_tokens.step.regenerate_secret_keys", "job.regenerate_internal_tokens.step.regenerate_secret_keys.error"),
    RegenerateJmxSecrets("job.regenerate_internal_tokens.step.regenerate_jmx_secrets", "job.regenerate_internal_tokens.step.regenerate_jmx_secretserror"),
    RegeneratePgsqlSsl("job.regenerate_internal_tokens.step.regenerate_pgsql_ssl", "job.regenerate_internal_tokens.step.regenerate_pgsql_ssl.error"),
    RegenerateSearchServerSsl("job.regenerate_internal_tokens.step.regenerate_search_server_ssl", "job.regenerate_internal_tokens.step.regenerate_search_server_ssl.error"),
    RegenerateElasticServerSsl("job.regenerate_internal_tokens.step.regenerate_elastic_server_ssl", "job.regenerate_internal_tokens.step.regenerate_elastic_server_ssl.error"),
    RegenerateIndexAndSearchServerSsl("job.regenerate_internal_tokens.step.regenerate_index_and_search_server_ssl", "job.regenerate_internal_tokens.step.regenerate_index_and_search_server_ssl.error"),
    /**
     * This constant's keys sit under job.regenerate_credentials_job, not
     * job.regenerate_internal_tokens, and its name begins with Generate while its keys say
     * regenerate.
     */
    GenerateActiveMQServerSslCert("job.regenerate_credentials_job.step.regenerate_active_m_q_server_ssl_cert", "job.regenerate_credentials_job.step.regenerate_active_m_q_server_ssl_cert.error"),
    RollKmsData("job.regenerate_internal_tokens.step.roll_kms_data", "job.regenerate_internal_tokens.step.roll_kms_data.error"),
    GenerateInternalMetadataApimSslCerts("job.regenerate_internal_tokens.step.regenerate_internal_metadata_api_mssl_certs", "job.regenerate_internal_tokens.step.regenerate_internal_metadata_api_mssl_certs.error"),
    GenerateAPIGatewaySslCerts("job.regenerate_internal_tokens.step.regenerate_apigateway_ssl_certs", "job.regenerate_internal_tokens.step.regenerate_apigateway_ssl_certs.error"),
    ReEncryptJobData("job.regenerate_internal_tokens.step.reencrypt_job_data", "job.regenerate_internal_tokens.step.reencrypt_job_data.error"),
    RegenerateThriftMtlsCerts("job.regenerate_internal_tokens.step.regenerate_thrift_mtls_certs", "job.regenerate_internal_tokens.step.regenerate_thrift_mtls_certs.error"),
    RegenerateHyperSsl("job.regenerate_internal_tokens.step.regenerate_hyper_ssl", "job.regenerate_internal_tokens.step.regenerate_hyper_ssl.error"),
    /**
     * RestartController is declared last, so it has the highest ordinal and comes last in
     * values().
     */
    RestartController("job.regenerate_internal_tokens.step.restart_controller", "job.regenerate_internal_tokens.step.restart_controller.error"),
    ;

    /**
     * Both keys are stored as given; nothing here checks them for null or for a matching message
     * entry.
     */
    private RegenerateInternalTokensSteps(String messageKey, String errorKey) {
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

    private String m_messageKey;
    private String m_errorKey;
}
