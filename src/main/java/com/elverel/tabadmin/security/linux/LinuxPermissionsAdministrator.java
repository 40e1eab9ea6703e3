package com.elverel.tabadmin.security.linux;

import com.elverel.service.IServiceEnvironment;
import com.elverel.tabadmin.security.IPermissionsAdministrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The account rights that the Windows administrator grants (service and interactive logon,
 * registry, disk IO) do not exist on Linux: there a service account reaches its files through
 * their ownership, so there is nothing to apply or revert.
 */
public class LinuxPermissionsAdministrator implements IPermissionsAdministrator {
    private static final Logger s_logger = LoggerFactory.getLogger(LinuxPermissionsAdministrator.class);

    @Override
    public void apply(String userName, IServiceEnvironment se) {
        // This only logs, so callers can run the same setup steps on every platform.
        s_logger.info("No account rights to apply for {} on Linux", userName);
    }

    /**
     * Nothing was applied, so there is nothing to undo.
     */
    @Override
    public void revert() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void applyDiskIO(String userName) {
    }
}
