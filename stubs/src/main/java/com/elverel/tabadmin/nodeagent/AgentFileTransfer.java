// Stand-in for the node agent's file-transfer service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeagent;

import com.elverel.file.transfer.endpoint.CleanupResponse;
import com.elverel.file.transfer.endpoint.FileInfo;
import com.elverel.file.transfer.endpoint.FileTransfer;
import com.elverel.file.transfer.endpoint.PreflightCheckThriftException;
import com.elverel.file.transfer.endpoint.PreflightChecksResponse;
import com.elverel.file.transfer.endpoint.TransferInfo;
import com.elverel.pfc.framework.PreflightCheckRunner;
import com.elverel.pfc.interfaces.PreflightCheckBase;
import com.elverel.pfc.shared.PreflightCheckRunnerResults;
import com.elverel.service.ServiceActions;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.preflightchecks.PreflightCheckRunParametersConverter;
import com.elverel.tabadmin.restore.RestoreConstants;
import com.elverel.tabadmin.restore.RestoreFileTransferParams;
import com.elverel.tabadmin.service.ServiceCommandDelegateConstants;
import com.elverel.tabadmin.service.ServiceCommandDelegateParams;
import com.elverel.tabadmin.webapp.asyncjobs.AugmentedZiplogsJobParam;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node agent's file-transfer service on this node: transfers for the ziplogs and restore handlers,
 * cleanup of the node's log and temp files, and preflight checks. Folders follow the service
 * environments' layout: logs in {@code <data>/tabsvc/logs/<instance>}, data in
 * {@code <data>/tabsvc/data/<instance>}, temp files in {@code <temp>/<instance>}.
 */
public class AgentFileTransfer implements NodeService, FileTransfer.Iface {
    private static final Logger s_logger = LoggerFactory.getLogger(AgentFileTransfer.class);
    private static final String CONFIG_NAME = "tabsvc";

    private final ObjectMapper m_mapper = new ObjectMapper();
    private final Map<String, Transfer> m_transfers = new ConcurrentHashMap<>();
    private NodeAgentContext m_context;

    /** An open transfer: its handler, the handler's parameters and where its file is received. */
    private record Transfer(String handlerName, String parameters, Path file) {
    }

    @Override
    public String getName() {
        return ServiceConfiguration.TABADMINAGENT.getServiceName();
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_context = context;
        return Map.of("filetransfer", context.serve(new FileTransfer.Processor<>(this)));
    }

    @Override
    public void close() {
    }

    @Override
    public TransferInfo initTransfer(String handlerName, FileInfo fileInfo) throws TException {
        String transferId = UUID.randomUUID().toString();
        Path file = m_context.getTempDir().resolve(getName() + "_0").resolve(transferId);
        m_transfers.put(transferId, new Transfer(handlerName, fileInfo.getFileName(), file));
        s_logger.info("Opened transfer {} for {}", transferId, handlerName);
        return new TransferInfo(transferId);
    }

    @Override
    public void sendChunk(TransferInfo transferInfo, ByteBuffer data) throws TException {
        Path file = getTransfer(transferInfo).file();
        try {
            Files.createDirectories(file.getParent());
            try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                channel.write(data);
            }
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    /**
     * The ziplogs handler moves the received logs into the controller's transfer folder
     * {@code <controller temp>/<transferId>}; the restore handler moves the received file into the
     * destination service's data folder under the destination name.
     */
    @Override
    public void processFile(TransferInfo transferInfo) throws TException {
        Transfer transfer = getTransfer(transferInfo);
        try {
            if (ServiceCommandDelegateConstants.PROCESSOR_NAME.equals(transfer.handlerName())) {
                Files.createDirectories(m_context.getControllerTempDir());
                Files.move(transfer.file(), m_context.getControllerTempDir().resolve(transferInfo.getTransferId()));
            } else {
                Preconditions.checkArgument(RestoreConstants.PROCESSOR_NAME.equals(transfer.handlerName()),
                        "Unknown handler %s", transfer.handlerName());
                RestoreFileTransferParams params = m_mapper.readValue(transfer.parameters(),
                        RestoreFileTransferParams.class);
                Preconditions.checkArgument(params.getFileType() == RestoreFileTransferParams.FileType.GENERIC_FILE,
                        "Unsupported file type %s", params.getFileType());
                Path destination = m_context.getDataDir().resolve(CONFIG_NAME).resolve("data")
                        .resolve(params.getDestinationService().getName() + "_0").resolve(params.getDestinationName());
                Files.createDirectories(destination.getParent());
                Files.move(transfer.file(), destination, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new TException(e);
        }
        m_transfers.remove(transferInfo.getTransferId());
        s_logger.info("Processed transfer {} for {}", transferInfo.getTransferId(), transfer.handlerName());
    }

    /**
     * For ziplogs, collects the log files of this node's services (all of them when none are named)
     * written at or after the requested minimum or start date into the transfer.
     */
    @Override
    public void requestFileFromServices(TransferInfo transferInfo, Set<String> services) throws TException {
        Transfer transfer = getTransfer(transferInfo);
        try {
            ServiceCommandDelegateParams delegate = m_mapper.readValue(transfer.parameters(),
                    ServiceCommandDelegateParams.class);
            Preconditions.checkArgument(delegate.getAction() == ServiceActions.Enum.ZIPLOGS, "Unsupported action %s",
                    delegate.getAction());
            AugmentedZiplogsJobParam params = m_mapper.readValue(delegate.getActionParamsValue(),
                    AugmentedZiplogsJobParam.class);
            Instant from = params.getMinimumDate() != null
                    ? params.getMinimumDate().atStartOfDay(ZoneOffset.UTC).toInstant()
                    : params.getStartDate() != null ? params.getStartDate().toInstant(ZoneOffset.UTC) : Instant.EPOCH;
            Path logs = getLogsDir();
            Files.createDirectories(transfer.file());
            try (Stream<Path> files = Files.walk(logs)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path relative = logs.relativize(file);
                    if (Files.isRegularFile(file) && !Files.getLastModifiedTime(file).toInstant().isBefore(from)
                            && (services.isEmpty()
                                || services.stream().anyMatch(s -> relative.toString().startsWith(s + "_")))) {
                        Path target = transfer.file().resolve("logs").resolve(relative.toString());
                        Files.createDirectories(target.getParent());
                        Files.copy(file, target);
                    }
                }
            }
        } catch (IOException e) {
            throw new TException(e);
        }
    }

    @Override
    public CleanupResponse cleanupLogFiles(long retentionPeriodSeconds) throws TException {
        CleanupResponse response = new CleanupResponse(new ArrayList<>(), new ArrayList<>());
        Instant before = Instant.now().minusSeconds(retentionPeriodSeconds);
        try (Stream<Path> files = Files.walk(getLogsDir())) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file) && Files.getLastModifiedTime(file).toInstant().isBefore(before)) {
                    delete(file.toFile(), response);
                }
            }
        } catch (IOException e) {
            throw new TException(e);
        }
        return response;
    }

    /**
     * Deletes the temp files of the services that are not running; those of running services stay.
     */
    @Override
    public CleanupResponse cleanupTempFiles(Set<String> servicesRunning, Set<String> servicesNotRunning) {
        CleanupResponse response = new CleanupResponse(new ArrayList<>(), new ArrayList<>());
        for (String service : servicesNotRunning == null ? Set.<String>of() : servicesNotRunning) {
            File[] files = m_context.getTempDir().resolve(ServiceIdentity.valueOf(service).getInstanceName()).toFile()
                    .listFiles();
            for (File file : files == null ? new File[0] : files) {
                delete(file, response);
            }
        }
        return response;
    }

    @Override
    public PreflightChecksResponse preflightChecks(Set<String> checksToRun, boolean verbose,
            Map<String, Map<String, String>> parameters) throws PreflightCheckThriftException {
        PreflightChecksResponse response = new PreflightChecksResponse(new HashSet<>(), new HashSet<>(),
                new HashMap<>(), new HashMap<>(), new HashMap<>());
        PreflightCheckBase.ICallback callback = new PreflightCheckBase.ICallback() {
            @Override
            public void verbose(String checkName, String message) {
                if (verbose) {
                    add(response.getSuccessMessages(), checkName, message);
                }
            }

            @Override
            public void success(String checkName, String message) {
                add(response.getSuccessMessages(), checkName, message);
            }

            @Override
            public void error(String checkName, String message) {
                add(response.getErrorMessages(), checkName, message);
            }

            @Override
            public void errorRollup(String checkName, String message) {
                add(response.getErrorRollupMessages(), checkName, message);
            }
        };
        try {
            PreflightCheckRunnerResults results = new PreflightCheckRunner().performPreflightChecks(checksToRun,
                    PreflightCheckRunParametersConverter.toPreflightCheckRunParameters(parameters), callback);
            response.getChecksFailed().addAll(results.getChecksFailed());
            response.getChecksWarned().addAll(results.getChecksWarned());
            // The controller reports a check that could not complete with its error messages.
            results.getChecksWarned().forEach(check -> response.getErrorMessages().computeIfAbsent(check,
                    k -> new ArrayList<>()).addAll(response.getErrorRollupMessages().get(check)));
        } catch (RuntimeException e) {
            s_logger.error("Preflight checks {} failed", checksToRun, e);
            throw new PreflightCheckThriftException();
        }
        return response;
    }

    private Transfer getTransfer(TransferInfo transferInfo) {
        Transfer transfer = m_transfers.get(transferInfo.getTransferId());
        Preconditions.checkArgument(transfer != null, "Unknown transfer %s", transferInfo.getTransferId());
        return transfer;
    }

    private Path getLogsDir() throws IOException {
        return Files.createDirectories(m_context.getDataDir().resolve(CONFIG_NAME).resolve("logs"));
    }

    private static void delete(File file, CleanupResponse response) {
        try {
            FileUtils.forceDelete(file);
            response.getSuccessMessages().add("Deleted " + file);
        } catch (IOException e) {
            response.getFailureMessages().add("Could not delete " + file + ": " + e.getMessage());
        }
    }

    private static void add(Map<String, List<String>> messages, String checkName, String message) {
        messages.computeIfAbsent(checkName, k -> new ArrayList<>()).add(message);
    }
}
