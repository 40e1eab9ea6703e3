/*
 * Holds off global extract reaping on a backup-restore service for as long as the helper stays
 * open. begin connects a Thrift client to the service's port on the given host and makes one
 * immediate request. Only if that request succeeds does it schedule repeats every 30 seconds. Each
 * request asks for 5 minutes plus the extra time given at construction. close stops the repeats
 * and closes the transport, and getLastResult reads the outcome of the latest request from a
 * volatile flag.
 */
package com.elverel.tabadmin.webapp.backup;

import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreventReapHelper implements AutoCloseable
{
    public PreventReapHelper(final String backupRestoreServiceNodeId,
                             final String backupRestoreServiceHostAddress,
                             final ServicePortsService servicePortsService,
                             final Duration additionalPreventReapTime,
                             final IConfiguration configuration)
    {
        m_executor = Executors.newSingleThreadScheduledExecutor();
        m_backupRestoreNodeId = backupRestoreServiceNodeId;
        m_backupRestoreHostAddress = backupRestoreServiceHostAddress;
        m_servicePortsService = servicePortsService;
        // Example: an extra 2 minutes gives 420 seconds in every request. Because requests repeat
        // every 30 seconds, each new window starts long before the previous one expires.
        m_adjustedPreventReapDuration = PREVENT_DURATION.plus(additionalPreventReapTime);
        m_configuration = configuration;
    }

    public boolean begin()
    {
        LOGGER.info("Starting prevent reap extracts task.");

        // Init client before trying scheduled task
        if(!initializeClient()) return false;

        // The first request runs on the caller's thread so that begin can report its result. If it
        // fails, nothing is scheduled and only close remains useful.
        callPreventReapExtracts();
        if (m_lastResult)
        {
            // The first scheduled run waits one interval because the immediate call above already
            // covered the start.
            m_executor.scheduleAtFixedRate(() -> callPreventReapExtracts(),
                                           UPDATE_INTERVAL.getSeconds(),
                                           UPDATE_INTERVAL.getSeconds(),
                                           TimeUnit.SECONDS);
        }

        return m_lastResult;
    }

    @Override
    public void close() throws Exception
    {
        m_executor.shutdownNow();
        // The transport is null when begin was never called or when transport creation failed, so
        // only a transport that was actually created is closed.
        if (m_transport != null)
        {
            m_transport.close();
        }
    }

    public boolean getLastResult()
    {
        // Holds the result of the latest immediate or scheduled request: false before begin and
        // after any failure.
        return m_lastResult;
    }

    private boolean initializeClient()
    {
        boolean clientInitialized = false;

        try
        {
            // A failure in the port lookup or in transport creation is caught below and logged, so
            // begin reports connection problems as false instead of throwing.
            int brsPort = BackupRestoreHelper.getBackupRestorePort(m_servicePortsService,
                                                                   m_backupRestoreNodeId);
            // Passes the class's fixed retry settings, including the 3 second delay, through to
            // the helper that opens the transport.
            m_transport = BackupRestoreHelper.getBackupRestoreClientTransport(m_backupRestoreHostAddress,
                                                                              brsPort,
                                                                              m_configuration,
                                                                              MAX_ATTEMPTS,
                                                                              NUMBER_OF_RETRIES,
                                                                              ATTEMPT_DELAY);

            m_backupRestoreClient = new BackupRestore.Client(new TBinaryProtocol(m_transport));
            clientInitialized = true;
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to create BackupRestore service client.", e);
            m_lastResult = false;
        }

        return clientInitialized;
    }

    private void callPreventReapExtracts()
    {
        LOGGER.trace("Calling preventGlobalReapExtracts on node: {} at network address: {}",
                     m_backupRestoreNodeId,
                     m_backupRestoreHostAddress);

        try
        {
            // The service's boolean answer becomes the result. A thrown exception is logged and
            // recorded as false, which also keeps the scheduled task alive, because an escaping
            // exception would cancel its later runs.
            m_lastResult = m_backupRestoreClient.preventGlobalReapExtracts(m_adjustedPreventReapDuration.getSeconds());
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to call preventGlobalReapExtracts.", e);
            m_lastResult = false;
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PreventReapHelper.class);
    private static final Duration UPDATE_INTERVAL = Duration.ofSeconds(30);
    private static final Duration PREVENT_DURATION = Duration.ofMinutes(5);
    private static final int MAX_ATTEMPTS = 0;
    private static final int NUMBER_OF_RETRIES = 10;
    private static final Duration ATTEMPT_DELAY = Duration.ofSeconds(3);

    private final String m_backupRestoreNodeId;
    private final String m_backupRestoreHostAddress;
    private final ServicePortsService m_servicePortsService;
    private final ScheduledExecutorService m_executor;
    private final Duration m_adjustedPreventReapDuration;
    private final IConfiguration m_configuration;
    private TTransport m_transport;
    private BackupRestore.Client m_backupRestoreClient;
    /**
     * Volatile because the scheduler thread writes it while getLastResult reads it from other
     * threads.
     */
    private volatile boolean m_lastResult = false;
}
