/*
 * Names three steps for rotating ZooKeeper secrets: deploying truststores, writing new secrets
 * into configuration and promoting that configuration. Each step returns its stored message key
 * and error key through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum RotateZooKeeperSecretsSteps implements IJobStep {
    /**
     * DeployTruststores is declared first, so it has ordinal zero and leads values().
     */
    DeployTruststores("job.rotate_zookeeper_secrets.step.deploy_truststores", "job.rotate_zookeeper_secrets.step.deploy_truststores.error"),
    WriteNewSecretsToConfiguration("job.rotate_zookeeper_secrets.step.write_new_secrets", "job.rotate_zookeeper_secrets.step.write_new_secrets.error"),
    PromoteConfiguration("job.rotate_zookeeper_secrets.step.promote_configuration", "job.rotate_zookeeper_secrets.step.promote_configuration.error"),
    ;

    private RotateZooKeeperSecretsSteps(String messageKey, String errorKey) {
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
