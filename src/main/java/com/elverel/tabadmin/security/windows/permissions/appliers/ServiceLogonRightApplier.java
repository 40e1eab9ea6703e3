/*
 * Ensures a user holds the allow-service-logon right and lacks the deny-service-logon right, and
 * returns a Runnable that reverts only what it changed. Wrappers around TabSec read or set each
 * right, log the result, and rethrow TabSec failures as a PermissionsException with a code and the
 * username. apply handles the allow right before the deny right, and the returned undo performs
 * the reversals in that same order.
 */
package com.elverel.tabadmin.security.windows.permissions.appliers;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.tabadmin.security.IApplier;
import com.elverel.tabadmin.security.PermissionsException;
import com.elverel.tabutil.dll.TabSec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class contains the logic to enforce and record the "log on as a service"
 * (SeServiceLogonRight)
 * on the Windows server that Tableau is running on. It also tests for and cleans up the "deny
 * log on as a service" right (SeDenyServiceLogonRight).
 */
@Component
public class ServiceLogonRightApplier implements IApplier {

    private static Logger s_logger = LoggerFactory.getLogger(ServiceLogonRightApplier.class);

    @VisibleForTesting
    public boolean hasAllowServiceLogonRight(String username) {
        try {
            return TabSec.HasAllowServiceLogonRight(username);
        } catch (com.elverel.tabutil.dll.Exception e) {
            // A failed read here is logged at debug level, while the other three helpers in this
            // class log at error; the exception still propagates and stops apply before any write.
            String debug = String.format("Failed to read allow service logon right for %s",
                                         username);
            s_logger.debug(debug, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.READ_ALLOW_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
    }

    @VisibleForTesting
    public void setAllowServiceLogonRight(String username, boolean state) {
        try {
            TabSec.SetAllowServiceLogonRight(username, state);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to set allow service logon right to %b for %s",
                                         state,
                                         username);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code.WRITE_ALLOW_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
        // Reached only after TabSec returns without throwing, so this message confirms the write.
        String info = String.format("Set allow service logon right to %b for %s", state, username);
        s_logger.info(info);
    }

    @VisibleForTesting
    public boolean hasDenyServiceLogonRight(String username) {
        try {
            return TabSec.HasDenyServiceLogonRight(username);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to read deny service logon right for %s",
                                         username);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code.READ_DENY_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
    }

    @VisibleForTesting
    public void setDenyServiceLogonRight(String username, boolean state) {
        try {
            TabSec.SetDenyServiceLogonRight(username, state);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to set deny service logon right to %b for %s",
                                         state,
                                         username);
            s_logger.error(error, e);
            throw PermissionsException.builder(PermissionsException.Code.WRITE_DENY_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
        String info =
          String.format("Set deny service logon right to %b for %s", state, username);
        s_logger.info(info);
    }

    /**
     * apply passes false, which reverses a grant that apply itself made.
     */
    private Runnable createUndoAllowServiceLogonRightRunnable(String username, boolean state) {
        return () -> setAllowServiceLogonRight(username, state);
    }

    /**
     * apply passes true, which puts back a deny right that apply cleared.
     */
    private Runnable createUndoDenyServiceLogonRightRunnable(String username, boolean state) {
        return () -> setDenyServiceLogonRight(username, state);
    }

    @Override
    public Runnable apply(String username) {
        Runnable allowServiceLogonUndo = () -> {};
        boolean hasAllowServiceLogonRight = hasAllowServiceLogonRight(username);
        // Example: with no allow right, it is set to true and the undo sets it to false; if the
        // right is already present, nothing is written and this undo stays a no-op, so a grant
        // that existed before apply survives the undo.
        if (!hasAllowServiceLogonRight) {
            setAllowServiceLogonRight(username, true /* state */);
            allowServiceLogonUndo = createUndoAllowServiceLogonRightRunnable(username, false);
        }
        Runnable denyServiceLogonUndo = () -> {};
        boolean hasDenyServiceLogonRight = hasDenyServiceLogonRight(username);
        // Windows gives the deny right precedence over the allow right, so a deny right that is
        // held is cleared; the undo restores it.
        if (hasDenyServiceLogonRight) {
            setDenyServiceLogonRight(username, false /* state */);
            denyServiceLogonUndo = createUndoDenyServiceLogonRightRunnable(username, true);
        }
        // These are copied into final locals because the variables above are reassigned, and a
        // lambda cannot capture them as they are.
        final Runnable finalAllowServiceLogonUndo = allowServiceLogonUndo;
        final Runnable finalDenyServiceLogonUndo = denyServiceLogonUndo;
        // If the allow reversal throws a PermissionsException, the deny reversal is skipped.
        return () -> {
            finalAllowServiceLogonUndo.run();
            finalDenyServiceLogonUndo.run();
        };
    }
}
