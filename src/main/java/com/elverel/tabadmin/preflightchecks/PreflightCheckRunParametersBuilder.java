/*
 * Accumulates per-check key/value parameters for the permissions and ports checks into one
 * PreflightCheckRunParameters, through fluent methods that each return the builder. Every setter
 * goes through setParameter, which creates a check's parameter map on first use, and build hands
 * back that same object rather than a copy. Order matters: withPermissionsCheckFromConfiguration
 * only fills keys that are still missing, while the other setters and the merge overwrite, so for
 * a given key the last overwriting call wins.
 */
package com.elverel.tabadmin.preflightchecks;

import com.elverel.pfc.shared.Check;
import com.elverel.pfc.shared.PreflightCheckParameters;
import com.elverel.pfc.shared.PreflightCheckRunParameters;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PreflightCheckRunParametersBuilder builds a PreflightCheckRunParameters
 * object that represents a specific parameter set required to run the PFCs.
 *
 */
public final class PreflightCheckRunParametersBuilder {

    private static final Logger S_LOGGER =
            LoggerFactory.getLogger(PreflightCheckRunParametersBuilder.class);

    public static final String INSTALL_DIR = "install.dir";
    public static final String DATA_DIR = "data.dir";
    public static final String SERVICE_RUNAS_USERNAME = "service.runas.username";
    private boolean m_verbose = false;
    private PreflightCheckRunParameters m_runParameters = new PreflightCheckRunParameters();

    public static PreflightCheckRunParametersBuilder newInstance() {
        return new PreflightCheckRunParametersBuilder();
    }

    /**
     * Private, so instances come only from newInstance.
     */
    private PreflightCheckRunParametersBuilder() {
    }

    public PreflightCheckRunParametersBuilder withVerbose(boolean verbose) {
        m_verbose = verbose;
        return this;
    }

    public PreflightCheckRunParametersBuilder withExistingPreflightCheckRunParameters(
            PreflightCheckRunParameters runParameters) {
        // Copies each non-null check's parameters into this builder. On a key clash the incoming
        // value replaces the existing one, and checks mapped to null are skipped.
        runParameters.forEach((check, newParameters) -> {
            if (newParameters != null) {
                PreflightCheckParameters parameters =
                        m_runParameters.computeIfAbsent(check, k -> new PreflightCheckParameters());
                newParameters.forEach((k, v) -> parameters.merge(k, v, (oldValue, newValue) -> newValue));
            }
        });
        return this;
    }

    public PreflightCheckRunParametersBuilder withPermissionsCheckFromConfiguration(
            IConfiguration configuration) {
        // A key that is already set, even to null, counts as present and is kept; only missing
        // keys are filled from install.dir, data.dir and service.runas.username.
        if (parameterExists(Check.permissions, "installdir") == false) {
            setParameter(Check.permissions, "installdir", configuration.getProperty(INSTALL_DIR));
        }

        if (parameterExists(Check.permissions, "datadir") == false) {
            setParameter(Check.permissions, "datadir", configuration.getProperty(DATA_DIR));
        }

        if (parameterExists(Check.permissions, "runasuser") == false) {
            setParameter(Check.permissions, "runasuser", configuration.getProperty(SERVICE_RUNAS_USERNAME));
        }

        return this;
    }

    public PreflightCheckRunParametersBuilder withPermissionsCheckInstallDir(String installDir) {
        // Unlike the configuration variant, this always overwrites installdir.
        setParameter(Check.permissions, "installdir", installDir);
        return this;
    }

    public PreflightCheckRunParametersBuilder withPermissionsCheckDataDir(String dataDir) {
        setParameter(Check.permissions, "datadir", dataDir);
        return this;
    }

    public PreflightCheckRunParametersBuilder withPermissionsCheckRunAsUser(String runAsUser) {
        setParameter(Check.permissions, "runasuser", runAsUser);
        return this;
    }

    public PreflightCheckRunParametersBuilder withLocalPgsqlAndGatewayPortsCheckFromConfig(
            IConfiguration config) {

        // Values are prefixed with localhost. For example, gateway.port 80 becomes localhost:80
        // under the httpd key, and pgsql.port goes under postgres the same way.
        String gatewayHostAndPort = "localhost:" + config.getProperty("gateway.port");
        setParameter(Check.ports, "httpd", gatewayHostAndPort);

        String pgsqlHostAndPort = "localhost:" + config.getProperty("pgsql.port");
        setParameter(Check.ports, "postgres", pgsqlHostAndPort);

        return this;
    }

    public PreflightCheckRunParametersBuilder withPortsCheckHostAndPort(
            String agentHostAndPort, String gatewayHostAndPort, String pgsqlHostAndPort,
            String controllerHostAndPort) {

        // Sets all four port keys and replaces any earlier values, including httpd and postgres
        // from the local variant.
        setParameter(Check.ports, "tabadminagent", agentHostAndPort);
        setParameter(Check.ports, "httpd", gatewayHostAndPort);
        setParameter(Check.ports, "postgres", pgsqlHostAndPort);
        setParameter(Check.ports, "tabadmincontroller", controllerHostAndPort);
        return this;
    }

    public PreflightCheckRunParameters build() {
        // Returns the internal object, so builder calls made afterwards still change it.
        return m_runParameters;
    }

    ////////////////////////////
    /////// Helper Methods /////
    ////////////////////////////

    private boolean parameterExists(Check check, String key) {
        // Checks whether the key is present, not its value, so a key stored with a null value
        // reports true.
        PreflightCheckParameters parameters = m_runParameters.get(check);
        if (parameters == null) {
            return false;
        }

        return parameters.containsKey(key);
    }

    private String getParameter(Check check, String key) {
        PreflightCheckParameters parameters = m_runParameters.get(check);
        if (parameters == null) {
            return null;
        }

        return parameters.get(key);
    }

    private void setParameter(Check check, String key, String value) {
        // Creates the check's parameter map on first use, then replaces any value under the key.
        PreflightCheckParameters parameters =
                m_runParameters.computeIfAbsent(check, k -> new PreflightCheckParameters());
        parameters.put(key, value);
        S_LOGGER.debug("Setting parameter with key {} and value {}", key, value);
    }
}
