package com.elverel.file.transfer.filetransferservice.client;

import com.elverel.file.transfer.endpoint.CleanupResponse;
import com.elverel.file.transfer.endpoint.FileInfo;
import com.elverel.file.transfer.endpoint.FileTransfer;
import com.elverel.file.transfer.endpoint.PreflightCheckThriftException;
import com.elverel.file.transfer.endpoint.PreflightChecksResponse;
import com.elverel.file.transfer.endpoint.TNonFatalFileTransferException;
import com.elverel.file.transfer.endpoint.TransferInfo;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to the file transfer endpoint of a node's agent: moves files between nodes for a
 * named handler, and runs the agent's cleanup and preflight checks.
 */
public class FileTransferClient implements AutoCloseable {
    private static final Logger s_logger = LoggerFactory.getLogger(FileTransferClient.class);
    /**
     * At most 1 MiB goes per sendChunk call, e.g. a 2.5 MiB file goes as 1, 1 and 0.5 MiB.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    /**
     * Used only in log lines. Each transfer names its own handler in initTransfer.
     */
    private final String m_handlerName;
    private final TTransport m_transport;
    private final FileTransfer.Client m_client;

    /**
     * Connects to the endpoint.
     *
     * @param host the node's address
     * @param port the agent's file transfer port
     * @param handlerName the handler this client's transfers are for, for the log
     * @throws TTransportException if the endpoint cannot be reached
     */
    public FileTransferClient(String host, int port, String handlerName) throws TTransportException {
        m_handlerName = Preconditions.checkNotNull(handlerName, "handlerName is null");
        m_transport = new TSocket(Preconditions.checkNotNull(host, "host is null"), port);
        // Opened here, so a failure leaves no object to close. All later calls share this one
        // transport.
        m_transport.open();
        m_client = new FileTransfer.Client(new TBinaryProtocol(m_transport));
        s_logger.debug("Connected to file transfer endpoint {}:{} for {}", host, port, handlerName);
    }

    /**
     * Opens a transfer on the endpoint's node.
     *
     * @param handlerName the handler that processes the file there
     * @param fileInfo the file's name, or the handler's parameters
     * @return the transfer
     */
    public TransferInfo initTransfer(String handlerName, FileInfo fileInfo) throws TException {
        // This handler name is the one sent to the node, and it may differ from the one given at
        // construction.
        return m_client.initTransfer(handlerName, fileInfo);
    }

    /**
     * Sends a local file into the transfer.
     */
    public void send(TransferInfo transferInfo, File file) throws TException, IOException {
        // One buffer is reused for every chunk. Each synchronous sendChunk call has written its
        // bytes before the next read refills it.
        byte[] buffer = new byte[CHUNK_SIZE];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            int read;
            // read returns -1 at the end, so an empty file sends no chunk. Only the bytes read are
            // wrapped, so the last chunk carries no leftover data.
            while ((read = in.read(buffer)) > 0) {
                m_client.sendChunk(transferInfo, ByteBuffer.wrap(buffer, 0, read));
            }
        }
    }

    /**
     * Has the transfer's handler process the received file.
     */
    public void processFile(TransferInfo transferInfo) throws TException {
        m_client.processFile(transferInfo);
    }

    /**
     * Has the given services of the endpoint's node send their files into the transfer.
     *
     * @throws TNonFatalFileTransferException if some services failed; the others were sent
     */
    public void requestFileFromServices(TransferInfo transferInfo, Set<String> services)
            throws TNonFatalFileTransferException, TException {
        m_client.requestFileFromServices(transferInfo, services);
    }

    /**
     * Deletes the node's log files older than the retention period.
     */
    public CleanupResponse cleanupLogFiles(long retentionPeriodSeconds) throws TException {
        return m_client.cleanupLogFiles(retentionPeriodSeconds);
    }

    /**
     * Deletes the node's temp files of the given services.
     */
    public CleanupResponse cleanupTempFiles(Set<String> servicesRunning, Set<String> servicesNotRunning)
            throws TException {
        return m_client.cleanupTempFiles(servicesRunning, servicesNotRunning);
    }

    /**
     * Runs preflight checks on the node.
     *
     * @param checksToRun the names of the checks
     * @param verbose whether to report passed checks too
     * @param parameters each check's parameters, by check name
     * @throws PreflightCheckThriftException if the check runner failed
     */
    public PreflightChecksResponse preflightChecks(Set<String> checksToRun, boolean verbose,
                                                   Map<String, Map<String, String>> parameters)
            throws PreflightCheckThriftException, TException {
        return m_client.preflightChecks(checksToRun, verbose, parameters);
    }

    /**
     * Closes the connection.
     */
    @Override
    public void close() {
        s_logger.debug("Closing file transfer connection for {}", m_handlerName);
        // The client cannot be used after this, since its only transport is closed.
        m_transport.close();
    }
}
