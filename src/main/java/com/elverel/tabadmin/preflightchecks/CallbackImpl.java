/*
 * Collects the error messages a PFC run reports, grouped by check, and ignores verbose, success
 * and rollup reports.
 */
package com.elverel.tabadmin.preflightchecks;

import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple callback implementation that collects errors encountered during the execution of a PFC.
 */
class CallbackImpl implements PreflightCheckBase.ICallback {
    private Map<Check, List<String>> m_errors;

    public CallbackImpl() {
        this.m_errors = new HashMap<>();
    }

    @Override
    public void verbose(String checkName, String message) {
    }

    @Override
    public void success(String checkName, String message) {
    }

    @Override
    public void error(String checkName, String message) {
        // Groups each message under the Check resolved from the name and creates the list on that
        // check's first error, so repeated errors for one check are appended.
        m_errors.computeIfAbsent(Check.getCheck(checkName), k -> new ArrayList<>())
                .add(String.format("Check %s failed with message %s", checkName, message));
    }

    @Override
    public void errorRollup(String checkName, String message) {
    }

    /**
     * Returns the live map, not a copy, so errors added later show up in it.
     */
    public Map<Check, List<String>> getErrors() {
        return this.m_errors;
    }
}
