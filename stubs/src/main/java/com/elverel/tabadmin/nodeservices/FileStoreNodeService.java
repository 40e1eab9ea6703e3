// Stand-in for the file store's transfer manager service (another program, not in this one), run by the node-agent stand-in.
package com.elverel.tabadmin.nodeservices;

import com.elverel.service.SerializableServiceStatusDetails;
import com.elverel.tabadmin.nodeagent.NodeAgentContext;
import com.elverel.tabadmin.nodeagent.NodeService;
import com.elverel.tdfs.filestore.status.FileStoreNodeState;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The file store's transfer manager service on this node. The node's read/write state is kept in
 * the file store's data folder, so it outlives a restart; a node that never had one set is ReadWrite.
 * The data engine files it holds are in {@code dataengine.database_dir}.
 */
public class FileStoreNodeService implements NodeService, FileTransferManagerService.Iface {
    private Path m_stateFile;

    @Override
    public String getName() {
        return "filestore";
    }

    @Override
    public Map<String, Integer> start(NodeAgentContext context) throws Exception {
        m_stateFile = DatabaseMaintenanceService.getServiceDataDir(context, "filestore_0").resolve("nodestate");
        Files.createDirectories(getDataEngineDir(context));
        return Map.of("primary", context.serve(new FileTransferManagerService.Processor<>(this)));
    }

    @Override
    public void close() {
    }

    /**
     * @return the folder of the data engine files, {@code dataengine.database_dir}, by default
     *         {@code <data>/tabsvc/data/dataengine}
     */
    static Path getDataEngineDir(NodeAgentContext context) {
        String dir = context.getConfiguration().get("dataengine.database_dir");
        return dir != null ? Paths.get(dir) : DatabaseMaintenanceService.getServiceDataDir(context, "dataengine");
    }

    @Override
    public synchronized NodeState getNodeState() {
        try {
            return Files.exists(m_stateFile) ? NodeState.valueOf(Files.readString(m_stateFile)) : NodeState.ReadWrite;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the details of the file store's status, whose code is its {@link FileStoreNodeState}
     */
    public SerializableServiceStatusDetails getStatusDetails() {
        SerializableServiceStatusDetails details = new SerializableServiceStatusDetails();
        details.setCode((switch (getNodeState()) {
            case ReadWrite -> FileStoreNodeState.ACTIVE;
            case DecommissioningReadOnly -> FileStoreNodeState.DECOMMISSIONING_READ_ONLY;
            case DecommissionedReadOnly -> FileStoreNodeState.DECOMMISSIONED_READ_ONLY;
        }).name());
        return details;
    }

    @Override
    public synchronized void setNodeState(NodeState nodeState) {
        try {
            Files.createDirectories(m_stateFile.getParent());
            Files.writeString(m_stateFile, nodeState.name());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
