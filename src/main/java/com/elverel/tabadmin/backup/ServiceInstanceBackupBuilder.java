package com.elverel.tabadmin.backup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.TabServiceEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceInstanceBackupBuilder {
    private static Logger s_logger = LoggerFactory.getLogger(ServiceInstanceBackupBuilder.class);

    protected final TabServiceEnvironment m_serviceEnvironment;
    protected final ObjectMapper m_mapper;

    public ServiceInstanceBackupBuilder(final ServiceEnvironment serviceEnvironment) {
        m_serviceEnvironment = TabServiceEnvironment.newEnvironment(serviceEnvironment);
        m_mapper = new ObjectMapper();
    }

    /**
     * Entry method for this instance backup. Parses the input parameters from the temp dir
     * and begins generating the backup as configured.
     *
     * @throws IOException if there is a problem reading the params
     */
    public BackupResult build() throws IOException {
        return build(parseServiceInstanceParams());
    }

    public BackupResult build(final ServiceInstanceBackupParams serviceInstanceParams) throws IOException {
        // Verify the existence of the configured path
        Path outputDir = Paths.get(serviceInstanceParams.getWritePath());
        // This fails with IllegalStateException before any backup work starts, so cleanup does not
        // run in that case.
        Preconditions.checkState(Files.exists(outputDir), "writePath does not exist");
        try {
            return generateBackup(serviceInstanceParams);
        } finally {
            // Cleanup runs whether generateBackup returns or throws.
            cleanup();
        }
    }

    protected ServiceInstanceBackupParams parseServiceInstanceParams() throws IOException {
        // Retrieve and parse the service instance backup params passed in via the temp dir
        Path paramsFile = m_serviceEnvironment.getTempDir()
                .resolve(BackupConstants.BACKUP_SERVICE_COMMAND_DIR_PARAMS)
                .resolve(
                        m_serviceEnvironment.getUniqueName() + "." + BackupConstants.BACKUP_SERVICE_COMMAND_PARAMETER_FILE);
        // The bytes are decoded with the platform default charset.
        String serializedParams = new String(Files.readAllBytes(paramsFile));
        ServiceInstanceBackupParams params = m_mapper.readValue(serializedParams, ServiceInstanceBackupParams.class);
        s_logger.info("ServiceInstanceBackupParams, writePath: {}", params.getWritePath());
        return params;
    }

    /**
     * Default implementation that reports a successful backup at the configured write path.
     * Subclasses override this to generate the actual backup.
     */
    protected BackupResult generateBackup(final ServiceInstanceBackupParams serviceInstanceParams) {
        return new BackupResult(
                Paths.get(serviceInstanceParams.getWritePath()),
                BackupResult.Status.SUCCESS,
                null);
    }

    protected void cleanup() {}

    /**
     * @return the estimated size of this backup in bytes.
     */
    public long estimateBackupSize() throws IOException {
        // Subclasses that support estimation must override this.
        throw new UnsupportedOperationException("Backup size estimation not implemented for " + this.getClass().getSimpleName());
    }
}
