/*
 * Names the four steps of the asset key job as enum constants, each carrying a message key and an
 * error key that callers read through the IJobStep methods messageKey and errorKey. The keys are
 * fixed per constant when it is constructed.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * The different steps to run the asset key job
 */
public enum AssetKeySteps implements IJobStep {

    GenerateAssetKey(
        "job.generate_asset_key.step.generate_key",
        "job.generate_asset_key.step.generate_key.error"
    ),
    SaveAssetKey(
        "job.generate_asset_key.step.save_key",
        "job.generate_asset_key.step.save_key.error"
    ),
    SaveAssetKeyMetaData(
        "job.generate_asset_key.step.save_metadata",
        "job.generate_asset_key.step.save_metadata.error"
    ),
    RunReEncryption(
        "job.generate_asset_key.step.run_re-encryption",
        "job.generate_asset_key.step.run_re-encryption.error"
    );

    @Override
    public String messageKey() { return m_messageKey; }

    @Override
    public String errorKey() { return m_errorKey; }

    /**
     * Enum constructors run once per constant during class initialization, so each key pair is set
     * exactly once.
     */
    private AssetKeySteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
};
