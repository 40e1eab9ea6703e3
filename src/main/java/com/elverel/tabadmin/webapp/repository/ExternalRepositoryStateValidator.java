/*
 * Checks an external PostgreSQL repository before it is used: that its server version is
 * acceptable, that SSL settings allow a connection, that the uuid-ossp extension is available, and
 * that none of the target databases or roles exist yet. Each check opens its own short-lived
 * connection and closes it with try-with-resources. The connection is built either from settings
 * submitted by the caller (ExternalRepositorySettingsType) or from the stored
 * ExternalPostgresConfiguration. Version checks go through validateVersion, which takes a supplier
 * so that connection and read failures become a RestException in one place. Failed checks surface
 * as RestException or as one of the two nested checked exceptions declared here.
 */
package com.elverel.tabadmin.webapp.repository;

import com.vallalor.core.config.IAppConfig;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.external.services.ExternalPostgresConfiguration;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.connection.PgsqlConnectionBuilder;
import com.elverel.service.repository.user.ExternalRepositoryUser;
import com.elverel.service.repository.user.IBasicRepositoryUserInfo;
import com.elverel.service.repository.user.RepositoryUserInfoReader;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.service.repository.util.PostgresVersionReader;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;
import com.elverel.utils.PostgresVersion;

import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose collaborators all arrive through the constructor and sit in final fields,
 * so an instance keeps no mutable state between calls.
 */
@Component
public class ExternalRepositoryStateValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalRepositoryStateValidator.class);

    private final ServiceEnvironment m_environment;
    private final ConfigurationService m_configurationService;
    private final ClusterPropertiesService m_clusterPropertiesService;
    private final ExternalPostgresConfiguration m_externalPostgresConfiguration;
    private final IAppConfig m_appConfig;

    @Autowired
    public ExternalRepositoryStateValidator(ServiceEnvironment serviceEnvironment,
                                            ClusterPropertiesService clusterPropertiesService,
                                            ConfigurationService configurationService,
                                            ExternalPostgresConfiguration externalPostgresConfiguration,
                                            IAppConfig appConfig) {

        m_environment = serviceEnvironment;
        this.m_clusterPropertiesService = clusterPropertiesService;
        m_configurationService = configurationService;
        m_externalPostgresConfiguration = externalPostgresConfiguration;
        m_appConfig = appConfig;
    }

    /**
     * Validates the version of the server described by the submitted settings. The connection is
     * opened lazily inside the supplier, so a bad host or bad credentials is reported by
     * validateVersion as a version error rather than escaping unwrapped.
     */
    public void validateExpectedConfigurationVersion(ExternalRepositorySettingsType settings) throws Exception {
        validateVersion(() -> getRepositoryVersion(settings));
    }

    /**
     * Same check, run against the server named in the stored external configuration.
     */
    public void validateExpectedCurrentVersion() throws Exception {
            validateVersion(this::getCurrentRepositoryVersion);
    }

    /**
     * Thrown when the actual version neither passes the major/minor rule nor appears among the
     * alternate versions. Both strings are kept for the caller; no message is passed to Exception,
     * so getMessage returns null.
     */
    public static class InvalidRepositoryVersionException extends Exception {
        String m_expectedVersion;
        String m_actualVersion;

        public InvalidRepositoryVersionException(String expectedVersion, String actualVersion) {
            m_expectedVersion = expectedVersion;
            m_actualVersion = actualVersion;
        }
        public String getExpectedVersion() {
            return m_expectedVersion;
        }
        public String getActualVersion() {
            return m_actualVersion;
        }
    }

    /**
     * Signals that the target server already holds objects this installation would create; the
     * message names the host and the conflicting objects.
     */
    public static class InvalidRepositoryStateException extends Exception {
        public InvalidRepositoryStateException() {}

        public InvalidRepositoryStateException(String msg) {
            super(msg);
        }
    }

    /**
     * Opens a superuser connection with the given SSL choice and certificates and runs a trivial
     * query, so a handshake, certificate or authentication problem surfaces as an exception from
     * here.
     */
    public void validateSSLSettings(boolean requireSsl, String sslCertificates) throws Exception {
        try (Connection conn = getConnectionWithSSLSettings(requireSsl, sslCertificates)) {
            // fails if unable to establish the connection
            conn.createStatement().executeQuery("select 1");
        }

    }

    /**
     * Succeeds only when pg_available_extensions returns a row for uuid-ossp whose installed
     * column is true. An empty result falls out of both try blocks, closing the resources, and
     * reaches the throw.
     */
    public void validateUUIDExtensionInstalled(ExternalRepositorySettingsType externalRepositorySettings) throws SQLException {
        try (Connection conn = getConnectionFromSettings(externalRepositorySettings);
             Statement stmt = conn.createStatement();) {
            String query = "select TRUE as installed from pg_available_extensions where name = 'uuid-ossp'";
            try (ResultSet resultSet = stmt.executeQuery(query);) {
                if (resultSet.next() && resultSet.getBoolean("installed")) {
                    return;
                }
            }
        }
        throw new RestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                "errors.externalrepository.state.error.summary",
                "errors.externalrepository.extension.missing.uuid");
    }

    /**
     * Rejects a server that already has either target database, or any standard repository role
     * other than the master user. Both queries aggregate without GROUP BY, so each returns exactly
     * one row. With no matches the count is 0 and string_agg is null; with, say, both databases
     * present the count is 2 and the names come back comma-joined.
     */
    public void validateDatabaseState(ExternalRepositorySettingsType externalRepositorySettings) throws SQLException, InvalidRepositoryStateException {
        try (Connection conn = getConnectionFromSettings(externalRepositorySettings)) {

            try (Statement databaseStatement = conn.createStatement();) {
                String dbQuery = "SELECT COUNT(datname), string_agg(datname,',') as dbnames " +
                        "FROM pg_database " +
                        "WHERE datname IN ('workgroup', 'relationship')";
                try (ResultSet result = databaseStatement.executeQuery(dbQuery);) {
                    if (result.next()) {
                        int dbcount = result.getInt("count");
                        String dbNames = result.getString("dbnames");
                        LOGGER.info("Found {} existing target databases : {}", dbcount, dbNames);
                        if (dbcount > 0) {
                            throw new InvalidRepositoryStateException(externalRepositorySettings.getHost() + " has " + dbcount + " existing database(s) : " + dbNames);
                        }
                    }
                }
            }

            // Role names depend on the flavor, so each StandardRepositoryUser is resolved for the
            // submitted flavor. The master username is dropped because the connecting account
            // itself is expected to exist. Sorting keeps the logged list stable.
            RepositoryUserInfoReader reader = new RepositoryUserInfoReader(m_appConfig);
            RepositoryFlavor flavor = RepositoryFlavor.fromString(externalRepositorySettings.getFlavor());
            List<String> nonMasterRoles = Arrays.stream(StandardRepositoryUser.values())
                .map(user -> reader.getUserInfoForFlavor(user, flavor))
                .map(repositoryUserInfo -> repositoryUserInfo.getUsername())
                .filter(username -> !username.equals(externalRepositorySettings.getMasterUsername()))
                .sorted()
                .collect(Collectors.toList());

            LOGGER.info("Checking for rolenames " + String.join(",", nonMasterRoles));

            // Passing the names as a PostgreSQL name[] array lets one prepared statement match all
            // of them with ANY(?), without building an IN list by string concatenation.
            Array rolenameArray = conn.createArrayOf("name", nonMasterRoles.toArray());

            String roleQuery = "SELECT COUNT(rolname), string_agg(rolname,',') AS rolnames FROM pg_roles WHERE rolname = ANY(?)";

            try (PreparedStatement rolenameStatement = conn.prepareStatement(roleQuery);) {
                rolenameStatement.setArray(1, rolenameArray);
                try (ResultSet rolenameResultSet = rolenameStatement.executeQuery();) {
                    if (rolenameResultSet.next()) {
                        int roleCount = rolenameResultSet.getInt("count");
                        String roleNames = rolenameResultSet.getString("rolnames");
                        LOGGER.info("Found {} existing target role(s) : {}", roleCount, roleNames);
                        if (roleCount > 0) {
                            throw new InvalidRepositoryStateException(externalRepositorySettings.getHost() + " has " + roleCount + " existing role(s) : " + roleNames);
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the version of the external repository and compare with the expected version.
     * It is up to the caller to construct an appropriate wrapper around the supplied version checker.
     */
    void validateVersion(ISupplierThatThrows<String, Exception> versionSupplier) throws Exception {
        // When the configuration says to skip, no connection is opened and the supplier is never
        // called.
        if (m_externalPostgresConfiguration.skipVersionCheck()) {
            LOGGER.info("Tableau Server is configured to skip version checking of the external repository");
            return;
        }

        // The expected version comes from the cluster properties, not from the server being
        // checked.
        String expectedVersion = m_clusterPropertiesService.getPostgresVersion();

        String actualVersion;
        // Any exception from the supplier, including the RuntimeException wrapped by
        // readPostgresVersion, becomes a RestException carrying the original message.
        try {
            actualVersion = versionSupplier.get();
        }
        catch (Exception e) {
            LOGGER.warn("Could not get external repository version", e);
            throw new RestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                    "errors.externalrepository.version.error.summary",
                    "errors.externalrepository.version.error.detail", e.getMessage());
        }
        // A null, empty or whitespace-only version is rejected here, before PostgresVersion ever
        // parses it.
        if(StringUtils.isBlank(actualVersion)) {
            throw new RestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                    "errors.externalrepository.version.error.summary",
                    "errors.externalrepository.version.error.noversion");
        }

        //the configured alternate versions are only consulted when the regular version check fails
        if (!validExternalPostgresVersion(expectedVersion, actualVersion)
                && !matchesAlternateVersion(actualVersion, m_externalPostgresConfiguration.getAlternatePgsqlVersions())) {
            throw new InvalidRepositoryVersionException(expectedVersion, actualVersion);
        }
    }

    /**
     * Uses exact string comparison: "12.7" matches only the entry "12.7", not "12.7.0" or "12". An
     * empty set logs nothing and returns false.
     */
    boolean matchesAlternateVersion(String actualVersion, Set<String> alternateVersionSet) {
        if (!alternateVersionSet.isEmpty()) {
            LOGGER.info("Comparing actual version {} allowable versions {}", actualVersion, alternateVersionSet);
        }
        return alternateVersionSet.contains(actualVersion);
    }

    /**
     * Make sure the external Postgres version this Tableau Server came with is less than or equal to the version that's being used.
     * This allows customers to use newer minor versions, while still being compatible with Tableau Server.
     * Any other major versions are rejected.
     * Note that it is currently unsupported to "rewind" the Postgres version by pointing to an older instance, that is rejected too.
     */
    boolean validExternalPostgresVersion(String expectedVersion, String actualVersion) {

        // For example, on the same major version an expected minor of 4 passes against an actual
        // minor of 4 or 7 but fails against 3. A different major fails whatever the minors are,
        // leaving only the alternate set to accept it.
        LOGGER.info("Comparing expected Postgres version {} with actual Postgres version {}", expectedVersion, actualVersion);
        PostgresVersion expected = new PostgresVersion(expectedVersion);
        PostgresVersion actual = new PostgresVersion(actualVersion);

        return (expected.areMajorVersionEqual(actual) &&
                expected.getMinorVersion() <= actual.getMinorVersion());
    }

    public String getRepositoryVersion(ExternalRepositorySettingsType postgresSettings) throws Exception {
        return withConnection(postgresSettings, this::readPostgresVersion);
    }

    /**
     * Convenience method for when there is no ExternalRepositorySettings available.
     * Uses the connection settings of the external Postgres configuration.
     * @return The current Postgres version
     */
    public String getCurrentRepositoryVersion() throws Exception {
        return withConnection(this::readPostgresVersion);
    }

    /**
     * Just reads the version of the Postgres server using the implementation from the repository module.
     */
    String readPostgresVersion(Connection connection) {
        try {
            // A new reader is created for each call, so nothing is cached between checks.
            return new PostgresVersionReader().getVersionAsString(connection);
        }
        catch (SQLException e) {
            // Function cannot throw checked exceptions, so the SQLException is wrapped in an
            // unchecked one; validateVersion catches it as an Exception.
            throw new RuntimeException("Could not check external postgres version number", e);
        }
    }

    /***
     * Utility function to run the callable on a connection built from the external Postgres configuration
     */
    String withConnection(Function<Connection, String> callable) throws Exception {

        // Builds the connection from the stored configuration. The same flavor supplies the SSL
        // mode, and the certificate PEMs are passed as stored, without Base64 decoding.
        RepositoryFlavor flavor = m_externalPostgresConfiguration.getRepositoryFlavor();
        PgsqlConnectionBuilder builder = new PgsqlConnectionBuilder()
                .withApplicationName(getClass().getName())
                .withFlavor(flavor)
                .sslEnabled(m_externalPostgresConfiguration.isRequiresSsl())
                .withSSLMode(flavor.getSslMode())
                .withCertPems(m_externalPostgresConfiguration.getCertPemString())
                .withLoginName(m_externalPostgresConfiguration.getMasterUsername())
                .withSecret(m_externalPostgresConfiguration.getMasterPassword())
                .withHost(m_externalPostgresConfiguration.getHost())
                .withPort(m_externalPostgresConfiguration.getPort());

        // Leverage try-with-resources to close the connection when we are done
        try (Connection connection = builder.buildConnection();)
        {
            // The callable's result is returned before the connection closes, so the callable must
            // not keep the connection for later use.
            return callable.apply(connection);
        }
    }

    // builds a connection from the supplied ExternalRepositorySettings
    Connection getConnectionFromSettings(ExternalRepositorySettingsType postgresSettings) throws SQLException {

        // Submitted certificates are Base64-encoded PEM text. They are decoded only when SSL is
        // required; otherwise null is passed. Invalid Base64 makes the decoder throw
        // IllegalArgumentException before any connection attempt. Unlike the stored-config
        // builder, this one disables the Java trust store, and it narrows the port to int.
        RepositoryFlavor flavor = RepositoryFlavor.fromString(postgresSettings.getFlavor());
        String pems = postgresSettings.isRequireSsl()?
                new String(Base64.getDecoder().decode(postgresSettings.getSslCertificates()), StandardCharsets.UTF_8):null;

        PgsqlConnectionBuilder builder = new PgsqlConnectionBuilder()
                .withApplicationName(getClass().getName())
                .withFlavor(flavor)
                .sslEnabled(postgresSettings.isRequireSsl())
                .withSSLMode(flavor.getSslMode())
                .withCertPems(pems)
                .usingJavaTrustStore(false)
                .withLoginName(postgresSettings.getMasterUsername())
                .withSecret(postgresSettings.getMasterPassword())
                .withHost(postgresSettings.getHost())
                .withPort((int)postgresSettings.getPort());

        // The caller owns the returned connection and must close it; each caller in this class
        // does so with try-with-resources.
        return builder.buildConnection();

    }

    // builds a superuser connection using the given SSL settings
    Connection getConnectionWithSSLSettings(boolean requireSsl, String sslCertificates) throws Exception {

        // Unlike the other builders, this one is created with the app config and the superuser
        // identity, which supply the login details. Only the SSL options come from the arguments,
        // and the flavor comes from the stored configuration.
        RepositoryFlavor flavor = m_externalPostgresConfiguration.getRepositoryFlavor();

        PgsqlConnectionBuilder builder = new PgsqlConnectionBuilder(m_appConfig);
        builder.withUser(ExternalRepositoryUser.SUPERUSER);
        if(requireSsl) {
            String pems = new String(Base64.getDecoder().decode(sslCertificates), StandardCharsets.UTF_8);
            builder.sslEnabled(true)
                    .withSSLMode(flavor.getSslMode())
                    .withCertPems(pems);
        }
        else {
            // When SSL is off, the certificates are explicitly set to null and no SSL mode is set.
            builder.sslEnabled(false).withCertPems(null);
        }

        // Ownership passes to the caller; validateSSLSettings closes the connection after its
        // probe query.
        return builder.buildConnection();
    }


    /**
     * Overload for submitted settings, with the same close-on-return behavior as the stored-config
     * version.
     */
    String withConnection(ExternalRepositorySettingsType postgresSettings, Function<Connection, String> func) throws Exception {
        // Leverage try-with-resources to close the connection when we are done
        try (Connection connection = getConnectionFromSettings(postgresSettings);)
        {
            return func.apply(connection);
        }
    }
}
