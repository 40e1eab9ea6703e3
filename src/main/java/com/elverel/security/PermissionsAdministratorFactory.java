/*
 * Creates platform file-permission and permissions-administrator objects without a compile-time
 * link to either platform implementation. JNA's platform check picks the Windows or Linux factory
 * class, ReflectionUtils is given the factory method name, that class name and this class's
 * loader, and the result is cast to the requested interface.
 */
package com.elverel.security;

import com.sun.jna.Platform;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;
import com.elverel.tabadmin.security.ReflectionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PermissionsAdministratorFactory {

    private static Logger s_logger = LoggerFactory.getLogger(PermissionsAdministratorFactory.class);

    private static final String WINDOWS_FACTORY_CLASS = "com.elverel.tabadmin.security.windows.WindowsPermissionsAdministratorFactory";
    private static final String LINUX_FACTORY_CLASS = "com.elverel.tabadmin.security.linux.LinuxPermissionsAdministratorFactory";

    private PermissionsAdministratorFactory() {
    }

    public static IFilePermissions newFilePermissions() {

        return (IFilePermissions) new ReflectionUtils().createInstance("newFilePermissions", getPlatformSpecificClassName(), PermissionsAdministratorFactory.class.getClassLoader());
    }

    public static IPermissionsAdministrator newAdministrator() {

        return (IPermissionsAdministrator) new ReflectionUtils().createInstance("newAdministrator", getPlatformSpecificClassName(), PermissionsAdministratorFactory.class.getClassLoader());
    }

    private static String getPlatformSpecificClassName() {

        // Any non-Windows platform, not only Linux, gets the Linux factory.
        return Platform.isWindows() ? WINDOWS_FACTORY_CLASS : LINUX_FACTORY_CLASS;
    }
}
