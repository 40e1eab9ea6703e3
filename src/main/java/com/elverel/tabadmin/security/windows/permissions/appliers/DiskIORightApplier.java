/*
 * Grants a user membership in a built-in Windows group through TabSec and returns a Runnable that
 * removes that membership again. apply checks membership first and joins the user only when they
 * are not already a member. It returns an undo only when it made the change itself, so running the
 * undo does not remove a membership the user already had. TabSec failures are logged and absorbed
 * here rather than thrown.
 */
package com.elverel.tabadmin.security.windows.permissions.appliers;

import com.elverel.tabadmin.security.IApplier;
import com.elverel.tabutil.dll.TabSec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Adds the user to the "Performance Monitor Users" group, providing permission to read
 * disk I/O metrics from the performance counters.
 * </p>
 * <p>
 * Failures are logged and ignored; disk I/O monitoring is then unavailable.
 * </p>
 */
@Component
public class DiskIORightApplier implements IApplier {

    private static Logger s_logger = LoggerFactory.getLogger(DiskIORightApplier.class);

    /**
     * The group is addressed by its SID string, and each TabSec call in this class passes this
     * constant.
     */
    private static final String PERF_MON_USERS_GROUP = "S-1-5-32-558";

    private boolean hasAllowDiskIORight(String user) {
        try {
            return TabSec.IsUserInGroup(user, PERF_MON_USERS_GROUP);
        } catch (com.elverel.tabutil.dll.Exception e) {
            s_logger.warn("unable to determine if {} is in {}; assuming false",
                          user,
                          PERF_MON_USERS_GROUP);
            // An unreadable membership is treated as absent, so apply goes on to attempt the add;
            // if that also fails, apply still returns a no-op.
            return false;
        }
    }

    private boolean setAllowDiskIORight(String user) {
        try {
            TabSec.AddUserToGroup(user, PERF_MON_USERS_GROUP);
            s_logger.info("Added {} to {}", user, PERF_MON_USERS_GROUP);
            return true;
        } catch (com.elverel.tabutil.dll.Exception e) {
            s_logger.warn("Failed to add {} to {}; disk I/O monitoring will be unavailable",
                          user,
                          PERF_MON_USERS_GROUP);
            return false;
        }
    }

    private void setDenyDiskIORight(String user) {
        try {
            TabSec.RemoveUserFromGroup(user, PERF_MON_USERS_GROUP);
            s_logger.info("Removed {} from {}", user, PERF_MON_USERS_GROUP);
        } catch (com.elverel.tabutil.dll.Exception e) {
            // A removal failure is only logged, so the undo Runnable does not throw for a TabSec
            // exception.
            s_logger.warn("Failed to remove {} from {}", user, PERF_MON_USERS_GROUP);
        }
    }

    /**
     * Captures the username so that the undo removes exactly the user that apply added.
     */
    private Runnable createUndoAllowDiskIORightRunnable(String user) {
        return () -> setDenyDiskIORight(user);
    }

    @Override
    public Runnable apply(String username) {
        // Because the && short-circuits, the add runs only for a non-member, and the undo is
        // returned only if the add then succeeds; for example, an existing member gets a no-op,
        // and a failed add also gets a no-op.
        return (!hasAllowDiskIORight(username) && setAllowDiskIORight(username)) ?
                createUndoAllowDiskIORightRunnable(username) :
                () -> {};
    }
}
