/*
 * Grants a run-as user a series of Windows rights and keeps a way to take each one back. apply
 * runs the service-logon, interactive-logon, registry and file-permission steps in that order, and
 * pushes the undo Runnable that each step returns onto one shared stack. applyDiskIO adds one more
 * undo to that stack. revert runs the undos newest first, and cleanup drops them without running
 * any. Every method that touches the stack is synchronized on the instance.
 */
package com.elverel.tabadmin.security.windows;

import com.google.common.base.Preconditions;
import com.elverel.service.IServiceEnvironment;
import com.elverel.tabadmin.security.IFilePermissions;
import com.elverel.tabadmin.security.IPermissionsAdministrator;
import com.elverel.tabadmin.security.windows.permissions.appliers.DiskIORightApplier;
import com.elverel.tabadmin.security.windows.permissions.appliers.InteractiveLogonRightApplier;
import com.elverel.tabadmin.security.windows.permissions.appliers.RegistryRightApplier;
import com.elverel.tabadmin.security.windows.permissions.appliers.ServiceLogonRightApplier;

import java.util.ConcurrentModificationException;
import java.util.Stack;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class WindowsPermissionsAdministrator implements IPermissionsAdministrator {

    private static org.slf4j.Logger s_logger = LoggerFactory.getLogger(WindowsPermissionsAdministrator.class);

    private final ServiceLogonRightApplier m_serviceLogonRightApplier;
    private final InteractiveLogonRightApplier m_interactiveLogonRightApplier;
    private final RegistryRightApplier m_registryRightApplier;
    private final IFilePermissions m_filePermissions;
    private final DiskIORightApplier m_diskIORightApplier;
    private final Stack<Runnable> m_undoStack = new Stack<Runnable>();


    @Autowired
    public WindowsPermissionsAdministrator(
            IFilePermissions iFilePermissions,
            ServiceLogonRightApplier serviceLogonRightApplier,
            InteractiveLogonRightApplier interactiveLogonRightApplier,
            RegistryRightApplier registryRightApplier,
            DiskIORightApplier diskIORightApplier) {
        Preconditions.checkNotNull(iFilePermissions);
        Preconditions.checkNotNull(serviceLogonRightApplier);
        Preconditions.checkNotNull(interactiveLogonRightApplier);
        Preconditions.checkNotNull(registryRightApplier);
        Preconditions.checkNotNull(diskIORightApplier);
        m_filePermissions = iFilePermissions;
        m_serviceLogonRightApplier = serviceLogonRightApplier;
        m_interactiveLogonRightApplier = interactiveLogonRightApplier;
        m_registryRightApplier = registryRightApplier;
        m_diskIORightApplier = diskIORightApplier;
    }

    public synchronized void apply(String runasUsername, IServiceEnvironment environment) {
        // A non-empty stack means an earlier apply or applyDiskIO was neither reverted nor cleaned
        // up, so the call is refused before any right changes. A prior applyDiskIO alone is enough
        // to trigger this.
        if (!m_undoStack.isEmpty()) {
            throw new ConcurrentModificationException("Trying to apply run-as user permissions with a non-empty undo stack.");
        }
        // Each undo is pushed only after its applier returns. If a later step throws, the undos
        // already pushed stay on the stack, and revert still runs them.
        m_undoStack.push(m_serviceLogonRightApplier.apply(runasUsername));
        m_undoStack.push(m_interactiveLogonRightApplier.apply(runasUsername));
        m_undoStack.push(m_registryRightApplier.apply(runasUsername));
        m_undoStack.push(m_filePermissions.applyAndReturnUndo(environment, runasUsername));
    }

    public synchronized void applyDiskIO(String runasUsername) {
        // There is no empty-stack check here, so this undo sits on top of whatever apply left and
        // revert runs it first.
        m_undoStack.push(m_diskIORightApplier.apply(runasUsername));
    }

    public synchronized void revert() {
        // Every undo runs even when an earlier one throws, because each failure is only logged,
        // and the stack ends up empty.
        while (!m_undoStack.isEmpty()) {
            Runnable undo = m_undoStack.pop();
            try {
                undo.run();
            } catch (Exception e) {
                s_logger.error(e.getMessage());
            }
        }
    }

    public synchronized void cleanup() {
        // The undos are dropped without running them, so the applied rights stay in place and the
        // next apply is allowed.
        m_undoStack.clear();
    }
}
