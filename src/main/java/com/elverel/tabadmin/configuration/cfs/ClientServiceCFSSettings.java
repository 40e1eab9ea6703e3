/*
 * Supplies file-store client settings by answering each IFileStoreSettings getter from one of
 * three sources. Some read a key in the wrapped IConfigurationSettings anew on every call, with
 * nothing cached. Some return a fixed constant declared here. The rest use mutable state held by
 * the instance, namely the reap hold-off time and the node state. The file-store root comes from
 * the service environment's data directory. CfsClientHelper.getFileDownloader builds one instance
 * per call and passes it to the host locator, connection provider, folder path, client pool and
 * downloader, so they all see that instance's hold-off and node state.
 */
package com.elverel.tabadmin.configuration.cfs;

import com.google.common.base.Strings;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings specific to client facing CFS
 */
public class ClientServiceCFSSettings implements IFileStoreSettings {

  /**
   * getZookeeperFileStoreRoot returns this fixed name rather than reading any configuration key.
   */
  public static final String ZK_ROOT_NODE = "cfs";
  public static final String FILESTORE_EMPTY_FOLDERS_REPEAR_ENABLED_CONFIG_PARAM = "filestore.empty_folders_reaper.enabled";
  public static final String HA2_FILESTORE_ENABLED_CONFIG_PARAM = "ha2.filestore.enabled";
  public static final String ZK_CONN_STRING_CONFIG_PARAM = "coordinationservice.hosts";
  public static final String ZK_OPERATION_RETRY_LIMIT_CONFIG_PARAM = "coordinationservice.operationretrylimit";
  public static final String ZK_OPERATION_RETRY_DELAY_CONFIG_PARAM = "coordinationservice.operationretrydelay";
  public static final String ZK_CONNECTION_TIMEOUT_CONFIG_PARAM = "coordinationservice.operationtimeout";
  public static final String ZK_SESSION_TIMEOUT_CONFIG_PARAM = "coordinationservice.sessiontimeout";
  public static final String ZK_FILESTORE_USERNAME = "clientfileservice.zookeeper.username";
  public static final String ZK_FILESTORE_PASSWORD = "clientfileservice.zookeeper.password";
  public static final String FILESTORE_MAX_ENTRIES_IN_FILES_TO_FETCH = "filestore.maxentriesinfilestofetch";
  public static final String FILESTORE_TRANSFER_REPORT_INTERVAL = "filestore.transferreportintervalms";
  public static final String FILESTORE_REAP_HOLDOFF_INTERVAL = "filestore.reapholdoffms";
  /**
   * The lower bound is 300000 ms, which is five minutes. getFolderReapHoldoffIntervalMilliSeconds
   * enforces it by throwing on smaller values.
   */
  public static final long FILESTORE_REAP_HOLDOFF_MINVAL = 300000L;
  public static final String FILESTORE_INUSE_REAP_HOLDOFF_INTERVAL = "filestore.inusereapholdoffms";
  public static final String FILESTORE_FILE_TYPES = "clientfileservice.filetypes";
  public static final String FILESTORE_ALLFILE_HOLDOFF_INTERVAL = "filestore.allfileprocessingholdoffms";
  public static final String FILESTORE_SOMEFILE_HOLDOFF_INTERVAL = "filestore.somefileprocessingholdoffms";
  public static final String FILESTORE_REAP_EMPTY_FOLDERS_HOLDOFF_INTERVAL = "filestore.reapemptyfoldersholdoffms";
  public static final String FILESTORE_REAP_FAILED_TRANSFERS_HOLDOFF_INTERVAL = "filestore.reapfailedtransfersholdoffms";
  public static final String FILESTORE_MAX_SERVER_TIME_OFFSET = "filestore.maxservertimeoffsetms";
  public static final String FILESTORE_ORPHAN_HOST_REGISTRATION_REAP_INTERVAL = "filestore.orphanhostregistrationreapintervalms";
  public static final String FILESTORE_CLIENT_RANDOM_HOST_SELECTION_PARAM = "filestore.client.randomhostselectionenabled";
  public static final String FILESTORE_CLIENT_UPLOAD_CHUNKSIZE_PARAM = "filestore.client.uploadchunksize";
  public static final String FILESTORE_CLIENT_DOWNLOAD_CHUNKSIZE_PARAM = "filestore.client.downloadchunksize";
  /**
   * getPreferredUploadToHost returns this null as it stands; no configuration key can override it.
   */
  public static final String DEFAULT_FILESTORE_CLIENT_PREFERRED_UPLOAD_HOST = null;
  public static final boolean DEFAULT_FILESTORE_FILEHANDLECACHE_ENABLED = false;
  public static final int DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_HANDLES_PER_FILE = 2;
  public static final int DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_FILES = 100;
  /**
   * 5 * 60000 = 300000 ms, so idle handles become evictable after five minutes.
   */
  public static final long DEFAULT_FILESTORE_FILEHANDLECACHE_EXPIRATION_TIME = 5 * 60000;
  public static final long DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_BORROW_WAIT_TIME = 1000;
  /**
   * The client-pool limits and the client timeout below are all Integer.MAX_VALUE and come back
   * unchanged from their getters, never from configuration.
   */
  public static final int DEFAULT_FILESTORE_CLIENT_POOL_MAX_IDLE_PER_HOST = Integer.MAX_VALUE;
  public static final int DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL_PER_HOST = Integer.MAX_VALUE;
  public static final int DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL = Integer.MAX_VALUE;
  public static final int DEFAULT_FILESTORE_CLIENT_TIMEOUT_INMILLISEC = Integer.MAX_VALUE;
  public static final String WORKER_HOSTS_CFG_STRING = "worker.hosts";
  public static final String STANDALONE_MODE = "mode.standalone.enabled";

  public static final int DEFAULT_STATUS_CLIENT_TIMEOUT_MS = 32000;

  /**
   * Every configuration-backed getter queries this object at call time, so a value read here is
   * whatever the settings hold at that moment.
   */
  private final IConfigurationSettings m_settings;
  private final ServiceEnvironment m_serviceEnvironment;

  private static final Logger S_LOGGER = LoggerFactory.getLogger(ClientServiceCFSSettings.class);

  /**
   * The AtomicLong lets concurrent get and set calls see the latest value without locking. It
   * starts at 0 until setHoldOffReapUntilTime is called.
   */
  private final AtomicLong m_holdOffReapUntilTime = new AtomicLong();

  /**
   * Starts as ReadWrite, and only setNodeState changes it.
   */
  private NodeState m_nodeState = NodeState.ReadWrite;

  /**
   * CfsClientHelper passes this as the file type when it downloads configuration files.
   */
  public static final String CONFIGURATION_FILE_TYPE = "configuration";

  /**
   * Instantiates an instance of the client service CFS settings
   *
   * @param settings       the configuration settings
   * @param serviceEnvironment settings provide locations of where to store files that need to be stored.
   */
  public ClientServiceCFSSettings(IConfigurationSettings settings, ServiceEnvironment serviceEnvironment) {
    super();
    m_settings = settings;
    m_serviceEnvironment = serviceEnvironment;
  }

  @Override
  public String getFileStoreRoot() {
    // The root is the service environment's data directory converted to a string, not a
    // configuration key.
    return m_serviceEnvironment.getDataDir().toString();
  }

  @Override
  public String getZookeeperPassword() {
    return m_settings.getString(ZK_FILESTORE_PASSWORD);
  }

  @Override
  public String getZookeeperUser() {
    return m_settings.getString(ZK_FILESTORE_USERNAME);
  }

  @Override
  public String getFileStoreHostName() {
    // The host is lowercased before the comparison, so "LocalHost" is resolved to the machine
    // address, while "Node1" is returned as "node1".
    String hostname = m_settings.getString("host").toLowerCase();
    if (hostname.equals("localhost")) {
      // resolve the actual address of this machine
      return new NetworkAddressProvider().getLocalMachineAddress();
    }
    return hostname;
  }

  @Override
  public int getFileStorePort() {
    return m_settings.getInteger("clientfileservice.port");
  }

  @Override
  public int getFileStoreStatusPort() {
    return m_settings.getInteger("clientfileservice.status.port");
  }

  @Override
  public String getZookeeperConnectionString() {
    return m_settings.getString(ZK_CONN_STRING_CONFIG_PARAM);
  }

  @Override
  public int getZookeeperOperationRetryLimit() {
    return m_settings.getInteger(ZK_OPERATION_RETRY_LIMIT_CONFIG_PARAM);
  }

  @Override
  public int getZookeeperOperationRetryDelay() {
    return m_settings.getInteger(ZK_OPERATION_RETRY_DELAY_CONFIG_PARAM);
  }

  @Override
  public int getZookeeperConnectionTimeout() {
    return m_settings.getInteger(ZK_CONNECTION_TIMEOUT_CONFIG_PARAM);
  }

  @Override
  public int getZookeeperSessionTimeout() {
    return m_settings.getInteger(ZK_SESSION_TIMEOUT_CONFIG_PARAM);
  }

  @Override
  public int getMaxEntriesInFilesToFetch() {
    return m_settings.getInteger(FILESTORE_MAX_ENTRIES_IN_FILES_TO_FETCH);
  }

  @Override
  public int getFileTransferReportIntervalMilliSeconds() {
    return m_settings.getInteger(FILESTORE_TRANSFER_REPORT_INTERVAL);
  }

  @Override
  public long getFolderReapHoldoffIntervalMilliSeconds() {
    long reapHoldoffIntervalMilliSeconds = m_settings.getLong(FILESTORE_REAP_HOLDOFF_INTERVAL);
    // Example: a configured 120000 throws IllegalArgumentException, while 300000 or more is
    // returned unchanged.
    if (reapHoldoffIntervalMilliSeconds < FILESTORE_REAP_HOLDOFF_MINVAL) {
      throw new IllegalArgumentException(
          "Config value filestore.reapholdoffms must be at least " + FILESTORE_REAP_HOLDOFF_MINVAL);
    }

    return reapHoldoffIntervalMilliSeconds;
  }

  @Override
  public long getInUseFolderReapHoldoffIntervalMilliSeconds() {
    return m_settings.getLong(FILESTORE_INUSE_REAP_HOLDOFF_INTERVAL);
  }

  @Override
  public long getAllFileHoldOffIntervalMilliSeconds() {
    return m_settings.getLong(FILESTORE_ALLFILE_HOLDOFF_INTERVAL);
  }

  @Override
  public long getSomeFileHoldOffIntervalMilliSeconds() {
    return m_settings.getLong(FILESTORE_SOMEFILE_HOLDOFF_INTERVAL);
  }

  @Override
  public long getEmptyFoldersHoldOffIntervalMilliSeconds() {
    return m_settings.getLong(FILESTORE_REAP_EMPTY_FOLDERS_HOLDOFF_INTERVAL);
  }

  @Override
  public long getFailedTransfersHoldOffIntervalMilliSeconds() {
    return m_settings.getLong(FILESTORE_REAP_FAILED_TRANSFERS_HOLDOFF_INTERVAL);
  }

  @Override
  public long getOrphanHostRegistrationReapIntervalMilliSeconds() {
    return m_settings.getLong(FILESTORE_ORPHAN_HOST_REGISTRATION_REAP_INTERVAL);
  }

  @Override
  public long getMaxServerTimeOffset() {
    return m_settings.getLong(FILESTORE_MAX_SERVER_TIME_OFFSET);
  }

  @Override
  public List<String> getFileTypes() {
    // The split does not trim, so "a, b" yields "a" and " b". Arrays.asList gives a fixed-size
    // list, so callers cannot add to or remove from it.
    return Arrays.asList(m_settings.getString(FILESTORE_FILE_TYPES).split(","));
  }

  /**
   * Returns a list of all configured worker hosts
   */
  public List<String> getAllHosts() {
    // The worker host list is a comma-separated string under worker.hosts.
    String workerHosts = m_settings.getString(WORKER_HOSTS_CFG_STRING);

    List<String> allHosts = new ArrayList<String>();
    // A null or empty setting yields an empty, modifiable list rather than null.
    if (!Strings.isNullOrEmpty(workerHosts)) {
      for (String host : workerHosts.split(",")) {
        // Each entry is trimmed, so " h1 , h2" gives "h1" and "h2". Empty segments such as
        // "h1,,h2" still add an empty string.
        allHosts.add(host.trim());

      }
    }

    return allHosts;
  }

  @Override
  public long getHoldOffReapUntilTime() {
    long holdOff = m_holdOffReapUntilTime.get();
    // The identity hash in the log shows which settings instance is read. That matters because
    // each downloader gets its own instance with its own hold-off value.
    S_LOGGER.debug("Getting hold off for {}: {}", System.identityHashCode(this), holdOff);
    return holdOff;
  }

  @Override
  public void setHoldOffReapUntilTime(long holdOffReapUntilTime) {
    S_LOGGER.debug("Setting hold off for {}: {}", System.identityHashCode(this), holdOffReapUntilTime);
    // The value is stored as given, with no check against the current time or the previous value.
    m_holdOffReapUntilTime.set(holdOffReapUntilTime);
  }

  @Override
  public NodeState getNodeState() {
    return m_nodeState;
  }

  @Override
  public void setNodeState(NodeState nodeState) {
    // The value is stored without any validation, and replaces the initial ReadWrite state.
    m_nodeState = nodeState;
  }

  /**
   * Returns true if empty folders reaper is enabled, false otherwise.
   *
   * @return boolean
   */
  public boolean isEmptyFoldersReaperEnabled() {
    // These three flags are not part of the interface and are read straight from configuration on
    // each call.
    return m_settings.getBoolean(FILESTORE_EMPTY_FOLDERS_REPEAR_ENABLED_CONFIG_PARAM);
  }

  /**
   * Returns true if ha2 filestore is in use, false otherwise.
   *
   * @return boolean
   */
  public boolean isHa2FileStoreEnabled() {
    return m_settings.getBoolean(HA2_FILESTORE_ENABLED_CONFIG_PARAM);
  }

  /**
   * Returns true if in standalone mode, false otherwise.
   */
  public boolean isStandaloneMode() {
    return m_settings.getBoolean(STANDALONE_MODE);
  }

  @Override
  public String getZookeeperFileStoreRoot() {
    // This returns the fixed "cfs" root node, so every instance uses the same ZooKeeper root.
    return ZK_ROOT_NODE;
  }

  @Override
  public int getClientPoolMaxIdlePerHost() {
    // The pool and timeout getters return the constants above. Changing them requires editing
    // those constants, not configuration.
    return DEFAULT_FILESTORE_CLIENT_POOL_MAX_IDLE_PER_HOST;
  }

  @Override
  public int getClientPoolMaxTotalPerHost() {
    return DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL_PER_HOST;
  }

  @Override
  public int getClientPoolMaxTotal() {
    return DEFAULT_FILESTORE_CLIENT_POOL_MAX_TOTAL;
  }

  @Override
  public int getClientTimeoutInMilliSec() {
    return DEFAULT_FILESTORE_CLIENT_TIMEOUT_INMILLISEC;
  }

  @Override
  public boolean isRandomHostSelectionEnabled() {
    // Random host selection and both chunk sizes are configuration-driven, unlike the pool limits
    // above.
    return m_settings.getBoolean(FILESTORE_CLIENT_RANDOM_HOST_SELECTION_PARAM);
  }

  @Override
  public long getUploadChunkSizeInBytes() {
    return m_settings.getLong(FILESTORE_CLIENT_UPLOAD_CHUNKSIZE_PARAM);
  }

  @Override
  public long getDownloadChunkSizeInBytes() {
    return m_settings.getLong(FILESTORE_CLIENT_DOWNLOAD_CHUNKSIZE_PARAM);
  }

  @Override
  public String getPreferredUploadToHost() {
    return DEFAULT_FILESTORE_CLIENT_PREFERRED_UPLOAD_HOST;
  }

  @Override
  public boolean isFileHandleCacheEnabled() {
    // The handle cache is reported as disabled. The handle limits and timings below are still
    // returned as fixed constants.
    return DEFAULT_FILESTORE_FILEHANDLECACHE_ENABLED;
  }

  @Override
  public int getMaxIdleHandlesPerFile() {
    return DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_HANDLES_PER_FILE;
  }

  @Override
  public int getMaxTotalHandles() {
    return DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_FILES;
  }

  @Override
  public long getMinEvictableIdleTimeMilliSec() {
    return DEFAULT_FILESTORE_FILEHANDLECACHE_EXPIRATION_TIME;
  }

  @Override
  public long getMaxWaitOnBorrowInMilliSec() {
    return DEFAULT_FILESTORE_FILEHANDLECACHE_MAX_BORROW_WAIT_TIME;
  }

  @Override
  public boolean getFeatureZkMTLS() {
    // MTLS is only enabled if the server certificate is set.
    boolean isCertPresent = !Strings.isNullOrEmpty(m_settings.getString("zookeeper.server.certificate"));

    // Both conditions must hold. For example, features.ZkMTLS set to true with an empty
    // zookeeper.server.certificate gives false, and a set certificate with the flag false also
    // gives false.
    return Boolean.valueOf(m_settings.getBoolean("features.ZkMTLS")) && isCertPresent;
  }

  /**
   * @return the Zookeeper client keystore absolute filepath
   */
  public String getZooKeeperClientKeystoreFilepath() {
    // The keystore and truststore getters pass the raw configured strings through without checking
    // that the files exist.
    return m_settings.getString("zookeeper.client.keystore.filepath");
  }

  /**
   * @return the Zookeeper client keystore password
   */
  public String getZooKeeperClientKeystorePassword() {
    return m_settings.getString("zookeeper.client.keystore.password");
  }

  /**
   * @return the Zookeeper truststore absolute filepath
   */
  public String getZooKeeperTruststoreFilepath() {
    return m_settings.getString("zookeeper.truststore.filepath");
  }

  /**
   * @return the Zookeeper truststore password
   */
  public String getZooKeeperTruststorePassword() {
    return m_settings.getString("zookeeper.truststore.password");
  }
}
