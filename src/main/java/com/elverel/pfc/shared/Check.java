package com.elverel.pfc.shared;

/**
 * The preflight checks that can be run on a node before the server is set up or changed.
 */
public enum Check {
    /**
     * Whether the run-as user can use the install and data directories.
     */
    permissions("Permissions", true),
    /**
     * Whether the ports the services need are free and reachable.
     */
    ports("Ports", false);

    private final String m_displayName;
    private final boolean m_blocking;

    Check(String displayName, boolean blocking) {
        m_displayName = displayName;
        m_blocking = blocking;
    }

    /**
     * @return the name shown to users and used in the run results
     */
    public String getDisplayName() {
        return m_displayName;
    }

    /**
     * @return whether a failure of this check must stop the operation it guards
     */
    public boolean isBlocking() {
        return m_blocking;
    }

    /**
     * Finds a check by its name or display name, ignoring case.
     *
     * @param name the name or display name
     * @return the check, or null when none matches
     */
    public static Check getCheck(String name) {
        for (Check check : values()) {
            // Matches both the lower-case constant name and the display name, so "ports", "Ports"
            // and "PORTS" all give ports. A null name matches nothing and gives null.
            if (check.name().equalsIgnoreCase(name) || check.m_displayName.equalsIgnoreCase(name)) {
                return check;
            }
        }
        return null;
    }
}
