/*
 * Keeps the cluster properties as one pretty-printed JSON document in a single ZooKeeper node.
 * Instances read that node through a tree cache, so callers must call start() and then
 * blockUntilReady() before any read, and close() to stop the cache. Writes serialize a
 * ClusterProperties and hand the bytes and an expected node version to the cache worker. The
 * static methods build a default document and write it through a plain ZooKeeperWorker without any
 * cache: resetToDefaults replaces whatever is stored, while createDefaults writes only when the
 * node does not yet exist.
 */
package com.elverel.tabadmin.cluster.properties;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.Platform;
import com.elverel.service.InitializationState;
import com.elverel.service.OperatingSystem;
import com.elverel.tabadmin.agent.zookeeper.TreeCacheWorker;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperConnection;
import com.elverel.tabadmin.agent.zookeeper.ZooKeeperWorker;
import com.elverel.tabadmin.agent.zookeeper.paths.TabadminZNodeLayout;

import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterPropertiesStore implements AutoCloseable
{
    private static final Logger LOGGER = LoggerFactory.getLogger( ClusterPropertiesStore.class );

    /**
     * Watches only the cluster properties path, so getData calls answer from its local copy rather
     * than a fresh server read.
     */
    private final TreeCacheWorker m_treeCache;
    private final ObjectMapper m_mapper;
    private final String m_zkPath;
    /**
     * Doubles as the wait limit in blockUntilReady.
     */
    private final int m_zookeeperConnectionTimeoutInSecs;

    public ClusterPropertiesStore( ZooKeeperConnection zkConnection,
                                         TabadminZNodeLayout tabadminZNodeLayout,
                                         ObjectMapper mapper )
    {
        // The cache and m_zkPath both come from getClusterPropertiesPath, so the node that is
        // cached is the same node that is read and written.
        this(
            new TreeCacheWorker( zkConnection, tabadminZNodeLayout.getClusterPropertiesPath() ),
            tabadminZNodeLayout.getClusterPropertiesPath(),
            mapper,
            zkConnection.getConnectionInfo().getZookeeperConnectionTimeoutInSecs() );
    }

    private ClusterPropertiesStore(
        TreeCacheWorker treeCacheWorker,
        String zkPath,
        ObjectMapper mapper,
        int zookeeperConnectionTimeoutInSecs )
    {
        m_treeCache = treeCacheWorker;
        m_zkPath = zkPath;
        m_mapper = mapper;
        m_zookeeperConnectionTimeoutInSecs = zookeeperConnectionTimeoutInSecs;
    }

    public ClusterPropertiesStore start()
    {
        m_treeCache.start();
        return this;
    }

    public void blockUntilReady()
    {
        try
        {
            // Any exception from the wait is rethrown unchecked with the original cause attached,
            // so callers do not have to handle checked exceptions.
            m_treeCache.waitForInitialPopulation( m_zookeeperConnectionTimeoutInSecs, TimeUnit.SECONDS );
        }
        catch ( Exception ex )
        {
            throw new RuntimeException( "Unable to connect to ZooKeeper: ", ex );
        }
    }

    @Override
    public void close()
    {
        m_treeCache.stop();
    }

    /**
     * The version goes to the cache worker together with the data, so a caller can pass the
     * version from a stat it read earlier to make the write conditional on that version.
     */
    public void setClusterProperties( ClusterProperties clusterProperties, int version )
        throws Exception
    {
        byte [] data = m_mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes( clusterProperties );
        m_treeCache.createOrSetDataForPath(m_zkPath, data, version );
    }

    public void setClusterProperties( ClusterProperties clusterProperties )
        throws Exception
    {
        // -1 matches any version
        setClusterProperties( clusterProperties, -1 );
    }

    public ZNode<ClusterProperties> getClusterPropertiesZNode()
        throws Exception
    {
        // Reads from the cache populated by start(), so the result can trail the server until the
        // cache sees the latest change.
        ZNode<byte []> node = m_treeCache.getDataForPath( m_zkPath );
        final byte []  data = node.getData();
        // Null data is reported as NoNodeException, so callers handle an empty cache entry the
        // same way as a missing node.
        if( data == null )
        {
            throw new KeeperException.NoNodeException( m_zkPath );
        }
        ClusterProperties props = m_mapper.readValue( data, ClusterProperties.class );
        // The cached stat goes back with the parsed object, so a caller can take its version for
        // the versioned setClusterProperties overload.
        return new ZNode<>( m_zkPath, node.getStat(), props );
    }

    public ClusterProperties getClusterProperties()
        throws Exception
    {
        return getClusterPropertiesZNode().getData();
    }

    /**
     * Defaults: a PreTsmUpgrade or Uninitialized state, all three licensing flags false, and the
     * OS of the machine running this code. The Postgres version is never set here.
     */
    private static byte [] createDefaultData( ObjectMapper mapper, boolean isPreTsmUpgrade )
        throws JsonProcessingException
    {
        ClusterProperties clusterProps = new ClusterProperties();
        clusterProps.setInitializationState( isPreTsmUpgrade ? InitializationState.PreTsmUpgrade : InitializationState.Uninitialized );
        OfflineLicensingProperties offlineLicensingProps = new OfflineLicensingProperties();
        offlineLicensingProps.setActivationFileCreated( false );
        offlineLicensingProps.setTrustedStorageInitialized( false );
        offlineLicensingProps.setDeactivationFileCreated( false );
        clusterProps.setOfflineLicensingProps( offlineLicensingProps );
        // Any platform that JNA does not report as Windows is recorded as Linux.
        clusterProps.setOperatingSystem( Platform.isWindows() ? OperatingSystem.Windows : OperatingSystem.Linux );
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes( clusterProps );
    }

    public static void resetToDefaults( ZooKeeperWorker zkWorker,
                                        TabadminZNodeLayout tabadminZNodeLayout,
                                        ObjectMapper mapper )
        throws Exception
    {
        // A reset always writes Uninitialized, never PreTsmUpgrade, and overwrites the node if it
        // exists.
        byte [] data = createDefaultData( mapper, false );
        String zkPath = tabadminZNodeLayout.getClusterPropertiesPath();
       zkWorker.createOrSetDataForPath(zkPath, data );
    }

    public static void createDefaults( ZooKeeperWorker zkWorker,
                                       TabadminZNodeLayout tabadminZNodeLayout,
                                       ObjectMapper mapper, boolean isPreTsmUpgrade )
             throws Exception
    {
        byte []  data = createDefaultData( mapper, isPreTsmUpgrade );
        String    zkPath = tabadminZNodeLayout.getClusterPropertiesPath();
        try
        {
            // Node creation fails on an existing node instead of overwriting it, so existing
            // cluster state survives repeated calls.
            zkWorker.createNodeForPath( zkPath, data, CreateMode.PERSISTENT );
        }
        catch ( KeeperException.NodeExistsException nee )
        {
            // The exception is swallowed, so a second createDefaults call only logs a warning and
            // leaves the stored document unchanged.
            LOGGER.warn( "Cluster properties node already exists, skipping creation" );
        }
    }
}
