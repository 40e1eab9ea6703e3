package com.elverel.tdfs.filestore.settings;

import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.List;

/**
 * The settings of a cluster file store (CFS) node and its clients: where files are kept, how the
 * node registers in ZooKeeper, and the timings of transfers and reaping.
 */
public interface IFileStoreSettings {

    /**
     * @return the file store root
     */
    String getFileStoreRoot();

    /**
     * @return the zookeeper password
     */
    String getZookeeperPassword();

    /**
     * @return the zookeeper user
     */
    String getZookeeperUser();

    /**
     * @return the file store host name
     */
    String getFileStoreHostName();

    /**
     * @return the file store port
     */
    int getFileStorePort();

    /**
     * @return the file store status port
     */
    int getFileStoreStatusPort();

    /**
     * @return the zookeeper connection string
     */
    String getZookeeperConnectionString();

    /**
     * @return the zookeeper operation retry limit
     */
    int getZookeeperOperationRetryLimit();

    /**
     * @return the zookeeper operation retry delay
     */
    int getZookeeperOperationRetryDelay();

    /**
     * @return the zookeeper connection timeout
     */
    int getZookeeperConnectionTimeout();

    /**
     * @return the zookeeper session timeout
     */
    int getZookeeperSessionTimeout();

    /**
     * @return the max entries in files to fetch
     */
    int getMaxEntriesInFilesToFetch();

    /**
     * @return the file transfer report interval milli seconds
     */
    int getFileTransferReportIntervalMilliSeconds();

    /**
     * @return the folder reap holdoff interval milli seconds
     */
    long getFolderReapHoldoffIntervalMilliSeconds();

    /**
     * @return the in use folder reap holdoff interval milli seconds
     */
    long getInUseFolderReapHoldoffIntervalMilliSeconds();

    /**
     * @return the all file hold off interval milli seconds
     */
    long getAllFileHoldOffIntervalMilliSeconds();

    /**
     * @return the some file hold off interval milli seconds
     */
    long getSomeFileHoldOffIntervalMilliSeconds();

    /**
     * @return the empty folders hold off interval milli seconds
     */
    long getEmptyFoldersHoldOffIntervalMilliSeconds();

    /**
     * @return the failed transfers hold off interval milli seconds
     */
    long getFailedTransfersHoldOffIntervalMilliSeconds();

    /**
     * @return the orphan host registration reap interval milli seconds
     */
    long getOrphanHostRegistrationReapIntervalMilliSeconds();

    /**
     * @return the max server time offset
     */
    long getMaxServerTimeOffset();

    /**
     * @return the file types
     */
    List<String> getFileTypes();

    /**
     * @return the hold off reap until time
     */
    long getHoldOffReapUntilTime();

    /**
     * Sets the hold off reap until time.
     */
    void setHoldOffReapUntilTime(long holdOffReapUntilTime);

    /**
     * @return the node state
     */
    NodeState getNodeState();

    /**
     * Sets the node state.
     */
    void setNodeState(NodeState nodeState);

    /**
     * @return the zookeeper file store root
     */
    String getZookeeperFileStoreRoot();

    /**
     * @return the client pool max idle per host
     */
    int getClientPoolMaxIdlePerHost();

    /**
     * @return the client pool max total per host
     */
    int getClientPoolMaxTotalPerHost();

    /**
     * @return the client pool max total
     */
    int getClientPoolMaxTotal();

    /**
     * @return the client timeout in milli sec
     */
    int getClientTimeoutInMilliSec();

    /**
     * @return whether random host selection enabled is on
     */
    boolean isRandomHostSelectionEnabled();

    /**
     * @return the upload chunk size in bytes
     */
    long getUploadChunkSizeInBytes();

    /**
     * @return the download chunk size in bytes
     */
    long getDownloadChunkSizeInBytes();

    /**
     * @return the preferred upload to host
     */
    String getPreferredUploadToHost();

    /**
     * @return whether file handle cache enabled is on
     */
    boolean isFileHandleCacheEnabled();

    /**
     * @return the max idle handles per file
     */
    int getMaxIdleHandlesPerFile();

    /**
     * @return the max total handles
     */
    int getMaxTotalHandles();

    /**
     * @return the min evictable idle time milli sec
     */
    long getMinEvictableIdleTimeMilliSec();

    /**
     * @return the max wait on borrow in milli sec
     */
    long getMaxWaitOnBorrowInMilliSec();

    /**
     * @return the feature zk m t l s
     */
    boolean getFeatureZkMTLS();
}
