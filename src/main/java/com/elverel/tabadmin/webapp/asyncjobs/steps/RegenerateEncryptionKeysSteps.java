/*
 * Names three steps for regenerating encryption keys: generating keys, copying the keystore and
 * updating pending state, each exposing its message key and error key through IJobStep.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum RegenerateEncryptionKeysSteps implements IJobStep {
    GenerateKeys("job.regenerate_encryption_keys.step.generate_keys", "job.regenerate_encryption_keys.step.generate_keys.error"),
    CopyKeystore("job.regenerate_encryption_keys.step.copy_keystore", "job.regenerate_encryption_keys.step.copy_keystore.error"),
    /**
     * UpdatePending takes generic job.step keys rather than keys under the
     * job.regenerate_encryption_keys prefix.
     */
    UpdatePending("job.step.update_pending", "job.step.update_pending.error"),
    ;

    private RegenerateEncryptionKeysSteps(String messageKey, String errorKey) {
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
