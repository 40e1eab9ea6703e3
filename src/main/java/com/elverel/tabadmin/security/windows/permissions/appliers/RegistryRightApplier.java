/*
 * Gives a user the access that TabSec sets as required on the Tableau key under
 * HKEY_LOCAL_MACHINE, and returns a Runnable that writes back the user's original allowed and
 * denied rights. apply creates the key through JNA's Advapi32Util, reads the two rights masks, and
 * passes both to TabSec's required-rights call. It then captures those original masks in the undo.
 * Each read or write helper wraps one TabSec call, logs the outcome, and turns a TabSec failure
 * into a PermissionsException tagged with an error code, the username and the path. A NotAvailable
 * that reaches apply makes it return a no-op.
 */
package com.elverel.tabadmin.security.windows.permissions.appliers;

import com.google.common.annotations.VisibleForTesting;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;
import com.elverel.tabadmin.security.IApplier;
import com.elverel.tabadmin.security.PermissionsException;
import com.elverel.tabutil.dll.NotAvailable;
import com.elverel.tabutil.dll.TabSec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class contains the logic to enforce read/write access permissions for the given user on
 * the Tableau registry key.
 */
@Component
public class RegistryRightApplier implements IApplier {

    private static Logger s_logger = LoggerFactory.getLogger(RegistryRightApplier.class);

    /**
     * Path that starts with the MACHINE root; apply and its undo pass it to the TabSec write
     * calls.
     */
    private static final String TABLEAU_REGISTRY = "MACHINE\\Software\\Tableau";
    /**
     * Path relative to HKEY_LOCAL_MACHINE; it is used to create the key and for both rights reads.
     */
    private static final String TABLEAU_REGISTRY_SUBKEY = "Software\\Tableau";

    @VisibleForTesting
    public long getAllowedRegistryAccessRights(String username, String path) {
        // Rights travel as raw long masks; this class passes and logs them but does not interpret
        // their bits.
        long allowedRights;
        try {
            allowedRights = TabSec.GetAllowedRegistryAccessRights(username, path);
        } catch (NotAvailable naEx) {
            throw naEx;
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format(
              "Failed to read allowed registry read/write permissions for %s on %s",
                                         username,
                                         path);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.READ_ALLOW_REGISTRY_ACCESS_ERROR, e)
                           .withUserName(username)
                           .withPath(path)
                           .build();
        }
        s_logger.info("Read allowed registry permissions value: " + allowedRights);
        return allowedRights;
    }

    @VisibleForTesting
    public long getDeniedRegistryAccessRights(String username, String path) {
        long deniedRights;
        try {
            // This read has no separate NotAvailable branch, so any
            // com.elverel.tabutil.dll.Exception it catches is wrapped in a PermissionsException.
            deniedRights = TabSec.GetDeniedRegistryAccessRights(username, path);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format(
              "Failed to read denied registry read/write permissions for %s on %s",
                                         username,
                                         path);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.READ_DENY_REGISTRY_ACCESS_ERROR, e)
                           .withUserName(username)
                           .withPath(path)
                           .build();
        }
        s_logger.info("Read denied registry permissions value: " + deniedRights);
        return deniedRights;
    }

    @VisibleForTesting
    public void setRequiredRegistryAccessRights(String username,
                                                String path,
                                                long originalAllowedRights,
                                                long originalDeniedRights) {
        try {
            // Both original masks are passed along with the path, which is why apply must read
            // them before making this call.
            TabSec.SetRequiredRegistryAccessRights(username,
                                                   path,
                                                   originalAllowedRights,
                                                   originalDeniedRights);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error =
              String.format("Failed to set required registry read/write permissions for %s on %s",
                            username,
                            path);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code
                                                       .WRITE_REQUIRED_REGISTRY_ACCESS_ERROR, e)
                           .withUserName(username)
                           .withPath(path)
                           .build();
        }
        String info =
          String.format("Set required registry read/write permissions for %s on %s",
                        username,
                        path);
        s_logger.info(info);
    }

    @VisibleForTesting
    public void setAllowedRegistryAccessRights(String username, String path, long allowedRights) {
        try {
            // Overwrites the allowed rights with the given mask; within this class, only the undo
            // calls it, to restore the value from before apply.
            TabSec.SetAllowedRegistryAccessRights(username, path, allowedRights);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to set allowed rights on %s for %s to %s",
                                         path,
                                         username,
                                         allowedRights);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.WRITE_ALLOW_REGISTRY_ACCESS_ERROR, e)
                           .withUserName(username)
                           .withPath(path)
                           .build();
        }
        String info = String.format("Set allowed rights on %s for %s to %s",
                                    path,
                                    username,
                                    allowedRights);
        s_logger.info(info);
    }

    @VisibleForTesting
    public void setDeniedRegistryAccessRights(String username, String path, long deniedRights) {
        try {
            TabSec.SetDeniedRegistryAccessRights(username, path, deniedRights);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to set denied rights on %s for %s to %s",
                                         path,
                                         username,
                                         deniedRights);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.WRITE_DENY_REGISTRY_ACCESS_ERROR, e)
                           .withUserName(username)
                           .withPath(path)
                           .build();
        }
        String info =
          String.format("Set denied rights on %s for %s to %s", path, username, deniedRights);
        s_logger.info(info);
    }

    /**
     * Create a callable object that restores original read/write permissions to the Tableau
     * registry key.
     *
     * @param originalAllowedRights the allowed Tableau registry key read/write permissions before
     *                              enforcing required access for the user
     * @param originalDeniedRights  the denied Tableau registry key read/write permissions before
     *                              enforcing required access for the user
     * @return a callable object that can restore original registry access permissions
     */
    private Runnable createUndoRegistryReadWriteRunnable(String username,
                                                         String path,
                                                         long originalAllowedRights,
                                                         long originalDeniedRights) {
        // Allowed rights are restored before denied rights; if the first write throws a
        // PermissionsException, the second write is skipped.
        return () -> {
            setAllowedRegistryAccessRights(username, path, originalAllowedRights);
            setDeniedRegistryAccessRights(username, path, originalDeniedRights);
        };
    }

    /**
     * Read original Tableau registry key access rights, enforce the required ones and return a
     * callable object to later undo its effects. If the Tableau registry key is not present and
     * could not be created then the returned callable is a no-op.
     */
    @Override
    public Runnable apply(String username) {
        // Only NotAvailable is caught here; any other exception, including a PermissionsException
        // from a helper, propagates to the caller.
        try {
            // Ensure that Tableau registry key is present
            Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, TABLEAU_REGISTRY_SUBKEY);

            // Get current registry read/write access permissions for the user,
            // then ensure the Tableau registry has required read/write permissions
            long originalAllowedRights = getAllowedRegistryAccessRights(username,
                                                                        TABLEAU_REGISTRY_SUBKEY);
            long originalDeniedRights = getDeniedRegistryAccessRights(username,
                                                                      TABLEAU_REGISTRY_SUBKEY);
            // The write uses the MACHINE-prefixed path, while the reads above use the subkey
            // relative to HKEY_LOCAL_MACHINE.
            setRequiredRegistryAccessRights(username,
                                            TABLEAU_REGISTRY,
                                            originalAllowedRights,
                                            originalDeniedRights);
            // The undo holds the masks that were read before the change, so running it writes
            // those pre-apply values back.
            return createUndoRegistryReadWriteRunnable(username,
                                                       TABLEAU_REGISTRY,
                                                       originalAllowedRights,
                                                       originalDeniedRights);
        } catch (NotAvailable naexc) {
            // Returns a no-op, because no original masks were captured that could be restored.
            s_logger.warn(
              "Registry key {} was not present and could not be created. Not setting permissions.",
                          TABLEAU_REGISTRY_SUBKEY);
            return () -> {};
        }
    }

}
