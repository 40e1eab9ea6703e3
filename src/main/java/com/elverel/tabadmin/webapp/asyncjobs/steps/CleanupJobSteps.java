/*
 * Enumerates the seven cleanup job steps, from switching services on and off to clearing log
 * files, temp files, several caches and stored HTTP requests. Each constant carries a message key
 * and an error key, read back through the IJobStep methods messageKey and errorKey.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

/**
 * Enumerates the different steps of the cleanup job
 */
public enum CleanupJobSteps implements IJobStep {
    /**
     * Its keys use the install_services wording, and the keys of DisableServices use
     * uninstall_services.
     */
    EnableServices(
        "job.cleanup.step.install_services",
        "job.cleanup.step.install_services.error"
    ),
    DisableServices(
        "job.cleanup.step.uninstall_services",
        "job.cleanup.step.uninstall_services.error"
    ),
    CleanupLogFiles(
        "job.cleanup.step.cleanup_log_files",
        "job.cleanup.step.cleanup_log_files.error"
    ),
    CleanupTempFiles(
        "job.cleanup.step.cleanup_temp_files",
        "job.cleanup.step.cleanup_temp_files.error"
    ),
    CleanupRedisCache(
        "job.cleanup.step.cleanup_redis_cache",
        "job.cleanup.step.cleanup_redis_cache.error"
    ),
    CleanupHttpRequests(
        "job.cleanup.step.cleanup_http_requests",
        "job.cleanup.step.cleanup_http_requests.error"
    ),
    CleanupSheetImageCache(
        "job.cleanup.step.cleanup_sheet_image_cache",
        "job.cleanup.step.cleanup_sheet_image_cache.error"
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
     * Sets the key pair once per constant; the private fields are written nowhere else.
     */
    private CleanupJobSteps(String messageKey, String errorKey) {
        m_messageKey = messageKey;
        m_errorKey = errorKey;
    }

    private String m_messageKey;
    private String m_errorKey;
}
