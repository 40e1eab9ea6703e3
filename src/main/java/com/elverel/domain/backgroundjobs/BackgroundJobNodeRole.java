package com.elverel.domain.backgroundjobs;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableSet;

/**
 * The roles a backgrounder node can take: which categories of background jobs (flows,
 * subscriptions, refreshes and others) it runs. Each role has the form stored in the topology in
 * ZooKeeper and the form users see and type.
 */
public enum BackgroundJobNodeRole {
    /**
     * The first string is what the topology stores. Renaming one leaves stored roles unmatched,
     * and the lookup below then passes them through unchanged.
     */
    ALL_JOBS("AllJobs", "all-jobs"),
    FLOWS("Flows", "flows"),
    ALL_EXCEPT_FLOWS("NoFlows", "no-flows"),
    REFRESHES("Refreshes", "refreshes"),
    SUBSCRIPTIONS("Subscriptions", "subscriptions"),
    REFRESHES_AND_SUBSCRIPTIONS("RefreshesAndSubscriptions", "refreshes-and-subscriptions"),
    ALL_EXCEPT_REFRESHES("NoRefreshes", "no-refreshes"),
    ALL_EXCEPT_SUBSCRIPTIONS("NoSubscriptions", "no-subscriptions"),
    ALL_EXCEPT_REFRESHES_AND_SUBSCRIPTIONS("NoRefreshesAndSubscriptions", "no-refreshes-and-subscriptions"),
    EXTRACT_QUERIES("ExtractQueries", "extract-queries"),
    EXTRACT_QUERIES_INTERACTIVE("ExtractQueriesInteractive", "extract-queries-interactive"),
    SYSTEM("System", "system"),
    /**
     * A new role that runs flows must also be added to FLOWS_ENABLED_ROLES by hand. That set is
     * listed, not derived.
     */
    ALL_EXCEPT_SYSTEM("NoSystem", "no-system");

    /**
     * The ZooKeeper forms of the roles that run flows, on which the flow processor may be placed.
     */
    public static final Set<String> FLOWS_ENABLED_ROLES = ImmutableSet.copyOf(
            Arrays.stream(new BackgroundJobNodeRole[] { ALL_JOBS, FLOWS, ALL_EXCEPT_REFRESHES,
                    ALL_EXCEPT_SUBSCRIPTIONS, ALL_EXCEPT_REFRESHES_AND_SUBSCRIPTIONS, ALL_EXCEPT_SYSTEM })
                    .map(BackgroundJobNodeRole::getZKNodeRoleStr)
                    .collect(Collectors.toSet()));

    /**
     * FLOWS_ENABLED_ROLES holds this form. Its contains is case-sensitive, unlike
     * getUserVisibleStrFromZKNodeRoleStr.
     */
    private final String m_zkNodeRoleStr;
    private final String m_userVisibleStr;

    BackgroundJobNodeRole(String zkNodeRoleStr, String userVisibleStr) {
        m_zkNodeRoleStr = zkNodeRoleStr;
        m_userVisibleStr = userVisibleStr;
    }

    /**
     * @return the form stored in the topology
     */
    public String getZKNodeRoleStr() {
        return m_zkNodeRoleStr;
    }

    /**
     * @return the form users see
     */
    public String getUserVisibleStr() {
        return m_userVisibleStr;
    }

    /**
     * Converts a stored role to the form users see.
     *
     * @param zkNodeRoleStr the stored form, matched case-insensitively
     * @return the user-visible form, or the argument itself when it names no known role
     */
    public static String getUserVisibleStrFromZKNodeRoleStr(String zkNodeRoleStr) {
        // The match ignores case: "noflows" gives "no-flows", while an unknown "Custom" comes back
        // as is. A null argument matches nothing and returns null.
        return Arrays.stream(values())
                .filter(role -> role.m_zkNodeRoleStr.equalsIgnoreCase(zkNodeRoleStr))
                .map(BackgroundJobNodeRole::getUserVisibleStr)
                .findFirst()
                .orElse(zkNodeRoleStr);
    }
}
