/*
 * Builds external repository settings from a JSON file that Jackson maps onto
 * ExternalRepositorySettingsType. It then applies command-line overrides: the TLS flag, a fallback
 * master password, and a certificate file stored as Base64. Last, it validates the result.
 * Overrides are applied before validation, so values given on the command line count towards
 * required fields. Every failure reaches the user as a ReportableException; validation failures
 * use InvalidFieldException, which also carries the names of the bad fields.
 */
package com.elverel.tabadmin.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.elverel.commandline.commons.LocalizedString;
import com.elverel.commandline.commons.ReportableException;
import com.elverel.tabadmin.cli.Console;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositorySettingsType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalRepositoryConfigOptionLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalRepositoryConfigOptionLoader.class);
    protected final LocalizedString m_loc = LocalizedString.getInstance("tabadmin_cli_messages");

    private final ObjectMapper m_mapper = new ObjectMapper();

    public static final String HOST_OPTION = "host";
    public static final String PORT_OPTION = "port";
    public static final String FLAVOR_OPTION = "flavor";
    public static final String MASTER_USERNAME_OPTION = "masterusername";
    public static final String MASTER_PASSWORD_OPTION = "masterpassword";
    public static final String SSL_CERTIFICATES_OPTION = "sslcertificates";

    /**
     * Loads the complete configuration, including the master password, from the settings file
     * and validates it.
     *
     * @param configFilePath   This is the settings file that user enters as the CLI input
     * @param certFilePath     (optional) Specified only when the user wants TLS or overriding the existing certs
     * @param requireTLS       A flag indicating if the user wants to protect the connection to the external repo
     *                         with TLS, user can still override the value from the file.
     * @return loaded and validated settings
     */
    public ExternalRepositorySettingsType loadSettings(String configFilePath, Optional<String> certFilePath,
                                                       Optional<Boolean> requireTLS) {
        // The supplier returns null, so a file without a master password ends up with a null one,
        // and validation reports masterpassword as missing.
        return loadSettings(configFilePath, certFilePath, requireTLS, () -> null);
    }

    /**
     * Loads the settings from the configFilePath passed. The master password is taken from the supplier
     * when the file does not contain one. This function does the validation of the settings loaded.
     *
     * @param configFilePath         This is the settings file that user enters as the CLI input
     * @param certFilePath           (optional) Specified only when the user wants TLS or overriding an existing certs
     * @param requireTLS             A flag indicating if the user wants to protect the connection to the external repo
     *                               with TLS, user can still override the value from the file.
     * @param masterPasswordSupplier This function must provide the password when called
     * @return loaded and validated settings
     */
    public ExternalRepositorySettingsType loadSettings(String configFilePath, Optional<String> certFilePath,
                                                       Optional<Boolean> requireTLS,
                                                       Supplier<String> masterPasswordSupplier) {
        ExternalRepositorySettingsType repositorySettings = loadSettingsTypeFromFile(configFilePath);

        // A TLS flag given on the command line replaces the file's value; when it is absent, the
        // file's value stays.
        requireTLS.ifPresent(repositorySettings::setRequireSsl);
        // The supplier is called only when the file's password is blank, so a supplier that
        // prompts the user runs only when needed.
        if (StringUtils.isBlank(repositorySettings.getMasterPassword())) {
            repositorySettings.setMasterPassword(masterPasswordSupplier.get());
        }

        if (certFilePath.isPresent()) {
            // A certificate file given on the command line replaces any certificates already in
            // the settings file.
            repositorySettings.setSslCertificates(loadBase64EncodedSSlCertFromFile(certFilePath.get()));
        }

        validateLoadedSettings(repositorySettings);

        return repositorySettings;
    }

    /**
     * The whole file is Base64-encoded as raw bytes without being parsed, so a PEM file is stored
     * as the Base64 of its text. A read failure is logged and reported with the file name.
     */
    public String loadBase64EncodedSSlCertFromFile(String fileName) {
        String certContentBase64Encoded;
        try {
            byte[] certificateFileBytes = Files.readAllBytes(Paths.get(fileName));
            certContentBase64Encoded = Base64.getEncoder().encodeToString(certificateFileBytes);
        } catch (IOException e) {
            LOGGER.error("Unable to read the certificate file", e);
            throw new ReportableException(m_loc.getString(
                    "command.topology.externalservices.repository.enable.option.certificate_read_error", fileName));
        }
        return certContentBase64Encoded;
    }

    ExternalRepositorySettingsType loadSettingsTypeFromFile(String fileName) {
        try {
            // Both Jackson exceptions are subclasses of IOException, so they must be caught before
            // it. Parse and mapping errors add Jackson's detail to the message; other I/O errors
            // report only the file name.
            return m_mapper.readValue(new File(fileName), ExternalRepositorySettingsType.class);
        } catch (JsonParseException e) {
            String msg = m_loc.getString(
                    "command.topology.externalservices.repository.enable.option.file.parse_json.error");
            LOGGER.error(msg, e);
            throw new ReportableException(msg.concat("\n" + e.getMessage()));
        } catch (JsonMappingException e){
            String msg = m_loc.getString(
                    "command.topology.externalservices.repository.enable.option.file.map_json.error");
            LOGGER.error(msg, e);
            throw new ReportableException(msg.concat("\n" + e.getMessage()));
        } catch (IOException e) {
            String msg = m_loc.getString(
                    "command.topology.externalservices.repository.enable.option.file.open_file.error", fileName);
            LOGGER.error(msg, e);
            throw new ReportableException(msg);
        }
    }

    @VisibleForTesting
    boolean validateLoadedSettings(ExternalRepositorySettingsType settings) {
        // Fields are collected rather than failing on the first one, so the user sees a warning
        // for every missing value before the command stops.
        Set<String> invalidFields = new HashSet<>();

        if (StringUtils.isBlank(settings.getFlavor())) {
            Console.warnLoc("command.topology.externalservices.repository.enable.option.flavor.missing", "rds, azure, generic");
            invalidFields.add(FLAVOR_OPTION);
        }
        if (StringUtils.isBlank(settings.getHost())) {
            Console.warnLoc("command.topology.externalservices.repository.enable.option.any.missing", HOST_OPTION);
            invalidFields.add(HOST_OPTION);
        }
        // A port of zero or below counts as missing; a file with no port field maps to 0 and fails
        // here.
        if (settings.getPort() <= 0) {
            Console.warnLoc("command.topology.externalservices.repository.enable.option.any.missing", PORT_OPTION);
            invalidFields.add(PORT_OPTION);
        }
        if (StringUtils.isBlank(settings.getMasterUsername())) {
            Console.warnLoc("command.topology.externalservices.repository.enable.option.any.missing", MASTER_USERNAME_OPTION);
            invalidFields.add(MASTER_USERNAME_OPTION);
        }
        if (StringUtils.isBlank(settings.getMasterPassword())) {
            Console.warnLoc("command.topology.externalservices.repository.enable.option.any.missing", MASTER_PASSWORD_OPTION);
            invalidFields.add(MASTER_PASSWORD_OPTION);
        }

        // Requiring TLS without any certificates, from the file or from a certificate file, counts
        // as a missing field.
        if (settings.isRequireSsl() && StringUtils.isBlank(settings.getSslCertificates())) {
            Console.warnLoc("command.topology.externalservices.repository.enable.option.cacert.missing");
            invalidFields.add(SSL_CERTIFICATES_OPTION);
        }

        // Certificates without TLS fail at once, with their own message. The set also holds any
        // missing fields found above, but the missing-fields error below is not reached.
        if (!settings.isRequireSsl() && StringUtils.isNotBlank(settings.getSslCertificates())) {
            invalidFields.add(SSL_CERTIFICATES_OPTION);
            throw new InvalidFieldException(m_loc
                    .getString("command.topology.externalservices.repository.enable.option.norequiretls.certpresent"),
                    invalidFields);
        }

        // Throw exception if there are missing required settings
        if (!invalidFields.isEmpty()) {
            throw new InvalidFieldException(
                    m_loc.getString("command.topology.externalservices.repository.enable.option.missing_halt"),
                    invalidFields);
        }
        // Always true when it returns; every failure is signalled by an exception.
        return true;
    }

    // An exception used to denote the settings is invalid
    public static class InvalidFieldException extends ReportableException {
        /**
         * The set is kept as given, not copied, so the caller sees the same instance.
         */
        public InvalidFieldException(String message, Set<String> invalidFields) {
            super(message);
            m_invalidFields = invalidFields;
        }

        public Set<String> getInvalidFields() {
            return m_invalidFields;
        }

        // Invalid fields are captured as a part of the exception.
        Set<String> m_invalidFields;
    }
}
