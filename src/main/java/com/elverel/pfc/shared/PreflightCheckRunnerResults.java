package com.elverel.pfc.shared;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The outcome of a preflight check run. Checks are named by their display names.
 */
public class PreflightCheckRunnerResults {
    private final Set<String> m_checksRun;
    private final Set<String> m_checksFailed;
    private final Set<String> m_checksWarned;

    /**
     * @param checksRun the checks that ran
     * @param checksFailed the checks that found a problem
     * @param checksWarned the checks that could not complete, e.g. because they threw
     */
    public PreflightCheckRunnerResults(Set<String> checksRun, Set<String> checksFailed, Set<String> checksWarned) {
        // Copies are taken, so later changes to the caller's sets do not show and the getters hand
        // out sets that cannot be changed. ImmutableSet.copyOf throws on a null element.
        m_checksRun = ImmutableSet.copyOf(checksRun);
        m_checksFailed = ImmutableSet.copyOf(checksFailed);
        m_checksWarned = ImmutableSet.copyOf(checksWarned);
    }

    /**
     * @return the checks that ran
     */
    public Set<String> getChecksRun() {
        return m_checksRun;
    }

    /**
     * @return the checks that found a problem
     */
    public Set<String> getChecksFailed() {
        return m_checksFailed;
    }

    /**
     * @return the checks that could not complete
     */
    public Set<String> getChecksWarned() {
        return m_checksWarned;
    }
}
