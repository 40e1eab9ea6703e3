package com.elverel.pfc.interfaces;

import com.google.common.base.Preconditions;
import com.elverel.pfc.shared.PreflightCheckParameters;

/**
 * One preflight check: it looks at the node with its parameters and tells a callback what it finds.
 */
public abstract class PreflightCheckBase {
    /**
     * Receives what a check finds while it runs.
     */
    public interface ICallback {
        /**
         * A detail of the check's work.
         *
         * @param checkName the check's display name
         * @param message the detail
         */
        void verbose(String checkName, String message);

        /**
         * The check passed.
         *
         * @param checkName the check's display name
         * @param message what passed
         */
        void success(String checkName, String message);

        /**
         * One problem the check found.
         *
         * @param checkName the check's display name
         * @param message the problem
         */
        void error(String checkName, String message);

        /**
         * The check failed; the sum of its problems.
         *
         * @param checkName the check's display name
         * @param message the summary
         */
        void errorRollup(String checkName, String message);
    }

    /**
     * The display name the runner passes to the callback and puts in the run results. It is set
     * once and is never null.
     */
    private final String m_name;

    /**
     * @param name the check's display name
     */
    protected PreflightCheckBase(String name) {
        // Fails at construction, so a check without a name cannot reach the runner.
        m_name = Preconditions.checkNotNull(name, "name cannot be null");
    }

    /**
     * @return the check's display name
     */
    public String getName() {
        return m_name;
    }

    /**
     * Runs the check.
     *
     * @param parameters the check's parameters
     * @param callback told of every problem found
     * @return whether the check passed
     * @throws Exception when the check could not complete
     */
    public abstract boolean run(PreflightCheckParameters parameters, ICallback callback) throws Exception;
}
