/*
 * An immutable job parameter that carries one flag, whether to delete all active user sessions.
 * Jackson builds it through the annotated constructor, and toString prints the flag.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ResetServerJobParam {
    private final boolean m_deleteAllActiveUserSessions;

    /**
     * Jackson binds the JSON property deleteAllActiveUserSessions to this argument. Because the
     * parameter is a primitive, it cannot be null.
     */
    @JsonCreator
    public ResetServerJobParam(@JsonProperty("deleteAllActiveUserSessions") boolean deleteAllActiveUserSessions) {
        m_deleteAllActiveUserSessions = deleteAllActiveUserSessions;
    }

    public boolean isDeleteAllActiveUserSessions() {
        return m_deleteAllActiveUserSessions;
    }

    @Override
    public String toString() {
        return String.format("[deleteAllActiveUserSessions = %b]", m_deleteAllActiveUserSessions);
    }
}
