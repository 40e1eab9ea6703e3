/*
 * Declares accessors for certificate, key, configuration and password file paths, plus validity
 * days, subject name and password.
 */
package com.elverel.tabadmin.certmanager;

import java.nio.file.Path;

public interface ISecurityHelper {
    Path getCertificateFilePath();

    Path getKeyFilePath();

    int getValidDays();

    String getSubjectName();

    Path getConfigurationFilePath();

    Path getPasswordFilePath();

    /**
     * Get the password.
     *
     * @return the password
     */
    public String getPassword();
}
