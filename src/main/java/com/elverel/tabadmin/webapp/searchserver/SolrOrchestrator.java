/*
 * Brings a SolrCloud cluster into line with a fixed set of search hosts and collections: it waits
 * until enough nodes are live in Zookeeper, optionally resets Zookeeper ACLs, creates missing
 * collections and deletes unlisted ones, then tops up replicas so each collection has one per
 * configured host. The constructor opens a Zookeeper client and a Solr client that every later
 * step shares; close releases both. orchestrate runs the steps in a fixed order, because
 * collections are created with no replicas, and the replica step counts replicas from Zookeeper
 * state after the collection step has run. Preferred-leader assignment and rebalancing are
 * optional and their failures are only logged.
 */
package com.elverel.tabadmin.webapp.searchserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.elverel.solr.clientauth.SecureCloudSolrClient;
import com.elverel.solr.clientauth.SolrClientSslUtil;
import com.elverel.solr.zookeeperauth.SecureSolrZkClient;
import com.elverel.solr.zookeeperauth.SecureZkStateReader;
import com.elverel.tabadmin.configuration.ConfigConstants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.BaseHttpSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SolrResponseBase;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkStateReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits for SOLR cloud nodes to report in to Zookeeper and creates or deletes collections and
 * replicas as required by the configuration / availability of the machines.
 */
@SuppressFBWarnings(value = "SLF4J_PLACE_HOLDER_MISMATCH", justification = "TFS 1187628")
public final class SolrOrchestrator implements AutoCloseable {
  private static final Logger LOGGER = LoggerFactory.getLogger(SolrOrchestrator.class);

  private final SolrClient m_solrClient;
  private final SolrZkClient m_solrZkClient;
  private final ObjectMapper m_objectMapper;
  /**
   * Its size is the number of live nodes to wait for and the target replica count per collection;
   * replicas on hosts outside it are deleted.
   */
  private final Set<String> m_searchServerHosts;
  private final Set<String> m_additionalCollectionsToCreate;
  /**
   * Used in milliseconds both as the Zookeeper client timeout and as the longest time the retry
   * loops keep polling.
   */
  private final int m_timeout;
  private final boolean m_rebalanceLeaders;
  /**
   * Set in the constructor, and true only when zNode credentials are supplied and the Zookeeper
   * string carries a chroot.
   */
  private boolean m_updateACLs = false;

  /**
   * Connects to Zookeeper and SOLR world
   */
  public SolrOrchestrator(String solrZkString,
                          String username,
                          String password,
                          String zNodeUsername,
                          String previousZNodePassword,
                          String currentZNodePassword,
                          String pendingZNodePassword,
                          int timeout,
                          ObjectMapper objectMapper,
                          Set<String> searchServerHosts,
                          Set<String> additionalCollectionsToCreate,
                          boolean rebalanceLeaders) {
    Preconditions.checkArgument(objectMapper != null, "Object mapper must not be null");
    Preconditions.checkArgument(searchServerHosts != null, "Searchserver hosts must not be null");
    Preconditions.checkArgument(StringUtils.isNotBlank(solrZkString), "SOLR zookeeper string must not be blank");
    // Rejects a username given without a current password, or the reverse; when both are blank,
    // the plain Zookeeper client is used.
    SecureSolrZkClient.verifyNeitherOrBothCredentialsPresent(zNodeUsername, currentZNodePassword);
    Preconditions.checkArgument(additionalCollectionsToCreate != null, "Additional SOLR collections must not be null. If not needed, pass an empty set.");

    m_objectMapper = objectMapper;
    m_searchServerHosts = searchServerHosts;
    m_timeout = timeout;
    m_additionalCollectionsToCreate = additionalCollectionsToCreate;
    m_rebalanceLeaders = rebalanceLeaders;

    LOGGER.info("connecting to SOLR cloud {}", solrZkString);

    ZkStateReader zkStateReader = null;

    // zkStateReader is only used to read the url scheme from the cluster properties; it uses the
    // secure zookeeper client when zNode credentials are given.

    //create the secure cloud solr client builder
    SecureCloudSolrClient.Builder builder = new SecureCloudSolrClient.Builder()
        .withUsername(username)
        .withPassword(password)
        .withZkHost(solrZkString);

    SecureZkStateReader secureZkReader = null;
    // With credentials, the same digest-authenticated Zookeeper client backs the Solr client and
    // the state reader, so all Zookeeper access shares one session and one set of credentials.
    if (StringUtils.isNotBlank(zNodeUsername) && StringUtils.isNotBlank(currentZNodePassword)) {
      SecureSolrZkClient.Builder solrZkClientBuilder = new SecureSolrZkClient.Builder()
          .withZkServerAddress(solrZkString)
          .withClientTimeout(m_timeout);
      solrZkClientBuilder.withDigestCredentials(zNodeUsername, previousZNodePassword, currentZNodePassword, pendingZNodePassword);
      m_solrZkClient = solrZkClientBuilder.build();
      builder.withSolrZkClient(m_solrZkClient);
      secureZkReader = new SecureZkStateReader(m_solrZkClient);
      zkStateReader = secureZkReader;
      m_updateACLs = SolrZkClient.containsChroot(solrZkString);
    } else {
      m_solrZkClient = new SolrZkClient(solrZkString, m_timeout);
      zkStateReader = new ZkStateReader(m_solrZkClient);
    }

    // Built after the branch above so that the secure Zookeeper client, when present, is already
    // attached to the builder.
    m_solrClient = builder.build();

    try {
      // When the cluster property is unset, the scheme falls back to "http" and no SSL check is
      // made.
      String urlScheme = zkStateReader.getClusterProperty(ZkStateReader.URL_SCHEME, "http");
      if (urlScheme.equals("https")) {
        SolrClientSslUtil.validateSSLSchema();
      }
    } finally {
      // The reader is needed only for this lookup, so it is closed even when the SSL check throws;
      // m_solrZkClient stays in use for the later steps.
      zkStateReader.close();
    }
  }

  /**
   * Releases all resources associated with this object.
   */
  @Override
  public void close() throws Exception {
    // The Solr client is closed first, so it no longer uses the Zookeeper client when that is shut
    // down.
    m_solrClient.close();
    m_solrZkClient.close();
  }

  /**
   * Waits for SOLR processes to spin up and then performs any shard/replica management required
   */
  public void orchestrate() throws Exception {

    // wait for everyone to check in
    waitForSolrNodes();

    // ACLs are only updated when the zookeeper string contains a chroot and zNode credentials are given
    if (m_updateACLs) {
      updateACLs();
    }

    // Collections are created with an empty node set, so at this point they have no replicas;
    // adjustReplicas, which runs next, places them.
    createCloudCollections();
    adjustReplicas();
  }

  /**
   * Update the ACLs on the Zookeeper nodes.
   */
  @VisibleForTesting
  void updateACLs() throws Exception {
    LOGGER.info("Updating ACLs");
    // Starts from the Zookeeper root, which here is the chroot given in the connection string.
    m_solrZkClient.updateACLs("/");
  }

  /**
   * Blocks until all SOLR instances are reported live, or throws once the timeout has elapsed
   */
  @VisibleForTesting
  void waitForSolrNodes() {
    // retryWhen(false) makes a false result count as a failure, so the check is polled once a
    // second until it returns true or m_timeout milliseconds have passed.
    final RetryPolicy retryPolicy = new RetryPolicy()
      .retryWhen(false)
      .withDelay(1000, TimeUnit.MILLISECONDS)
      .withMaxDuration(m_timeout, TimeUnit.MILLISECONDS);

    boolean allSolrNodesLive = Failsafe.with(retryPolicy).get(() -> {
      // if the live node path exists check how many, if not then not got any yet
      if (m_solrZkClient.exists("/live_nodes", true)) {

        // got some, is it all?
        int numLiveNodes = m_solrZkClient.getChildren("/live_nodes", null, true).size();
        // Uses >= rather than ==, so live nodes beyond the configured host count still satisfy the
        // wait.
        if (numLiveNodes >= m_searchServerHosts.size()) {
          LOGGER.info("all {} solr nodes have reported in to live_nodes", m_searchServerHosts.size());
          return true;
        }
        LOGGER.info("only {} out of {} solr nodes have reported in to live_nodes. retrying", numLiveNodes,
            m_searchServerHosts.size());
        return false;
      }

      // no live nodes at all?
      LOGGER.info("live_nodes node does not exist. retrying");
      return false;
    });

    // Reached with false only when the retry window ran out before enough nodes appeared.
    if (!allSolrNodesLive) {
      throw new RuntimeException("not all SOLR nodes are live");
    }
  }

  /**
   * Create all the collections required for SOLR functionality and delete any others.
   */
  private void createCloudCollections() throws Exception {
    // Copied into a mutable list because each required collection is removed from it below, which
    // leaves only the collections to delete; for example, existing [a, b, x] with required {a, b,
    // c} creates c and deletes x.
    List<String> existingCollections = new ArrayList<>(CollectionAdminRequest.listCollections(m_solrClient));

    // The set drops duplicates, so a name that is in both the built-in cores and the additional
    // collections is handled once.
    Set<String> collectionsToCreate = ImmutableSet.<String>builder()
        .addAll(ConfigConstants.SOLR_CORES)
        .addAll(m_additionalCollectionsToCreate)
        .build();

    LOGGER.info("additional collections to create: {}", m_additionalCollectionsToCreate);

    for (String collection : collectionsToCreate) {
      if (existingCollections.contains(collection)) {
        LOGGER.info("collection {} already exists", collection);
      } else {
        LOGGER.info("creating collection {}", collection);
        try {
          // Uses the collection name as the config set name, with one implicit-router shard named
          // "shard1" and replication factor 1; the "EMPTY" node set creates the collection without
          // placing any replica.
          logOnFailure(CollectionAdminRequest.createCollectionWithImplicitRouter(collection, collection, "shard1", 1)
              .setMaxShardsPerNode(1)
              .setCreateNodeSet("EMPTY")
              .process(m_solrClient));
        } catch (BaseHttpSolrClient.RemoteSolrException remoteSolrException) {
          // A missing config set is logged at info level and the loop goes on; other remote errors
          // are logged as warnings, and neither stops the remaining collections.
          if (remoteSolrException.getMessage().contains("Can not find the specified config set")) {
            LOGGER.info(
                "SOLR failed to create collection {} due to not finding a config set in Zookeeper. " +
                "This is usually benign and caused by control-searchserver not having uploaded the config set yet. " +
                "This, in turn, can be caused by a version mismatch between searchserver and hostedcommander, or {} telling hostedcommander to create additional collections that searchserver does not know about.",
                collection,
                "hostedcommander.searchserver.additional_collections_to_create");
          } else {
            LOGGER.warn(String.format("Failed to create collection %s", collection), remoteSolrException);
          }
        }
      }

      // remove from existing
      existingCollections.remove(collection);
    }

    // the remaining existing collections are not required
    deleteUnneededCollections(existingCollections);
  }

  /**
   * Remove any collections except what's required.
   *
   * @param collectionsToDelete the collections to delete
   */
  private void deleteUnneededCollections(List<String> collectionsToDelete) throws Exception {
    for (String collection : collectionsToDelete) {
      LOGGER.info("deleting collection {}", collection);
      // A non-zero status is only logged, so a failed delete does not stop the remaining deletes.
      logOnFailure(CollectionAdminRequest.deleteCollection(collection).process(m_solrClient));
    }
  }

  /**
   * Add or remove replica shards to obtain the number required (1 per host)
   */
  private void adjustReplicas() throws Exception {
    LOGGER.info("adjusting replicas");
    // Deletes replicas on unlisted hosts first, so the counts used below include only replicas on
    // configured hosts.
    Map<String, Integer> replicaCounts = removeStaleReplicas();

    // add replicas as required
    Map<String, Integer> replicasAdded = new HashMap<>();
    List<String> collections = CollectionAdminRequest.listCollections(m_solrClient);
    for (String collection : collections) {
      int currentReplicasCount = replicaCounts.getOrDefault(collection, 0);
      // For example, 3 hosts and 1 counted replica give 2 replicas to add; when the count exceeds
      // the host count the value is negative, the loop adds nothing, and that negative number
      // appears in the log map.
      int replicasToAdd = m_searchServerHosts.size() - currentReplicasCount;

      for (int i = 0; i < replicasToAdd; i++) {
        logOnFailure(CollectionAdminRequest.addReplicaToShard(collection, "shard1").process(m_solrClient));
      }

      replicasAdded.put(collection, replicasToAdd);
    }

    LOGGER.info("added replicas: {}", replicasAdded);
    // Failures here are caught and logged, so orchestrate still completes when leader rebalancing
    // fails.
    if (m_rebalanceLeaders) {
      try {
        setPreferredLeaders();
        rebalance();
      } catch (Exception ex) {
        LOGGER.warn("Rebalancing leaders failed.", ex);
      }
    }
  }

  /**
   * Pairs a collection name with its document count and the replicas JSON of its "shard1", so
   * setPreferredLeaders can sort collections by size and pick a replica from each.
   */
  class CollectionInfo {
    String m_name;
    long m_numDocs;
    JsonNode m_replicas;

    public CollectionInfo(String name, long numDocs, JsonNode replicas) {
      m_name = name;
      m_numDocs = numDocs;
      m_replicas = replicas;
    }

    public JsonNode getReplicas() {
      return m_replicas;
    }

    public String getName() {
      return m_name;
    }

    public long getNumDocs() {
      return m_numDocs;
    }

  };

  /**
   * Retries a full pass until each collection's REBALANCELEADERS call returns status 0 and the
   * leaders match their preferred-leader property, polling once a second for up to m_timeout
   * milliseconds; adjustReplicas ignores the boolean result.
   */
  protected boolean rebalance() throws Exception {
    final RetryPolicy retryPolicy = new RetryPolicy()
        .retryWhen(false)
        .withDelay(1000, TimeUnit.MILLISECONDS)
        .withMaxDuration(m_timeout, TimeUnit.MILLISECONDS);

    return Failsafe.with(retryPolicy).get(() -> {
      List<String> collections = CollectionAdminRequest.listCollections(m_solrClient);
      for (String collection : collections) {
        LOGGER.info("About to rebalance: " + collection);
        CollectionAdminRequest.RebalanceLeaders rebalance = new CollectionAdminRequest.RebalanceLeaders(collection);
        CollectionAdminResponse rebalanceResponse = rebalance.process(m_solrClient, collection);
        // A failed call ends the current pass at once with false, so the retry starts over with
        // the first collection.
        if (rebalanceResponse.getStatus() != 0) {
          LOGGER.warn("Rebalance collection " + collection + " failed " + rebalanceResponse.getResponse().toString());
          return false;
        } else {
          LOGGER.info("Response to rebalancing " + collection + ": " + rebalanceResponse.getResponse().toString());
        }
      }

      // Solr may finish leader changes after the rebalance response arrives, so this result
      // decides whether the pass is retried.
      return preferredLeadersAreSelected();
    });
  }

  protected boolean preferredLeadersAreSelected() throws Exception {
    // Check that the leaders are the preferred leaders
    CollectionAdminRequest.ClusterStatus clusterStatusReq = CollectionAdminRequest.getClusterStatus();
    CollectionAdminResponse response = clusterStatusReq.process(m_solrClient);
    if (response.getStatus() != 0) {
      throw new Exception("GetClusterStatus failed " + response.getResponse().toString());
    }
    // Reads the CLUSTERSTATUS response as JSON; findValue returns the first "collections" node
    // found in a depth-first search.
    JsonNode collections = m_objectMapper.readTree(response.jsonStr()).findValue("collections");
    Iterator<Map.Entry<String, JsonNode>> collIter = collections.fields();
    while (collIter.hasNext()) {
      Map.Entry<String, JsonNode> entry = collIter.next();
      // Takes the first "replicas" node under the collection, which holds the replicas of a single
      // shard.
      JsonNode replicas = entry.getValue().findValue("replicas");
      Iterator<Map.Entry<String, JsonNode>> replIter = replicas.fields();
      while (replIter.hasNext()) {
        Map.Entry<String, JsonNode> subentry = replIter.next();
        JsonNode leader = subentry.getValue().findValue("leader");
        // Replicas without a "leader" field, or with it set to false, are skipped, so a collection
        // without a reported leader passes the check.
        if (leader != null) {
          if (leader.asBoolean()) {
            JsonNode preferred = subentry.getValue().findValue("property.preferredleader");
            if (preferred != null && preferred.asBoolean()) {
              // Ends the replica loop for this collection only; the outer loop goes on to the next
              // collection.
              break; // no need to look any further.
            } else {
              LOGGER.info(subentry.getKey() + " is leader of " + entry.getKey() + " but not the preferred leader");
              return false;
            }
          }
        }
      }
    }

    LOGGER.info("All preferred collections leaders are selected.");
    return true;
  }

  @VisibleForTesting
  protected void setPreferredLeaders() throws Exception {
    LOGGER.info("Rebalancing the replicas.");
    CollectionAdminRequest.ClusterStatus clusterStatusReq = CollectionAdminRequest.getClusterStatus();
    CollectionAdminResponse response = clusterStatusReq.process(m_solrClient);
    if (response.getStatus() != 0) {
      throw new Exception("GetClusterStatus failed " + response.getResponse().toString());
    }
    // Sorts by descending document count; the comparator never returns 0, so two collections with
    // equal counts are both kept rather than merged as duplicates.
    TreeSet<CollectionInfo> set = new TreeSet<CollectionInfo>((o1, o2) -> o1.m_numDocs >= o2.m_numDocs ? -1 : 1);

    JsonNode collections = m_objectMapper.readTree(response.jsonStr()).findValue("collections");
    Iterator<Map.Entry<String, JsonNode>> it = collections.fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> entry = it.next();
      SolrQuery query = new SolrQuery("*:*");
      // Zero rows means only the match count (numFound) is fetched, not the documents.
      query.setRows(0);
      QueryResponse queryResponse = m_solrClient.query(entry.getKey(), query);
      long numDocs = queryResponse.getResults().getNumFound();
      // Collections without a "shard1" node are left out of the set and get no preferred leader.
      JsonNode shard = entry.getValue().findValue("shard1");
      if (shard == null) {
        LOGGER.warn("No shard node for collection " + entry.getKey());
      } else {
        JsonNode replicas = shard.findValue("replicas");
        set.add(new CollectionInfo(entry.getKey(), numDocs, replicas));
      }
    }

    int replicaIndex = 0;
    Iterator<CollectionInfo> it2 = set.iterator();

    while (it2.hasNext()) {
      CollectionInfo info = it2.next();
      JsonNode replicas = info.getReplicas();

      // Make sure this is predictable
      String[] vals = StreamSupport.stream(Spliterators.spliteratorUnknownSize(replicas.fieldNames(), Spliterator.ORDERED), false)
          .sorted()
          .toArray(String[]::new);

      // Replica names are sorted so the pick is repeatable, and replicaIndex moves by one for each
      // collection, which spreads leaders round-robin; for example, collections with 500, 200 and
      // 50 docs, each with replicas [core_node1, core_node3, core_node5], get core_node1,
      // core_node3 and core_node5 in turn, and a fourth collection would get core_node1 again.
      String core = vals[(replicaIndex) % vals.length];
      replicaIndex++;
      CollectionAdminRequest.AddReplicaProp addReplicaProp = CollectionAdminRequest.addReplicaProperty(info.getName(), "shard1", core,
        "preferredLeader", "true");
      LOGGER.info("Setting leader for {} with {} docs to {}.", info.getName(), info.getNumDocs(), core);
      // With shardUnique set, Solr keeps the property on only one replica in the shard, so any
      // earlier preferredLeader in that shard is replaced.
      addReplicaProp.setShardUnique(true);
      response = addReplicaProp.process(m_solrClient);
      if (response.getStatus() != 0) {
        throw new Exception("SetPreferred Leader failed " + response.getResponse().toString());
      }
    }
  }

  /**
   * Remove any replicas on hosts that are not (or no longer) part of the searchserver cluster.
   *
   * @return map of collections to the number of their replicas on searchserver hosts
   */
  private Map<String, Integer> removeStaleReplicas() throws Exception {
    Map<String, Integer> replicaCounts = new HashMap<>();
    Set<String> hostsLosingReplicas = new HashSet<>();

    // Both the built-in cores and the additional collections are checked for stale replicas and
    // counted.
    for (String collection : ImmutableSet.<String>builder()
        .addAll(ConfigConstants.SOLR_CORES)
        .addAll(m_additionalCollectionsToCreate)
        .build()) {

      // make sure the state file exists, if not then no replicas to process
      String statusPath = String.format("/collections/%s/state.json", collection);
      // Collections without a state file have no entry in the returned map, so adjustReplicas
      // treats them as having zero replicas.
      if (m_solrZkClient.exists(statusPath, true)) {

        // get the replicas from the state file
        byte[] dat = m_solrZkClient.getData(statusPath, null, null, true);
        // Uses the first "replicas" node in state.json, so only one shard's replicas are examined
        // and counted.
        JsonNode replicas = (m_objectMapper).readTree(dat).findValue("replicas");
        if (replicas != null) {
          Iterator<Map.Entry<String, JsonNode>> it = replicas.fields();
          while (it.hasNext()) {
            Map.Entry<String, JsonNode> replica = it.next();
            // toString keeps the JSON quotes, which are removed before the host is split from the
            // port; for example, "searchhost1:8983_solr" yields searchhost1, and this must match
            // an entry in m_searchServerHosts exactly.
            String replicaHost = replica.getValue().get("node_name").toString().replaceAll("\"", "").split(":")[0];

            if (m_searchServerHosts.contains(replicaHost)) {
              // host present in desired set of cluster hosts, increase count
              replicaCounts.put(collection, replicaCounts.getOrDefault(collection, 0) + 1);
            } else {
              // host not in desired cluster hosts, remove the replica and remember host for logs
              logOnFailure(CollectionAdminRequest.deleteReplica(collection, "shard1", replica.getKey()).process(m_solrClient));
              hostsLosingReplicas.add(replicaHost);
            }
          }
        }
      }
    }

    if (!hostsLosingReplicas.isEmpty()) {
      LOGGER.info("removed stale replicas from hosts: {}", hostsLosingReplicas);
    }

    return replicaCounts;
  }


  /**
   * Only logs a non-zero status and never throws, so callers continue with the next Solr operation
   * after a failure.
   */
  private static void logOnFailure(final SolrResponseBase response) {
    if (response.getStatus() != 0) {
      LOGGER.warn("solr operation failed: {}", response);
    }
  }
}
