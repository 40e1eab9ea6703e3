package com.elverel.tabadmin.agent.zookeeper.paths;

import com.google.common.base.Preconditions;
import com.elverel.service.INodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.util.List;

import org.apache.curator.utils.ZKPaths;

/**
 * Encapsulates pathing for TabAdmin's cluster state root ZNode. The topology of the cluster's
 * state is structured as follows:
 *
 * <pre>
 * TSM_ROOT (/)
 *  \ TABADMIN_ROOT (tableau)
 *     \ CLUSTER_ROOT (cluster_abc123)
 *        \ cluster_properties (cluster wide properties such as timeouts)
 *        \ configuration (nested version of the cluster's current configuration)
 *           \ configuration_xyz (current configuration of the cluster)
 *        \ topology (nested version of the cluster's current topology)
 *           \ topology_abc (current topology of the cluster)
 *              \ service role containing list of processes
 *              \ service 1 containing list of ephemeral nodes (each node is a possible process running)
 *              \ service 2 containing list of ephemeral nodes (each node is a possible process running)
 *              \ ...
 *        \ hosts (list of hosts in the pool)
 *           \ ip1 (node for host 1)
 *           \ ip2 (node for host 2)
 *           \ ...
 *        \ status (contains ip addresses and various state info)
 *           \ ip1 (status for host 1)
 *           \ ip2 (status for host 2)
 *           \ ...
 *        \ asyncjobs (async jobs for the cluster)
 *           \ aj000001 (jobs with a sequenced node number)
 *           \ aj000002
 *           \ aj98734 (this id value is global, and not per host)
 *           \ ...
 *        \ ports (active, leased and reserved service ports)
 *        \ services (list of all services)
 *           \ service1 (a registered services base path)
 *           \ service2
 *           ...
 *           \ serviceN
 *        \ archives (grouping of async jobs which create archived results)
 *           \ ziplogs (ziplog async jobs)
 *              \ ziplog-a (jobs with a sequenced node number)
 *              \ ziplog-b
 *              ...
 *              \ ziplog-n (this id value is global, and not per host)
 *           \ backups (backup async jobs)
 *              \ backup-a (jobs with a sequenced node number)
 *              \ backup-b
 *              ...
 *              \ backup-n (this id value is global, and not per host)
 *        \ artifacts (artifacts of running async jobs)
 *           \ aj000001 (artifact folder for async job 1)
 *           \ aj000002 (artifact folder for async job 2)
 *           \ ...
 *           \ ajN (artifact folder for async job N)
 *        \ external_services (external services properties)
 *           \ leader (leader node)
 *        \ deployment_info (configuration and topology deployment info)
 *           \ deployment_cXXXX (configuration deployment info for a setting version)
 *           \ deployment_tXXXX (topology deployment info for a setting version)
 *        \ hosted (nested structure for all the hosted related properties)
 *           \ settings (nested structure for all the host related settings)
 *              \ hostedcommander (settings for the hostedcommander processes)
 * </pre>
 */
public class TabadminZNodeLayout {
   public static final String PENDING_ID = "0";

   private final String m_clusterStateNodeName;
   private final String m_clusterRootPath;
   private final String m_configurationPath;
   private final String m_topologyPath;

   // root paths for each major branch of the ZNode layout
   private final String m_tsmRootPath;
   private final String m_hostsPath;
   private final String m_statusPath;
   private final String m_asyncJobsPath;
   private final String m_artifactsPath;
   private final String m_externalServicePath;
   private final String m_packagesPath;
   private final String m_clusterPropertiesPath;
   private final String m_archivesPath;
   private final String m_hostedDeploymentInfoPath;
   private final String m_hostedcommanderSettingPath;
   private final String m_assetKeysPath;
   private final String m_scheduleJobsPath;

   private final String m_uniqueHostIdentifier;

   /**
    * Naming convention constants for different types of ZNodes.
    */
   private static final String CONFIGURATION_ROOT_NODE_ZK = "tableau";
   private static final String CONFIGURATION_DIVIDER_NODE_ZK = "configuration";
   private static final String TOPOLOGY_DIVIDER_NODE_ZK = "topology";
   private static final String HOSTS_DIVIDER_NODE_ZK = "hosts";
   private static final String STATUS_DIVIDER_NODE_ZK = "status";
   private static final String PORTS_DIVIDER_NODE_ZK = "ports";
   private static final String SERVICES_DIVIDER_NODE_ZK = "services";
   private static final String EXTERNAL_SERVICES_NODE_ZK = "external_services";

   private static final String ASYNC_JOBS = "asyncjobs";
   private static final String ARTIFACTS = "artifacts";
   private static final String PACKAGES = "packages";
   private static final String CLUSTER_PROPERTIES = "cluster_properties";
   private static final String ZIPLOGS = "ziplogs";
   private static final String BACKUP = "backups";
   private static final String SITE_EXPORT = "site-exports";
   private static final String ARCHIVES = "archives";
   private static final String HOSTED_DEPLOYMENT_DIVIDER_NODE_ZK = "deployment_info";
   private static final String HOSTED_INFO_DIVIDER_NODE_ZK = "hosted";
   private static final String HOSTED_SETTINGS_DIVIDER_NODE_ZK = "settings";
   private static final String HOSTED_COMMANDER_SETTING_DIVIDER_NODE_ZK = "hostedcommander";

   private static final String ZIPLOGS_CHILD_TEMPLATE = "ziplog-";
   private static final String BACKUP_CHILD_TEMPLATE = "backup-";
   private static final String SITE_EXPORT_CHILD_TEMPLATE = "site-export-";
   private static final String ASSET_KEYS = "asset_keys";
   private static final String SCHEDULE_JOBS = "schedule_jobs";

   private static final String NAME_MATCHER = "[^\\/]+";

   /**
    * Creates a ZNode layout using {@code config} to lookup the current cluster ID and {@code
    * nodeInfoProvider} to resolve the current host.
    */
   public TabadminZNodeLayout(IConfiguration config,
                              INodeInfoProvider nodeInfoProvider) {
      // Reads "cluster.id" from the configuration; if that property is absent the delegated
      // constructor fails its null check rather than building paths under a null cluster name.
      this(config.getProperty("cluster.id"), nodeInfoProvider.getUniqueNodeIdentifier());
   }

   /**
    * Every path is computed once here from the cluster ID, so one instance describes exactly one
    * cluster. The host identifier is kept as given and only lower-cased when read.
    */
   public TabadminZNodeLayout(String clusterId, String uniqueHostIdentifier) {
      m_clusterStateNodeName = Preconditions.checkNotNull(clusterId, "A cluster Id is required.");
      m_uniqueHostIdentifier =
            Preconditions.checkNotNull(uniqueHostIdentifier, "A host identifier is required.");

      // Yields "/tableau", the parent of every cluster node.
      m_tsmRootPath = ZKPaths.makePath("/", CONFIGURATION_ROOT_NODE_ZK);
      // ZKPaths.makePath adds the leading slash, so a cluster ID of "cluster_abc123" gives
      // "/tableau/cluster_abc123" even though the parent passed is a bare name.
      m_clusterRootPath = ZKPaths.makePath(CONFIGURATION_ROOT_NODE_ZK, m_clusterStateNodeName);

      // All branch paths below hang directly off the cluster root, so changing one of these
      // constants moves that branch for every reader and writer of the cluster state.
      m_configurationPath = ZKPaths.makePath(m_clusterRootPath, CONFIGURATION_DIVIDER_NODE_ZK);
      m_topologyPath = ZKPaths.makePath(m_clusterRootPath, TOPOLOGY_DIVIDER_NODE_ZK);
      m_hostsPath = ZKPaths.makePath(m_clusterRootPath, HOSTS_DIVIDER_NODE_ZK);
      m_statusPath = ZKPaths.makePath(m_clusterRootPath, STATUS_DIVIDER_NODE_ZK);
      m_asyncJobsPath = ZKPaths.makePath(m_clusterRootPath, ASYNC_JOBS);
      m_artifactsPath = ZKPaths.makePath(m_clusterRootPath, ARTIFACTS);
      m_externalServicePath = ZKPaths.makePath(m_clusterRootPath, EXTERNAL_SERVICES_NODE_ZK);
      m_packagesPath = ZKPaths.makePath(m_clusterRootPath, PACKAGES);
      m_clusterPropertiesPath = ZKPaths.makePath(m_clusterRootPath, CLUSTER_PROPERTIES);
      m_archivesPath = ZKPaths.makePath(m_clusterRootPath, ARCHIVES);
      m_hostedDeploymentInfoPath = ZKPaths.makePath(m_clusterRootPath, HOSTED_DEPLOYMENT_DIVIDER_NODE_ZK);
      // Three levels deep: "<cluster root>/hosted/settings/hostedcommander".
      m_hostedcommanderSettingPath =
            ZKPaths.makePath(
                  m_clusterRootPath,
                  HOSTED_INFO_DIVIDER_NODE_ZK,
                  HOSTED_SETTINGS_DIVIDER_NODE_ZK,
                  HOSTED_COMMANDER_SETTING_DIVIDER_NODE_ZK);
      m_assetKeysPath = ZKPaths.makePath(m_clusterRootPath, ASSET_KEYS);
      m_scheduleJobsPath = ZKPaths.makePath(m_clusterRootPath, SCHEDULE_JOBS);
   }

   // Configuration paths
   public String getConfigurationPath(String version) {
      String configurationVersion =
            String.format("%s_%s", CONFIGURATION_DIVIDER_NODE_ZK, version.toLowerCase());
      return ZKPaths.makePath(m_configurationPath, configurationVersion);
   }

   public String getConfigurationRootPath() {
      return m_configurationPath;
   }

   /**
    * Inverse of getConfigurationVersion's path building:
    * "/tableau/c1/configuration/configuration_abc" gives "abc". Because the version was
    * lower-cased on the way in, the returned value may differ in case from the one first supplied.
    */
   public String getConfigurationVersion(String configurationPath) {
      String configurationName;

      // ZKPaths.split rejects strings that are not valid ZooKeeper paths, such as a bare node name
      // with no leading slash. In that case the whole input is treated as the node name, so
      // "configuration_abc" also yields "abc".
      try {
         List<String> segments = ZKPaths.split(configurationPath);
         configurationName = segments.get(segments.size() - 1);
      } catch (IllegalArgumentException ex) {
         configurationName = configurationPath;
      }

      String prefix = CONFIGURATION_DIVIDER_NODE_ZK + "_";

      // Returns null, not an exception, when the last segment lacks the "configuration_" prefix;
      // callers must check for it.
      if (configurationName.startsWith(prefix)) {
         return configurationName.substring(prefix.length());
      } else {
         return null;
      }
   }

   // Topology paths
   public String getTopologyRootPath() {
      return m_topologyPath;
   }

   /**
    * Same naming rule as configuration: version "T1" becomes ".../topology/topology_t1".
    */
   public String getTopologyPath(String version) {
      String topologyVersion =
            String.format("%s_%s", TOPOLOGY_DIVIDER_NODE_ZK, version.toLowerCase());
      return ZKPaths.makePath(getTopologyRootPath(), topologyVersion);
   }

   /**
    * Returns only the node name, without the parent path, built the same way as the last segment
    * of getTopologyPath.
    */
   public String getTopologyName(String version) {
      return String.format("%s_%s", TOPOLOGY_DIVIDER_NODE_ZK, version.toLowerCase());
   }

   /**
    * Host names are lower-cased so that the same host in any case maps to one child node.
    */
   public String getTopologyNodePath(String topologyVersion, String hostname) {
      return ZKPaths.makePath(getTopologyPath(topologyVersion), hostname.toLowerCase());
   }

   public String getTopologyPrefix() {
      return TOPOLOGY_DIVIDER_NODE_ZK;
   }

   /**
    * Mirrors getConfigurationVersion: it accepts either a full path or a bare node name, and
    * returns null when the name is not "topology_" prefixed.
    */
   public String getTopologyVersion(String topologyPath) {
      String topologyName;

      try {
         List<String> segments = ZKPaths.split(topologyPath);
         topologyName = segments.get(segments.size() - 1);
      } catch (IllegalArgumentException ex) {
         topologyName = topologyPath;
      }

      String prefix = TOPOLOGY_DIVIDER_NODE_ZK + "_";

      if (topologyName.startsWith(prefix)) {
         return topologyName.substring(prefix.length());
      } else {
         return null;
      }
   }

   public String getTSMRootPath() {
      return m_tsmRootPath;
   }

   public String getClusterRootPath() {
      return m_clusterRootPath;
   }

   public String getZooKeeperHostsPath() {
      return m_hostsPath;
   }

   /**
    * Host node names are lower-cased, matching getZooKeeperHostIdentifier, so lookups by name and
    * by this host's identifier agree.
    */
   public String getZooKeeperHostPath(String hostname) {
      return ZKPaths.makePath(m_hostsPath, hostname.toLowerCase());
   }

   public String getPortsRootPath() {
      return ZKPaths.makePath(getClusterRootPath(), PORTS_DIVIDER_NODE_ZK);
   }

   public String getServicesRootPath() {
      return ZKPaths.makePath(getClusterRootPath(), SERVICES_DIVIDER_NODE_ZK);
   }

   public String getServiceInstanceRegistrationPath(String registrationInstanceId) {
      return ZKPaths.makePath(getServicesRootPath(), registrationInstanceId);
   }

   /**
    * Path of this host's node, built from the identifier supplied at construction.
    */
   public String getZooKeeperHostPath() {
      return getZooKeeperHostPath(getZooKeeperHostIdentifier());
   }

   public String getStatusRootPath() {
      return m_statusPath;
   }

   public String getStatusPath(String hostname) {
      return ZKPaths.makePath(m_statusPath, hostname.toLowerCase());
   }

   /**
    * Returns only the last path segment. For a status path that segment is the lower-cased host
    * name.
    */
   public static String getNodeIdFromStatusPath(String path) {
      return ZKPaths.getNodeFromPath(path);
   }

   public String getAsyncJobsPath() {
      return m_asyncJobsPath;
   }

   /**
    * Used as a prefix for sequenced children, so created nodes are named "aj" plus a number under
    * the async jobs path.
    */
   public String getAsyncJobsNodeTemplate() {
      return ZKPaths.makePath(m_asyncJobsPath, "aj");
   }

   /**
    * Lower-cased on every read; the stored identifier keeps its original case.
    */
   public String getZooKeeperHostIdentifier() {
      return m_uniqueHostIdentifier.toLowerCase();
   }

   public String getArtifactsPath() {
      return m_artifactsPath;
   }

   public String getExternalServicesPath() {
      return m_externalServicePath;
   }

   public String getExternalServicesLeaderPath() {
      return ZKPaths.makePath(m_externalServicePath, "leader");
   }

   /**
    * Unlike host and status paths, the host ID is not lower-cased here, so callers must pass it in
    * the case the node was created with.
    */
   public String getPackagesPath(String hostId){
      return ZKPaths.makePath(m_packagesPath, hostId);
   }

   public String getClusterPropertiesPath() {
      return m_clusterPropertiesPath;
   }

   public String getAssetKeysPath(){
      return m_assetKeysPath;
   }

   public String getArchivesPath(){
      return m_archivesPath;
   }

   public String getZiplogsRootPath(){
      return ZKPaths.makePath(m_archivesPath, ZIPLOGS);
   }

   /**
    * Only a node-name prefix, not a path; callers join it under getZiplogsRootPath().
    */
   public String getZiplogsNodeTemplate(){
      return ZIPLOGS_CHILD_TEMPLATE;
   }

   public String getBackupRootPath(){
      return ZKPaths.makePath(m_archivesPath, BACKUP);
   }

   public String getSiteExportRootPath(){
      return ZKPaths.makePath(m_archivesPath, SITE_EXPORT);
   }

   public String getBackupNodeTemplate(){
      return BACKUP_CHILD_TEMPLATE;
   }

   public String getSiteExportNodeTemplate(){
      return SITE_EXPORT_CHILD_TEMPLATE;
   }

   public String getLocksRootPath() {
      return ZKPaths.makePath(m_clusterRootPath, "locks");
   }

   public String getDeploymentInfoPath() {
      return m_hostedDeploymentInfoPath;
   }

   public String getHostedCommanderSettingPath() {
      return m_hostedcommanderSettingPath;
   }

   // for configuration deploy info node path  - prefix is deployment_c
   public String getConfigurationDeploymentInfoPath(String settingVersion) {
      // The setting version is appended with no separator: "42" gives
      // ".../deployment_info/deployment_c42".
      return ZKPaths.makePath(m_hostedDeploymentInfoPath, "deployment_c" + settingVersion);
   }

   // for topology deploy info node path - prefix is deployment_t
   public String getTopologyDeploymentInfoPath(String settingVersion) {
      // The "deployment_t" prefix keeps topology entries distinct from configuration entries in
      // the same parent.
      return ZKPaths.makePath(m_hostedDeploymentInfoPath, "deployment_t" + settingVersion);
   }

   public String getBaseScheduleJobsPath() {
      return m_scheduleJobsPath;
   }

   public String getScheduleJobsPath(String version) {
      return ZKPaths.makePath(m_scheduleJobsPath, version);
   }

   /**
    * Node "maxId" under the version's schedule-jobs node holds the next job ID for that version.
    */
   public String getScheduleJobsNextIdForVersion(String version) {
      return ZKPaths.makePath(getScheduleJobsPath(version), "maxId");
   }

   /**
    * Keeps only the last segment of currentPath and re-parents it under toPath, so "/a/v1/job"
    * with toPath "/a/v2" gives "/a/v2/job".
    */
   public String translatePathToDifferentVersion(String currentPath, String toPath) {
      String lastPartOfPath = ZKPaths.getNodeFromPath(currentPath);
      return ZKPaths.makePath(toPath, lastPartOfPath);
   }
}
