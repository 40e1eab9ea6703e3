/*
 * Lists the states of a scheduled job; fromValue ignores case, so "active" gives ACTIVE.
 */
package com.elverel.tabadmin.webapp.viewmodels;

public enum ScheduleJobState {

    ACTIVE,
    DELETED,
    UPDATED,
    SUSPENDED;

    public String value() {
        return name();
    }

    /**
     * A name matching no constant throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static ScheduleJobState fromValue(String v) {
        return valueOf(v.toUpperCase());
    }

}
