package com.elverel.service.repository.connection;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.vallalor.core.config.IAppConfig;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.service.repository.user.ExternalRepositoryUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Builds a JDBC connection to a PostgreSQL repository. Without a configuration, host, port, user
 * and secret must be given; with one, they default to the configured repository ({@code pgsql.host},
 * {@code pgsql.port}) and the user set by {@link #withUser}.
 */
public class PgsqlConnectionBuilder {

    /**
     * Every connection goes to the "postgres" database.
     */
    private static final String DATABASE = "postgres";

    private final IAppConfig m_appConfig;
    private String m_applicationName;
    private RepositoryFlavor m_flavor = RepositoryFlavor.GENERIC;
    private boolean m_sslEnabled;
    private String m_sslMode;
    private String m_certPems;
    private boolean m_usingJavaTrustStore;
    private String m_loginName;
    private String m_secret;
    private String m_host;
    private Integer m_port;

    /** A builder that is given every setting. */
    public PgsqlConnectionBuilder() {
        m_appConfig = null;
    }

    /**
     * @param appConfig the configuration the repository's host, port and users are read from
     */
    public PgsqlConnectionBuilder(IAppConfig appConfig) {
        // These defaults are read once here; any setter called afterwards overrides them.
        m_appConfig = Preconditions.checkNotNull(appConfig, "appConfig is null");
        m_host = appConfig.getString("pgsql.host");
        m_port = appConfig.getInt("pgsql.port");
        // Anything but "true" in any case, null included, means TLS is off.
        m_sslEnabled = Boolean.parseBoolean(appConfig.getString("pgsql.ssl.enabled"));
        m_sslMode = appConfig.getString("pgsql.ssl.sslmode");
        m_certPems = appConfig.getString("pgsql.ssl.cert.bytes");
    }

    /** Sets the name the connection shows in the server's activity. */
    public PgsqlConnectionBuilder withApplicationName(String applicationName) {
        m_applicationName = applicationName;
        return this;
    }

    /** Sets the kind of PostgreSQL service. */
    public PgsqlConnectionBuilder withFlavor(RepositoryFlavor flavor) {
        // The flavor matters only when no sslmode is set and TLS is on.
        m_flavor = Preconditions.checkNotNull(flavor, "flavor is null");
        return this;
    }

    /** Sets whether the connection uses TLS. */
    public PgsqlConnectionBuilder sslEnabled(boolean sslEnabled) {
        m_sslEnabled = sslEnabled;
        return this;
    }

    /** Sets the PostgreSQL {@code sslmode}; the flavor's when unset. */
    public PgsqlConnectionBuilder withSSLMode(String sslMode) {
        m_sslMode = sslMode;
        return this;
    }

    /** Sets the PEM certificates to trust, or null for none. */
    public PgsqlConnectionBuilder withCertPems(String certPems) {
        m_certPems = certPems;
        return this;
    }

    /** Sets whether the JVM's trust store is used instead of the given certificates. */
    public PgsqlConnectionBuilder usingJavaTrustStore(boolean usingJavaTrustStore) {
        m_usingJavaTrustStore = usingJavaTrustStore;
        return this;
    }

    /** Sets the login name. */
    public PgsqlConnectionBuilder withLoginName(String loginName) {
        m_loginName = loginName;
        return this;
    }

    /** Sets the password. */
    public PgsqlConnectionBuilder withSecret(String secret) {
        m_secret = secret;
        return this;
    }

    /** Sets the host. */
    public PgsqlConnectionBuilder withHost(String host) {
        m_host = host;
        return this;
    }

    /** Sets the port. */
    public PgsqlConnectionBuilder withPort(int port) {
        m_port = port;
        return this;
    }

    /** Logs in as the given user, with its name and password from the configuration. */
    public PgsqlConnectionBuilder withUser(ExternalRepositoryUser user) {
        // Needs the configuration constructor. The name and password are read now; a later
        // withLoginName or withSecret replaces them, and a later withUser replaces those.
        Preconditions.checkState(m_appConfig != null, "withUser needs a configuration");
        m_loginName = m_appConfig.getString(user.getUsernameKey());
        m_secret = m_appConfig.getString(user.getPasswordKey());
        return this;
    }

    /**
     * @return an open connection; the caller closes it
     * @throws SQLException when the server cannot be reached or refuses the login
     */
    public Connection buildConnection() throws SQLException {
        // With the no-argument constructor, the port stays null until withPort is called.
        Preconditions.checkState(!Strings.isNullOrEmpty(m_host) && m_port != null, "host and port must be set");
        Properties properties = new Properties();
        // Properties rejects null values, so a missing name or password is sent as an empty
        // string.
        properties.setProperty("user", Strings.nullToEmpty(m_loginName));
        properties.setProperty("password", Strings.nullToEmpty(m_secret));
        if (m_applicationName != null) {
            // Left out when unset, so the driver's own default applies.
            properties.setProperty("ApplicationName", m_applicationName);
        }
        if (m_sslEnabled) {
            properties.setProperty("ssl", "true");
            // An explicit sslmode wins; otherwise the flavor decides: verify-ca for GCP,
            // verify-full for the others.
            properties.setProperty("sslmode", Strings.isNullOrEmpty(m_sslMode) ? m_flavor.getSslMode() : m_sslMode);
            // The JVM trust store takes precedence, and any PEM certificates are then ignored.
            if (m_usingJavaTrustStore) {
                properties.setProperty("sslfactory", "org.postgresql.ssl.DefaultJavaSSLFactory");
            } else if (!Strings.isNullOrEmpty(m_certPems)) {
                // With neither a trust store nor PEMs, no sslrootcert is passed.
                properties.setProperty("sslrootcert", writeCertificates().toString());
            }
        } else {
            // Turning TLS off overrides any configured sslmode.
            properties.setProperty("sslmode", "disable");
        }
        return DriverManager.getConnection(String.format("jdbc:postgresql://%s:%d/%s", m_host, m_port, DATABASE), properties);
    }

    private Path writeCertificates() throws SQLException {
        try {
            // Each connection built with PEMs writes a new file, which is removed when the JVM
            // exits.
            Path file = Files.createTempFile("pgsql-root", ".pem");
            file.toFile().deleteOnExit();
            Files.write(file, m_certPems.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            // Wrapped so that callers handle a single exception type.
            throw new SQLException("Could not write the repository's certificates", e);
        }
    }
}
