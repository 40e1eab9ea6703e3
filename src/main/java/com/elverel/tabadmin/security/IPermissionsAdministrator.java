/*
 * Declares how to apply a user's permissions, with or without a service environment, and how to
 * revert and clean up.
 */
package com.elverel.tabadmin.security;

import com.elverel.service.IServiceEnvironment;

public interface IPermissionsAdministrator {
    void apply(String userName, IServiceEnvironment se);

    void revert();

    void cleanup();

    void applyDiskIO(String userName);
}
