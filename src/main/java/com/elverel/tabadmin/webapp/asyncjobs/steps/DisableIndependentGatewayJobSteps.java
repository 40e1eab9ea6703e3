/*
 * Names the six steps of the job that disables separate gateways: verifying no pending changes,
 * removing the gateway, configuring, applying pending changes, and two rollback steps. Each
 * constant carries a message key and an error key under job.disableindependentgateway, returned
 * through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * The list of steps for the job to disable separate gateways.
 */
public enum DisableIndependentGatewayJobSteps implements IJobStep {
    VerifyNoPendingChanges(
        "job.disableindependentgateway.step.verify_no_pending_changes",
        "job.disableindependentgateway.step.verify_no_pending_changes.error"
    ),
    RemoveGateway(
        "job.disableindependentgateway.step.remove_gateway",
        "job.disableindependentgateway.step.remove_gateway.error"
    ),
    Configure(
        "job.disableindependentgateway.step.configure",
        "job.disableindependentgateway.step.configure.error"
    ),
    ApplyPendingChanges(
        "job.disableindependentgateway.step.apply_changes",
        "job.disableindependentgateway.step.apply_changes.error"
    ),
    /**
     * Unlike DisableExternalStorageJobSteps, the rollback steps here use keys under this job's own
     * prefix.
     */
    StartRollback(
        "job.disableindependentgateway.step.start_rollback",
        "job.disableindependentgateway.step.start_rollback.error"
    ),
    FinishRollback(
        "job.disableindependentgateway.step.finish_rollback",
        "job.disableindependentgateway.step.finish_rollback.error"
    );

    @Override
    public String messageKey() {
        return m_messageKey;
    }

    @Override
    public String errorKey() {
        return m_errorKey;
    }

    /**
     * Runs once per constant at class initialization to fix its key pair.
     */
    private DisableIndependentGatewayJobSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
