package com.elverel.service.repository.user;

/**
 * A user of the repository database. Implemented by enums of the known users; each names the
 * configuration keys that hold its user name, password and enabled state.
 */
public interface IRepositoryUser {

    /**
     * @return the configuration key holding this user's name
     */
    String getUsernameKey();

    /**
     * @return the configuration key holding this user's password
     */
    String getPasswordKey();

    /**
     * @return the configuration key saying whether this user is enabled, or null when the user
     *         cannot be disabled
     */
    String getEnabledKey();
}
