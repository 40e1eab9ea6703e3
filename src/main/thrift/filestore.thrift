/**
 * The filestore node's management service.
 */
namespace java com.elverel.tdfs.thrift.interfaces.filestore

/** Read/write state of a filestore node; the two read-only states mark decommissioning. */
enum NodeState {
    ReadWrite = 1,
    DecommissioningReadOnly = 2,
    DecommissionedReadOnly = 3
}

/** The folder has already been transferred to the filestore. */
exception FolderIdAlreadyTransferredException {
}

service FileTransferManagerService {
    NodeState getNodeState(),
    void setNodeState(1: NodeState nodeState)
}
