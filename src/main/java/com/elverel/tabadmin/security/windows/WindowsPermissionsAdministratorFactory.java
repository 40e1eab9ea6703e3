/*
 * Builds a WindowsPermissionsAdministrator by hand, outside any dependency-injection container,
 * from newly created right appliers and a new WindowsFilePermissions.
 */
package com.elverel.tabadmin.security.windows;

import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;
import com.elverel.tabadmin.security.windows.filesystem.WindowsFilePermissions;
import com.elverel.tabadmin.security.windows.permissions.appliers.DiskIORightApplier;
import com.elverel.tabadmin.security.windows.permissions.appliers.InteractiveLogonRightApplier;
import com.elverel.tabadmin.security.windows.permissions.appliers.RegistryRightApplier;
import com.elverel.tabadmin.security.windows.permissions.appliers.ServiceLogonRightApplier;

public final class WindowsPermissionsAdministratorFactory {
    private WindowsPermissionsAdministratorFactory() {
    }

    /**
     * Each call returns a fresh instance; nothing is cached or shared.
     */
    public static IFilePermissions newFilePermissions() {
        return new WindowsFilePermissions();
    }

    /**
     * Each call gives a separate administrator with its own appliers and its own empty undo stack,
     * so reverting one leaves the undos recorded by another untouched.
     */
    public static IPermissionsAdministrator newAdministrator() {
        ServiceLogonRightApplier serviceLogonRightApplier = new ServiceLogonRightApplier();
        InteractiveLogonRightApplier interactiveLogonRightApplier = new InteractiveLogonRightApplier();
        RegistryRightApplier registryRightApplier = new RegistryRightApplier();
        DiskIORightApplier diskIORightApplier = new DiskIORightApplier();

        return new WindowsPermissionsAdministrator(
                newFilePermissions(),
                serviceLogonRightApplier,
                interactiveLogonRightApplier,
                registryRightApplier,
                diskIORightApplier);
    }
}
