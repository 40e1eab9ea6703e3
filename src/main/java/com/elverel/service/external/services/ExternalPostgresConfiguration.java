package com.elverel.service.external.services;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.repository.RepositoryFlavor;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The settings of an external PostgreSQL repository (one not run by the server itself), read from
 * the applied configuration.
 */
@Component
public class ExternalPostgresConfiguration implements IExternalServiceConfiguration {

    /** Whether the repository is external. */
    public static final String ENABLED = "external.service.pgsql.enabled";
    /** The kind of PostgreSQL service (generic, RDS, Azure, GCP). */
    public static final String FLAVOR = "external.service.pgsql.flavor";
    /** Whether the repository is hosted for the server by its operator. */
    public static final String HOSTED = "pgsql.hosted";
    /** The repository's master user and password. */
    public static final String MASTER_USERNAME = "external.service.pgsql.masteruser.username";
    public static final String MASTER_PASSWORD = "external.service.pgsql.masteruser.password";
    /** Extra PostgreSQL versions accepted besides the expected one, comma separated. */
    public static final String ALTERNATE_VERSIONS = "external.service.pgsql.alternate_versions";
    /** Whether the repository's version is not checked. */
    public static final String SKIP_VERSION_CHECK = "external.service.pgsql.skip_version_check";
    public static final String HOST = "pgsql.host";
    public static final String PORT = "pgsql.port";
    public static final String SSL_REQUIRED = "pgsql.ssl.required";
    public static final String SSL_CERTIFICATES = "pgsql.ssl.cert.bytes";

    private final IConfiguration m_configuration;

    @Autowired
    public ExternalPostgresConfiguration(IConfiguration configuration) {
        m_configuration = Preconditions.checkNotNull(configuration, "configuration is null");
    }

    /**
     * @return whether the configuration makes the repository external
     */
    public static boolean configurationEnablesExternalPgsql(IConfiguration configuration) {
        return configuration.getProperty(ENABLED, Boolean.class, false);
    }

    /**
     * @return whether the repository is external
     */
    @Override
    public boolean isEnabled() {
        return configurationEnablesExternalPgsql(m_configuration);
    }

    /**
     * The settings of the external repository belong to one installation: they are neither
     * exported nor imported.
     */
    @Override
    public Predicate<String> getImportExportBlacklistedPropertyPredicates() {
        return key -> key.startsWith("external.service.pgsql.") || key.equals(HOST) || key.equals(PORT)
                || key.startsWith("pgsql.ssl.");
    }

    /**
     * @return whether the repository is hosted for the server by its operator
     */
    public boolean isHosted() {
        return m_configuration.getProperty(HOSTED, Boolean.class, false);
    }

    /**
     * @return the kind of PostgreSQL service
     */
    public RepositoryFlavor getRepositoryFlavor() {
        return RepositoryFlavor.fromString(m_configuration.getProperty(FLAVOR));
    }

    /**
     * @return the repository's host
     */
    public String getHost() {
        return m_configuration.getProperty(HOST);
    }

    /**
     * @return the repository's port
     */
    public int getPort() {
        return m_configuration.getRequiredProperty(PORT, Integer.class);
    }

    /**
     * @return the master user
     */
    public String getMasterUsername() {
        return m_configuration.getProperty(MASTER_USERNAME);
    }

    /**
     * @return the master user's password
     */
    public String getMasterPassword() {
        return m_configuration.getProperty(MASTER_PASSWORD);
    }

    /**
     * @return whether connections to the repository must use TLS
     */
    public boolean isRequiresSsl() {
        return m_configuration.getProperty(SSL_REQUIRED, Boolean.class, false);
    }

    /**
     * @return the PEM certificates to trust for the repository, or null
     */
    public String getCertPemString() {
        return m_configuration.getProperty(SSL_CERTIFICATES);
    }

    /**
     * @return whether the repository's version is not checked
     */
    public boolean skipVersionCheck() {
        return m_configuration.getProperty(SKIP_VERSION_CHECK, Boolean.class, false);
    }

    /**
     * @return the extra PostgreSQL versions accepted; empty when none are configured
     */
    public Set<String> getAlternatePgsqlVersions() {
        String versions = m_configuration.getProperty(ALTERNATE_VERSIONS);
        return versions == null ? ImmutableSet.of()
                : ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings().split(versions));
    }
}
