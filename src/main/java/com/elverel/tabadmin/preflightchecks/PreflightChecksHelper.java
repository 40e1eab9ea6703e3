/*
 * Runs the permissions and ports preflight checks with parameters built from the configuration,
 * and keeps the parameters and errors of the latest run for callers to read.
 * isPreflightCheckEnabled reports whether the feature applies, based on the platform and a feature
 * flag.
 */
package com.elverel.tabadmin.preflightchecks;

import com.sun.jna.Platform;
import com.elverel.pfc.framework.PreflightCheckRunner;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreflightChecksHelper {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(PreflightChecksHelper.class);

    /**
     * Empty until the first run; each run replaces it with the callback's map.
     */
    private Map<Check, List<String>> m_errors;
    /**
     * Null until performPreflightChecks has run.
     */
    private PreflightCheckRunParameters m_lastRunParams;
    private IConfiguration m_configuration;
    public static final String PREFLIGHT_FEATURE_FLAG = "features.PreflightCheck";

    public PreflightChecksHelper(IConfiguration configuration) {
        this.m_errors = new HashMap<>();
        this.m_configuration = configuration;
    }

    /**
     * Runs the permissions and ports preflight checks and records any errors they report.
     *
     * @return the results of the preflight check run
     */
    public PreflightCheckRunnerResults performPreflightChecks() throws Exception {
        // Parameters are rebuilt from the configuration on every run, so configuration changes
        // take effect on the next call.
        m_lastRunParams = PreflightCheckRunParametersBuilder.newInstance()
                .withPermissionsCheckFromConfiguration(m_configuration)
                .withLocalPgsqlAndGatewayPortsCheckFromConfig(m_configuration)
                .build();

        PreflightCheckRunner runner = new PreflightCheckRunner();
        CallbackImpl callback = new CallbackImpl();
        Set<String> checksToRun = new HashSet<>();
        checksToRun.add(Check.permissions.toString());
        checksToRun.add(Check.ports.toString());

        // The callback collects error messages while the runner executes, and its map is read
        // afterwards.
        PreflightCheckRunnerResults results = runner.performPreflightChecks(checksToRun, m_lastRunParams, callback);
        this.m_errors = callback.getErrors();

        S_LOGGER.info("Tasks run: {}", results.getChecksRun());
        // Errors are logged only when at least one check failed.
        if (results.getChecksFailed().size() != 0) {
            S_LOGGER.error("Tasks failed: {}", m_errors);
        }

        return results;
    }

    public PreflightCheckRunParameters getLastRunParameters() {
        return m_lastRunParams;
    }

    public Map<Check, List<String>> getErrors() {
        return this.m_errors;
    }

    public Boolean isPreflightCheckEnabled() {
        // Linux always gets false before the flag is read; on other platforms the flag defaults to
        // false when unset.
        if (Platform.isLinux()) {
            S_LOGGER.debug("Preflight check is currently not supported on Linux.");
            return false;
        }
        return m_configuration.getProperty(PREFLIGHT_FEATURE_FLAG, Boolean.class, false);
    }

}
