package com.elverel.clientfileservice;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The file store settings of a file store client, read from the controller's configuration
 * ({@code filestore.*}, {@code clientfileservice.*}, {@code coordinationservice.*}).
 */
public class ClientFileServiceSettings implements IFileStoreSettings {

    private final IConfiguration m_configuration;
    private final ServiceEnvironment m_serviceEnvironment;
    private volatile long m_holdOffReapUntilTime;
    private volatile NodeState m_nodeState = NodeState.ReadWrite;

    /**
     * @param configuration the controller's configuration
     * @param serviceEnvironment the controller's folders
     */
    public ClientFileServiceSettings(IConfiguration configuration, ServiceEnvironment serviceEnvironment) {
        m_configuration = Preconditions.checkNotNull(configuration, "configuration is null");
        m_serviceEnvironment = Preconditions.checkNotNull(serviceEnvironment, "serviceEnvironment is null");
    }

    private int integer(String key, int defaultValue) {
        return m_configuration.getProperty(key, Integer.class, defaultValue);
    }

    private long number(String key, long defaultValue) {
        return m_configuration.getProperty(key, Long.class, defaultValue);
    }

    private boolean flag(String key, boolean defaultValue) {
        return m_configuration.getProperty(key, Boolean.class, defaultValue);
    }

    @Override
    public String getFileStoreRoot() {
        String root = m_configuration.getProperty("filestore.root");
        return root != null ? root : m_serviceEnvironment.getDataDir().toString();
    }

    @Override
    public String getZookeeperPassword() {
        return m_configuration.getProperty("clientfileservice.zookeeper.password");
    }

    @Override
    public String getZookeeperUser() {
        return m_configuration.getProperty("clientfileservice.zookeeper.username");
    }

    @Override
    public String getFileStoreHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    @Override
    public int getFileStorePort() {
        return integer("clientfileservice.port", 0);
    }

    @Override
    public int getFileStoreStatusPort() {
        return integer("clientfileservice.status.port", 0);
    }

    @Override
    public String getZookeeperConnectionString() {
        return m_configuration.getProperty("coordinationservice.hosts");
    }

    @Override
    public int getZookeeperOperationRetryLimit() {
        return integer("coordinationservice.operationretrylimit", 3);
    }

    @Override
    public int getZookeeperOperationRetryDelay() {
        return integer("coordinationservice.operationretrydelay", 1000);
    }

    @Override
    public int getZookeeperConnectionTimeout() {
        return integer("coordinationservice.operationtimeout", 30000);
    }

    @Override
    public int getZookeeperSessionTimeout() {
        return integer("coordinationservice.sessiontimeout", 30000);
    }

    @Override
    public int getMaxEntriesInFilesToFetch() {
        return integer("filestore.maxentriesinfilestofetch", 1000);
    }

    @Override
    public int getFileTransferReportIntervalMilliSeconds() {
        return integer("filestore.transferreportintervalms", 60000);
    }

    @Override
    public long getFolderReapHoldoffIntervalMilliSeconds() {
        return number("filestore.reapholdoffms", 86400000L);
    }

    @Override
    public long getInUseFolderReapHoldoffIntervalMilliSeconds() {
        return number("filestore.inusereapholdoffms", 86400000L);
    }

    @Override
    public long getAllFileHoldOffIntervalMilliSeconds() {
        return number("filestore.allfileprocessingholdoffms", 3600000L);
    }

    @Override
    public long getSomeFileHoldOffIntervalMilliSeconds() {
        return number("filestore.somefileprocessingholdoffms", 60000L);
    }

    @Override
    public long getEmptyFoldersHoldOffIntervalMilliSeconds() {
        return number("filestore.reapemptyfoldersholdoffms", 86400000L);
    }

    @Override
    public long getFailedTransfersHoldOffIntervalMilliSeconds() {
        return number("filestore.reapfailedtransfersholdoffms", 3600000L);
    }

    @Override
    public long getOrphanHostRegistrationReapIntervalMilliSeconds() {
        return number("filestore.orphanhostregistrationreapintervalms", 3600000L);
    }

    @Override
    public long getMaxServerTimeOffset() {
        return number("filestore.maxservertimeoffsetms", 60000L);
    }

    @Override
    public List<String> getFileTypes() {
        String types = m_configuration.getProperty("clientfileservice.filetypes");
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(types == null ? "" : types);
    }

    @Override
    public long getHoldOffReapUntilTime() {
        return m_holdOffReapUntilTime;
    }

    @Override
    public void setHoldOffReapUntilTime(long holdOffReapUntilTime) {
        m_holdOffReapUntilTime = holdOffReapUntilTime;
    }

    @Override
    public NodeState getNodeState() {
        return m_nodeState;
    }

    @Override
    public void setNodeState(NodeState nodeState) {
        m_nodeState = nodeState;
    }

    @Override
    public String getZookeeperFileStoreRoot() {
        return "/clientfileservice";
    }

    @Override
    public int getClientPoolMaxIdlePerHost() {
        return 2;
    }

    @Override
    public int getClientPoolMaxTotalPerHost() {
        return 8;
    }

    @Override
    public int getClientPoolMaxTotal() {
        return 32;
    }

    @Override
    public int getClientTimeoutInMilliSec() {
        return integer("coordinationservice.operationtimeout", 30000);
    }

    @Override
    public boolean isRandomHostSelectionEnabled() {
        return flag("filestore.client.randomhostselectionenabled", false);
    }

    @Override
    public long getUploadChunkSizeInBytes() {
        return number("filestore.client.uploadchunksize", 1048576L);
    }

    @Override
    public long getDownloadChunkSizeInBytes() {
        return number("filestore.client.downloadchunksize", 1048576L);
    }

    @Override
    public String getPreferredUploadToHost() {
        return null;
    }

    @Override
    public boolean isFileHandleCacheEnabled() {
        return false;
    }

    @Override
    public int getMaxIdleHandlesPerFile() {
        return 1;
    }

    @Override
    public int getMaxTotalHandles() {
        return 64;
    }

    @Override
    public long getMinEvictableIdleTimeMilliSec() {
        return 60000L;
    }

    @Override
    public long getMaxWaitOnBorrowInMilliSec() {
        return 30000L;
    }

    @Override
    public boolean getFeatureZkMTLS() {
        return flag("features.ZkMTLS", false);
    }
}
