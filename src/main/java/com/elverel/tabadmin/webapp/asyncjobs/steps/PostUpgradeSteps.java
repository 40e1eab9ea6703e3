/*
 * Defines three job steps for a post-upgrade run, each carrying a progress message key and an
 * error key that the IJobStep methods return unchanged.
 */
package com.elverel.tabadmin.webapp.asyncjobs.steps;

import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;

public enum PostUpgradeSteps implements IJobStep {
    /**
     * EnableServices and DisableServices reuse key strings from the job.backup namespace rather
     * than a post-upgrade one, so they share those strings with whatever uses the backup keys.
     */
    EnableServices("job.backup.step.install_services", "job.backup.step.install_services.error"),
    RunPostUpgrade("job.post_upgrade.step.execute_post_upgrade", "job.post_upgrade.step.execute_post_upgrade.error"),
    DisableServices("job.backup.step.uninstall_services", "job.backup.step.uninstall_services.error"),
    ;
    private PostUpgradeSteps(String messageKey, String errorKey) {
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
