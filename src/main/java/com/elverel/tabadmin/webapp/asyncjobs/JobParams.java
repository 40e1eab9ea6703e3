package com.elverel.tabadmin.webapp.asyncjobs;

import java.nio.file.Path;

/**
 * Used in conjunction with steps that depend on param outputs of previous steps,
 * to pass params from one class to the other.
 */
class JobParams {

    /**
     * This is set by one step and read by a later step. It stays null until the setter is called.
     */
    private String m_backupFilename;
    private Path m_localBackupPath;

    String getBackupFilename() {
        return m_backupFilename;
    }

    void setBackupFilename(String backupFilename) {
        m_backupFilename = backupFilename;
    }

    Path getLocalBackupPath() {
        return m_localBackupPath;
    }

    void setLocalBackupPath(Path localBackupPath) {
        this.m_localBackupPath = localBackupPath;
    }
}
