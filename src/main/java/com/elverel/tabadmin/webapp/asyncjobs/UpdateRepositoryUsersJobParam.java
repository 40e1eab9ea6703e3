/*
 * Holds two collections for a repository user update job: a map from each user to the password to
 * set, and a set of users to disable. It is a plain mutable bean whose JAXB mapping comes from the
 * getters marked as XML attributes. Both fields are null until their setters run.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.service.repository.user.IRepositoryUser;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "updateRepositoryUsersJobParam")
public class UpdateRepositoryUsersJobParam {
    /**
     * Package-private, so other code in this package can read or replace the map without going
     * through the setter.
     */
    Map<IRepositoryUser, String> m_usersAndPasswordsToUpdate;
    Set<IRepositoryUser> m_usersToDisable;

    @XmlAttribute
    public Map<IRepositoryUser, String> getUsersAndPasswordsToUpdate() {
        return m_usersAndPasswordsToUpdate;
    }

    public void setUsersAndPasswordsToUpdate(Map<IRepositoryUser, String> passwordsToUpdate) {
        m_usersAndPasswordsToUpdate = passwordsToUpdate;
    }

    @XmlAttribute
    public Set<IRepositoryUser> getUsersToDisable() {
        return m_usersToDisable;
    }

    public void setUsersToDisable(Set<IRepositoryUser> usersToDisable) {
        m_usersToDisable = usersToDisable;
    }
}
