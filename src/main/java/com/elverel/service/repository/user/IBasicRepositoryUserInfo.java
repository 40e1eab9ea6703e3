package com.elverel.service.repository.user;

/**
 * What the configuration says about one repository user.
 */
public interface IBasicRepositoryUserInfo {

    /**
     * @return the user's name, or null when the configuration has none
     */
    String getUsername();
}
