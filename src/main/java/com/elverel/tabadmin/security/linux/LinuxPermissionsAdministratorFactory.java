package com.elverel.tabadmin.security.linux;

import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;

/**
 * The Linux permissions objects, which PermissionsAdministratorFactory loads by class name.
 */
public final class LinuxPermissionsAdministratorFactory {
    /**
     * Static factory methods only. Each call returns a new object.
     */
    private LinuxPermissionsAdministratorFactory() {
    }

    /**
     * @return the file permissions of Linux
     */
    public static IFilePermissions newFilePermissions() {
        return new LinuxFilePermissions();
    }

    /**
     * @return the permissions administrator of Linux
     */
    public static IPermissionsAdministrator newAdministrator() {
        return new LinuxPermissionsAdministrator();
    }
}
