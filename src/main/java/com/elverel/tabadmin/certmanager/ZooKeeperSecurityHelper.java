/*
 * Holds the fixed paths, validity period and subject used to generate ZooKeeper's certificate and
 * key, plus a password created at construction. The constructor writes that password to a file in
 * the secrets directory straight away, so the file exists for the helper's whole life. close
 * deletes only the password file and leaves the certificate and key files in place, so the helper
 * suits try-with-resources.
 */
package com.elverel.tabadmin.certmanager;

import com.vallalor.certificates.CertificateUtils;
import com.vallalor.utils.PasswordGenerator;

import java.io.Closeable;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

/**
 * Helper files for setting up certificates and configuration files for ZooKeeper.
 */
public class ZooKeeperSecurityHelper implements Closeable, ISecurityHelper {

    private static final int VALID_DAYS = 1825;
    private static final String SUBJECT_NAME = "/CN=*";

    private final Path m_certificateFilePath;
    private final Path m_keyFilePath;
    private final Path m_configurationFilePath;
    private final Path m_passwordFilePath;
    /**
     * Generated once per instance, so getPassword returns the same value that was written to
     * m_passwordFilePath.
     */
    private final String m_password;

    public ZooKeeperSecurityHelper(Path zkSecretsDirPath, Path configurationFilePath) {
        m_certificateFilePath = zkSecretsDirPath.resolve("zookeeper.pem");
        m_keyFilePath = zkSecretsDirPath.resolve("zookeeper.key");
        // Stored as given, not resolved under the secrets directory like the other three paths.
        m_configurationFilePath = configurationFilePath;
        m_passwordFilePath = zkSecretsDirPath.resolve("zookeeper.password.txt");
        m_password = PasswordGenerator.generatePassword();
        CertificateUtils.writePasswordToFile(m_passwordFilePath, m_password);
    }

    @Override
    public Path getCertificateFilePath() {
        return m_certificateFilePath;
    }

    @Override
    public Path getKeyFilePath() {
        return m_keyFilePath;
    }

    @Override
    public int getValidDays() {
        return VALID_DAYS;
    }

    @Override
    public String getSubjectName() {
        return SUBJECT_NAME;
    }

    @Override
    public Path getConfigurationFilePath() {
        return m_configurationFilePath;
    }

    @Override
    public Path getPasswordFilePath() {
        return m_passwordFilePath;
    }

    @Override
    public String getPassword() {
        return m_password;
    }

    @Override
    public void close() {
        FileUtils.deleteQuietly(m_passwordFilePath.toFile());
    }
}
