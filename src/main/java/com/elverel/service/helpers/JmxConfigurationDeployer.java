/*
 * Writes a service's JMX access and password files when jmx.security.enabled is true.
 * deployAccessAndPasswordFiles gets the paths, user name, access level and password from
 * JmxSecurityHelper, and passes one line per file to writeOwnerOnly. writeOwnerOnly narrows the
 * file's permissions before it writes the content.
 */
package com.elverel.service.helpers;

import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.certmanager.JmxSecurityHelper;
import com.elverel.tabadmin.configuration.IConfigurationSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the JMX access and password files of a service when JMX security is on
 * ({@code jmx.security.enabled}).
 */
public class JmxConfigurationDeployer {
    private static final Logger s_logger = LoggerFactory.getLogger(JmxConfigurationDeployer.class);

    /**
     * The account that the service runs as, which must be able to read the files.
     */
    public enum RunAsUserType {
        NETWORK_SERVICE
    }

    private final ServiceEnvironment m_environment;
    private final IConfigurationSettings m_config;
    /**
     * Used only in the debug message.
     */
    private final RunAsUserType m_runAsUserType;

    /**
     * @param environment the service environment
     * @param config the service's configuration
     * @param runAsUserType the account the service runs as
     */
    public JmxConfigurationDeployer(ServiceEnvironment environment, IConfigurationSettings config,
            RunAsUserType runAsUserType) {
        m_environment = environment;
        m_config = config;
        m_runAsUserType = runAsUserType;
    }

    /**
     * Writes {@code <user> <access>} to the access file and {@code <user> <password>} to the password
     * file; the JVM requires the password file to be readable by its owner only.
     *
     * @throws IOException if a file cannot be written
     */
    public void deployAccessAndPasswordFiles() throws IOException {
        // A missing setting counts as off, and then no file is touched.
        if (!m_config.getBoolean(JmxSecurityHelper.JMX_SECURITY_ENABLED, false)) {
            return;
        }
        JmxSecurityHelper helper = new JmxSecurityHelper(m_config);
        s_logger.debug("Writing the JMX access and password files of {} for {}", m_environment.getInstanceName(),
                m_runAsUserType);
        // For a user "jmx" with access "readwrite", the access file holds the single line "jmx
        // readwrite"; the password file has the same form with the password in place of the access
        // level.
        writeOwnerOnly(helper.getJmxAccessFilePath(), helper.getJmxUserName() + " " + helper.getJmxUserAccess());
        writeOwnerOnly(helper.getJmxPasswordFilePath(), helper.getJmxUserName() + " " + helper.getJmxUserPassword());
    }

    private static void writeOwnerOnly(Path file, String line) throws IOException {
        // The path is made absolute first, so a bare file name still has a parent directory to
        // create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // On file systems without POSIX attributes, such as Windows, permissions are left as they
        // are and the file is only written.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            // The existing file is narrowed, or a new one is created, with rw------- before any
            // content is written. This keeps the password from ever being in a file that group or
            // others can read on POSIX systems.
            if (Files.exists(file)) {
                Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
            } else {
                Files.createFile(file,
                        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            }
        }
        // Files.write with no options creates or truncates, so the file ends up holding only this
        // line plus the platform line separator.
        Files.write(file, (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
    }
}
