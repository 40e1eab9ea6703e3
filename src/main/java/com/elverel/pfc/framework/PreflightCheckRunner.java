/*
 * Runs named preflight checks on this node and sorts each into passed, failed or could not
 * complete. performPreflightChecks resolves each name to a Check, builds a fresh implementation
 * through newCheck, runs it with its own parameters and reports a rollup per check through the
 * callback, while the check itself reports each finding there. newCheck builds two
 * implementations: one tests that the install and data directories can be written, the other tries
 * to listen on every configured service address.
 */
package com.elverel.pfc.framework;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.net.HostAndPort;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs preflight checks on this node and sums up which ran, which failed and which could not complete.
 */
public class PreflightCheckRunner {
    private static final Logger s_logger = LoggerFactory.getLogger(PreflightCheckRunner.class);

    /**
     * Runs the named checks, each with its parameters.
     *
     * @param checksToRun the names of the checks to run
     * @param runParameters the parameters per check; a check without any runs with none
     * @param callback told of what each check finds
     * @return the checks run, failed and warned, by display name
     */
    public PreflightCheckRunnerResults performPreflightChecks(Set<String> checksToRun,
            PreflightCheckRunParameters runParameters, PreflightCheckBase.ICallback callback) {
        Preconditions.checkNotNull(checksToRun, "checksToRun cannot be null");
        Preconditions.checkNotNull(callback, "callback cannot be null");
        Set<String> run = new HashSet<>();
        Set<String> failed = new HashSet<>();
        Set<String> warned = new HashSet<>();
        for (String checkName : checksToRun) {
            Check check = Check.getCheck(checkName);
            // An unknown name throws out of the whole run, so results of checks already run are
            // not returned.
            Preconditions.checkArgument(check != null, "Unknown preflight check: %s", checkName);
            PreflightCheckBase preflightCheck = newCheck(check);
            // A missing parameter set, or none for this check, becomes empty parameters, so checks
            // never get null.
            PreflightCheckParameters parameters = runParameters == null ? null : runParameters.get(check);
            // Added before running, so a check that throws appears both in run and in warned.
            run.add(preflightCheck.getName());
            try {
                // A false result counts as failed; an exception counts as warned instead, with its
                // message in the rollup.
                if (preflightCheck.run(parameters == null ? new PreflightCheckParameters() : parameters, callback)) {
                    callback.success(preflightCheck.getName(), "Passed");
                } else {
                    callback.errorRollup(preflightCheck.getName(), "Failed");
                    failed.add(preflightCheck.getName());
                }
            } catch (Exception e) {
                s_logger.warn("Preflight check {} could not complete", preflightCheck.getName(), e);
                callback.errorRollup(preflightCheck.getName(), "Could not complete: " + e.getMessage());
                warned.add(preflightCheck.getName());
            }
        }
        return new PreflightCheckRunnerResults(run, failed, warned);
    }

    /**
     * A Check without a case here throws outside the try, ending the run like an unknown name.
     */
    private static PreflightCheckBase newCheck(Check check) {
        switch (check) {
            case permissions:
                return new PermissionsCheck(check.getDisplayName());
            case ports:
                return new PortsCheck(check.getDisplayName());
            default:
                throw new IllegalArgumentException("No implementation for preflight check " + check);
        }
    }

    /**
     * Passes when this process may write the install and data directories (or, where one does not exist
     * yet, the folder it would be made in).
     */
    private static final class PermissionsCheck extends PreflightCheckBase {
        private static final String[] DIRECTORY_PARAMETERS = { "installdir", "datadir" };

        PermissionsCheck(String name) {
            super(name);
        }

        @Override
        public boolean run(PreflightCheckParameters parameters, ICallback callback) {
            boolean passed = true;
            for (String key : DIRECTORY_PARAMETERS) {
                // A missing key is skipped, so empty parameters pass.
                String value = parameters.get(key);
                if (value == null) {
                    continue;
                }
                // Walks up to the nearest existing ancestor, e.g. for /opt/app/data with only /opt
                // present, /opt must be writable.
                Path existing = Paths.get(value).toAbsolutePath();
                while (existing != null && !Files.exists(existing)) {
                    existing = existing.getParent();
                }
                if (existing == null || !Files.isWritable(existing)) {
                    // runasuser only names the user in the message; the writability test uses this
                    // process's own rights.
                    callback.error(getName(), String.format("Cannot write %s (%s) as user %s", key, value,
                            parameters.getOrDefault("runasuser", System.getProperty("user.name"))));
                    passed = false;
                } else {
                    callback.verbose(getName(), String.format("%s %s can be written", key, value));
                }
            }
            return passed;
        }
    }

    /**
     * Passes when every service's port is still free to listen on at its host.
     */
    private static final class PortsCheck extends PreflightCheckBase {
        PortsCheck(String name) {
            super(name);
        }

        @Override
        public boolean run(PreflightCheckParameters parameters, ICallback callback) throws IOException {
            boolean passed = true;
            for (Map.Entry<String, String> service : parameters.entrySet()) {
                for (String address : Splitter.on(',').trimResults().omitEmptyStrings().split(service.getValue())) {
                    HostAndPort hostAndPort = HostAndPort.fromString(address);
                    // A host that cannot be resolved, or an address without a port, throws out of
                    // run here rather than marking the port busy, so the runner counts the whole
                    // check as warned.
                    InetAddress host = InetAddress.getByName(hostAndPort.getHost());
                    // Binding only succeeds when nothing holds the port, and try-with-resources
                    // releases it at once; any bind failure counts as not free.
                    try (ServerSocket socket = new ServerSocket(hostAndPort.getPort(), 1, host)) {
                        callback.verbose(getName(), String.format("Port %s of %s is free", address, service.getKey()));
                    } catch (IOException e) {
                        callback.error(getName(), String.format("Port %s of %s is not free: %s", address,
                                service.getKey(), e.getMessage()));
                        passed = false;
                    }
                }
            }
            return passed;
        }
    }
}
