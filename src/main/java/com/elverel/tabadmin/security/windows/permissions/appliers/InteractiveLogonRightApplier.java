/*
 * Ensures a user holds the allow-interactive-logon right and lacks the deny-interactive-logon
 * right, and returns a Runnable that restores whichever of the two it changed. Each has/set
 * wrapper calls TabSec, logs the result, and turns a TabSec failure into a PermissionsException
 * that carries a read or write code and the username. apply reads and fixes the allow right first,
 * then the deny right, and records an undo only for a right it actually flipped. The combined undo
 * reverts the allow right before the deny right.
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
 * This class contains logic to enforce and record the "Log on interactively"
 * (SeInteractiveLogonRight) right on the Windows server that Tableau is running on. It additionally
 * tests for and cleans up the "Deny log on interactively" right (SeDenyInteractiveLogonRight).
 */
@Component
public class InteractiveLogonRightApplier implements IApplier {

    private static Logger s_logger = LoggerFactory.getLogger(InteractiveLogonRightApplier.class);

    @VisibleForTesting
    public boolean hasAllowInteractiveLogonRight(String username) {
        try {
            return TabSec.HasAllowInteractiveLogonRight(username);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to read allow interactive logon right for %s",
                                         username);
            s_logger.error(error, e);
            // A read failure is not treated as false; it propagates, so apply stops before it
            // writes the allow right.
            throw PermissionsException
                           .builder(PermissionsException.Code.READ_ALLOW_INTERACTIVE_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
    }

    @VisibleForTesting
    public boolean hasDenyInteractiveLogonRight(String username) {
        try {
            return TabSec.HasDenyInteractiveLogonRight(username);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to read deny interactive logon right for %s",
                                         username);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.READ_DENY_INTERACTIVE_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
    }

    @VisibleForTesting
    public void setAllowInteractiveLogonRight(String username, boolean state) {
        try {
            TabSec.SetAllowInteractiveLogonRight(username, state);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to set allow interactive right to %b for %s",
                                         state,
                                         username);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.WRITE_ALLOW_INTERACTIVE_LOGON_ERROR,
                                    e)
                           .withUserName(username)
                           .build();
        }
        // The success message is built after the try block, so it is logged only when TabSec did
        // not throw.
        String info = String.format("Set allow interactive logon right to %b for %s",
                                    state,
                                    username);
        s_logger.info(info);
    }

    @VisibleForTesting
    public void setDenyInteractiveLogonRight(String username, boolean state) {
        try {
            TabSec.SetDenyInteractiveLogonRight(username, state);
        } catch (com.elverel.tabutil.dll.Exception e) {
            String error = String.format("Failed to set deny interactive logon right to %b for %s",
                                         state,
                                         username);
            s_logger.error(error, e);
            throw PermissionsException
                           .builder(PermissionsException.Code.WRITE_DENY_INTERACTIVE_LOGON_ERROR, e)
                           .withUserName(username)
                           .build();
        }
        String info = String.format("Set deny interactive logon right to %b for %s",
                                    state,
                                    username);
        s_logger.info(info);
    }

    /**
     * Captures the state to restore; apply passes false, the opposite of the true it just set.
     */
    private Runnable createUndoAllowInteractiveLogonRightRunnable(String username, boolean state) {
        return () -> setAllowInteractiveLogonRight(username, state);
    }

    /**
     * apply passes true here, so that a deny right it cleared is put back.
     */
    private Runnable createUndoDenyInteractiveLogonRightRunnable(String username, boolean state) {
        return () -> setDenyInteractiveLogonRight(username, state);
    }

    @Override
    public Runnable apply(String username) {
        Runnable allowInteractiveLogonUndo = () -> {};
        boolean hasAllowInteractiveLogonRight = hasAllowInteractiveLogonRight(username);
        // Example: a user without the allow right is granted it now, and the undo sets it back to
        // false; a user who already holds it is left alone, and this undo stays a no-op.
        if (!hasAllowInteractiveLogonRight) {
            setAllowInteractiveLogonRight(username, true);
            allowInteractiveLogonUndo = createUndoAllowInteractiveLogonRightRunnable(username,
                                                                                     false);
        }
        Runnable denyInteractiveLogonUndo = () -> {};
        boolean hasDenyInteractiveLogonRight = hasDenyInteractiveLogonRight(username);
        // Windows gives a deny logon right precedence over the matching allow right, so a deny
        // right that is held is cleared here.
        if (hasDenyInteractiveLogonRight) {
            setDenyInteractiveLogonRight(username, false);
            denyInteractiveLogonUndo = createUndoDenyInteractiveLogonRightRunnable(username, true);
        }
        // The locals above are reassigned, so they are not effectively final; these final copies
        // let the lambda capture them.
        final Runnable finalAllowInteractiveLogonUndo = allowInteractiveLogonUndo;
        final Runnable finalDenyInteractiveLogonUndo = denyInteractiveLogonUndo;
        // The allow reversal runs first; if it throws a PermissionsException, the deny reversal
        // does not run.
        return () -> {
            finalAllowInteractiveLogonUndo.run();
            finalDenyInteractiveLogonUndo.run();
        };
    }
}
