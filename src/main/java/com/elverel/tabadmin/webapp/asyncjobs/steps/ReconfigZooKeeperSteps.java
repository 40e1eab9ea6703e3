/*
 * Lists steps for moving ZooKeeper to a new ensemble: a check that no changes are pending,
 * deployment, data import and the switch-over, each backed by a message key and an error key.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum ReconfigZooKeeperSteps implements IJobStep {
    /**
     * This step borrows its keys from the job.initialize_server namespace, while the other three
     * use job.deploy_zookeeper.
     */
    VerifyNoPendingChangesStep("job.initialize_server.step.verify_no_pending_changes",
            "job.initialize_server.step.verify_no_pending_changes.error"),

    DeployNewEnsemble("job.deploy_zookeeper.step.deploy", "job.deploy_zookeeper.step.deploy.error"),
    ImportData("job.deploy_zookeeper.step.import", "job.deploy_zookeeper.step.import.error"),
    SwitchToNewEnsemble("job.deploy_zookeeper.step.switch", "job.deploy_zookeeper.step.switch.error"),
    ;

    private ReconfigZooKeeperSteps(String messageKey, String errorKey) {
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
