/*
 * Serves the repository admin REST endpoints. Host and node inputs are checked against
 * ServerNodeStore first, and failures become REST exceptions. Status queries (safe-to-remove and
 * current master) call IRepositoryAPI or IMasterNodeRetriever directly and return their answer at
 * once. Failover and external-user changes only build a job parameter, queue it in AsyncJobStore
 * under a JobDefinitions name, and return an async job response for API version "0.5". All
 * collaborators are injected once and held in final fields.
 */
package com.elverel.tabadmin.webapp.api.v1;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.repository.user.StandardRepositoryUser;
import com.elverel.tabadmin.agent.zookeeper.ZNode;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.Host;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobUtils;
import com.elverel.tabadmin.webapp.asyncjobs.JobDefinitions;
import com.elverel.tabadmin.webapp.asyncjobs.RepositoryFailoverJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.UpdateRepositoryUsersJobParam;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ParameterNotSpecifiedRestException;
import com.elverel.tabadmin.webapp.exceptions.ResourceNotFoundException;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.exceptions.UnresolvableHostNameRestException;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ExternalRepositoryPasswordType;
import com.elverel.tabadmin.webapp.viewmodels.RepositoryNodeInfoType;
import com.elverel.tabadmin.webapp.viewmodels.TsmRequest;
import com.elverel.tabadmin.webapp.viewmodels.TsmResponse;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/*
 * REST interface controller for Repository API.  It can update the password of a given repository user,
 * disable a repository user, report the current master, and initiate a failover.
 *              /api/0.5/repository
 *
 * JSON example:
 *
 *              curl -L -u myuser:mypassword -X POST "http://localhost:443/api/0.5/repository/failover?preferred=true"
 *              curl -L -u myuser:mypassword -X PUT -H "Content-Type: application/json" -d '{"externalRepositoryPassword": { "password": "PASS"}}'
 *                  "http://localhost:443/api/0.5/repository/externalUsers/tableau"
 *              curl -L -u myuser:mypassword -X DELETE "http://localhost:443/api/0.5/repository/externalUsers/readonly"
 *
 * XML example:
 *              curl -L -u myuser:mypassword -X PUT -H "Content-Type: application/xml" -d '<tsRequest><externalRepositoryPassword><password>PASS</password></externalRepositoryPassword></tsRequest>'
 *                  "http://localhost:443/api/0.5/repository/externalUsers/tableau"
 */

@RestController
@RequestMapping(value = RepositoryController.BASE_HREF, produces = { "application/xml", "application/json" })
public class RepositoryController {
  private static Logger s_logger = LoggerFactory.getLogger(RepositoryController.class);
  public static final String BASE_HREF = "/api/0.5/repository";

  // Keys must stay lowercase, because getRepositoryUserFromNickname lowercases the path segment
  // before the lookup; "Tableau" and "TABLEAU" both map to REMOTE. ImmutableMap.of fails at class
  // load if two keys repeat, and any nickname not listed here is reported as a missing resource.
  public static final ImmutableMap<String, StandardRepositoryUser> REPOSITORY_USER_NICKNAMES = ImmutableMap.of(
      "tableau", StandardRepositoryUser.REMOTE,
      "readonly", StandardRepositoryUser.READONLY);

  private final ServerNodeStore m_serverNodeStore;
  private final IRepositoryAPI m_repositoryApi;
  private final IMasterNodeRetriever m_masterNodeRetriever;
  private final ConfigurationVersionHelper m_configVersionHelper;
  private final AsyncJobStore m_asyncJobStore;
  private final ConfigurationService m_configurationService;

  @Autowired
  public RepositoryController(ServerNodeStore serverNodeStore, IRepositoryAPI repositoryAPI, IMasterNodeRetriever masterNodeRetriever,
      ConfigurationVersionHelper configVersionHelper,
      AsyncJobStore asyncJobStore, ConfigurationService configurationService) {
    m_serverNodeStore = serverNodeStore;
    m_repositoryApi = repositoryAPI;
    m_masterNodeRetriever = masterNodeRetriever;
    m_configVersionHelper = configVersionHelper;
    m_asyncJobStore = asyncJobStore;
    m_configurationService = configurationService;
  }

  // Turns the two expected failures of resolveHostByName into REST errors. UnknownHostException
  // becomes an unresolvable-host error naming the input, and IllegalArgumentException becomes a
  // missing "target" parameter error. Any other exception propagates unchanged.
  private NodeIdentifier validateAndResolveHostname(String node) throws Exception {
    try {
      return m_serverNodeStore.resolveHostByName(node);
    } catch (UnknownHostException ue) {
      s_logger.error("Invalid target specified.", ue);

      throw new UnresolvableHostNameRestException(node);
    } catch (IllegalArgumentException ie) {
      s_logger.error("No target or empty targetspecified.", ie);

      throw new ParameterNotSpecifiedRestException("target");
    }
  }

  // Works in two steps: it resolves the name to a NodeIdentifier, then looks up that id's
  // canonical address. A node that resolves but has no canonical address fails with a plain
  // UnknownHostException thrown here, outside the try in validateAndResolveHostname, so it is not
  // wrapped as UnresolvableHostNameRestException.
  private String getCanonicalHostAddressForPGHA(String node) throws Exception {
    NodeIdentifier nodeId = validateAndResolveHostname(node);

    Optional<String> canonicalAddress = m_serverNodeStore.getCanonicalAddressForNodeId(nodeId.getId());
    if (canonicalAddress.isPresent()) {
      return canonicalAddress.get();
    }

    s_logger.error("Host {} has no canonical address and is therefore invalid", node);
    throw new UnknownHostException(node);
  }

  // Checks only that the id names a known server node; no hostname resolution is attempted. An
  // unknown id yields a not-found error carrying that id.
  private void validateNodeId(String nodeId) throws Exception {
    Optional<ZNode<Host>> nodeToFailoverTo = m_serverNodeStore.getServerNode(nodeId);
    if (!nodeToFailoverTo.isPresent()) {
      throw new ResourceNotFoundException("errors.resource_not_found.detail.node", new Object[] { nodeId });
    }
  }

  /**
   * POST repository/failover?target=<node> command will initiate a Failover operation from master node of repository
   */
  @RequestMapping(value = "failover", method = RequestMethod.POST)
  public ResponseEntity<TsmResponse> repositoryFailover(
      @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(2) Integer jobTimeout,
      @RequestParam(value = "target", required = false) String nodeIdToFailTo,
      @RequestParam(value = "preferred", required = false, defaultValue = "false") Boolean usePreferredHost) throws Exception {
    // The local configuration is read before the target is validated, so a configuration lookup
    // failure is reported even when the target is bad.
    IConfigurationSettings config = m_configVersionHelper.getConfigurationVersionOnLocalHost();

    // An empty target string is treated the same as an absent one, both here and in the case
    // selection below.
    if (!Strings.isNullOrEmpty(nodeIdToFailTo)) {
      validateNodeId(nodeIdToFailTo);
    }

    // This value is only tested for emptiness; the host name itself is never put into the job
    // parameter.
    String configuredPreferredHost = config.getString("pgsql.preferred_host");
    s_logger.debug("Executing failover to node id {}, with preferred host {}", nodeIdToFailTo, configuredPreferredHost);
    RepositoryFailoverJobParam param = null;

    // An explicit target wins over the preferred flag. For example, target=node2&preferred=true
    // builds (node2, false), and the flag is ignored. With no target and preferred=true, a
    // preferred host must be configured. With no target and preferred=false (the default), the
    // request is rejected as having no failover parameters.
    if (!Strings.isNullOrEmpty(nodeIdToFailTo)) {
      // if user specified a target, we validated above that it names a known node
      param = new RepositoryFailoverJobParam(nodeIdToFailTo, false);
    } else if (usePreferredHost) {
      // we didn't specify a target, but we are supposed to use the preferred host instead.
      if (Strings.isNullOrEmpty(configuredPreferredHost)) {
        // there is no preferred host configured, so we error.
        throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
            "errors.bad_params.summary", "errors.invalid_failover_parameters.preferred_specified_no_preferred_set.detail");
      }
      // The job gets no node id, only the flag saying to use the configured preferred host.
      param = new RepositoryFailoverJobParam(null, true);
    } else {
      // We didn't specify a target or ask for the preferred host
      throw new RestException(RestApiErrorResponseCode.BAD_PARAMS,
          "errors.bad_params.summary", "errors.invalid_failover_parameters.none_specified.detail");
    }

    // The job takes a one-element argument list holding the parameter. A missing jobTimeoutSeconds
    // becomes Optional.empty(), and this endpoint declares a minimum of 2 seconds where the others
    // declare 1.
    AsyncJobType repositoryFailoverJob = m_asyncJobStore.create(
        JobDefinitions.RepositoryFailover.toString(),
        Arrays.asList(new Object[] { param }),
        Optional.ofNullable(jobTimeout));

    // No extra fields are added to the async job response beyond what makeAsyncJobResponse builds
    // from the job.
    return AsyncJobUtils.makeAsyncJobResponse("0.5", repositoryFailoverJob, ImmutableMap.of());
  }

  /**
   * GET repository/isSafeToRemove?host=<node> command will check the status of the given node to determine whether
   * the node is safe to remove.
   */
  @RequestMapping(value = "isSafeToRemove", method = RequestMethod.GET)
  public TsmResponse repositoryIsSafeToRemove(@RequestParam("host") String node) throws Exception {
    TsmResponse response = new TsmResponse();

    // Arguments are evaluated left to right, so the configuration is fetched first and then the
    // host is resolved to its canonical address. A bad host therefore fails before isSafeToRemove
    // is ever called.
    response.setIsRepositorySafeToRemove(m_repositoryApi.isSafeToRemove(m_configVersionHelper.getConfigurationVersionOnLocalHost(),
        getCanonicalHostAddressForPGHA(node)));

    return response;
  }

  /**
   * GET repository/currentMaster command will return the current master node of pgsql.
   */
  @RequestMapping(value = "currentMaster", method = RequestMethod.GET)
  public TsmResponse repositoryGetCurrentMaster() throws Exception {
    TsmResponse response = new TsmResponse();

    // Host, port and state are copied from the returned value into the response, with the state
    // rendered through toString().
    IMasterNodeValue masterNode = m_masterNodeRetriever.getPgsqlMasterWithConfigFallback(m_configVersionHelper
        .getConfigurationVersionOnLocalHost());
    response.setRepositoryNodeInfo(new RepositoryNodeInfoType(masterNode.getHost(), masterNode.getPort(), masterNode.getState().toString()));

    return response;
  }

  /**
   * PUT repository/externalUsers/<nickName> will update the password of external user to core server.
   * <nickName> is the external repository user nickname. It can be either "tableau" or "readonly".
   *
   * For example,
   * Input:<tsRequest><externalRepositoryPassword><password>PASS</password></externalRepositoryPassword></tsRequest>
   */
  @RequestMapping(value = "externalUsers/{nickName}", method = RequestMethod.PUT)
  public ResponseEntity<TsmResponse>
      updateExternalUsers(@PathVariable String nickName,
          @Valid @RequestBody TsmRequest request,
          @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout) throws Exception {

    // @Valid does not make this element required. A missing externalRepositoryPassword and a
    // missing password inside it both produce the same required-field error naming
    // externalRepositoryPassword. An empty password string passes this check.
    ExternalRepositoryPasswordType passwordType = request.getExternalRepositoryPassword();

    if (passwordType == null || passwordType.getPassword() == null) {
      throw new BadParameterException("errors.validation.detail.required_field", new Object[] { "externalRepositoryPassword" });
    }

    // The nickname is resolved after the body check, so a request with both a bad body and an
    // unknown nickname reports the password error.
    StandardRepositoryUser user = getRepositoryUserFromNickname(nickName);

    UpdateRepositoryUsersJobParam param = new UpdateRepositoryUsersJobParam();

    // The map holds exactly one user-to-password entry. ImmutableMap.of rejects null values, and
    // the check above already rules those out.
    param.setUsersAndPasswordsToUpdate(ImmutableMap.of(user, passwordType.getPassword()));

    // PUT and DELETE queue the same job definition and differ only in which field of the parameter
    // they fill: passwords to update here, users to disable there.
    AsyncJobType job = m_asyncJobStore.create(
        JobDefinitions.UpdateRepositoryUsersJob.toString(),
        Arrays.asList(new Object[] { param }), Optional.ofNullable(jobTimeout));

    return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
  }

  /**
   * DELETE repository/externalUsers/<nickName> will disable the given external user (if allowed by the server to be disabled)
   * <nickName> is the external repository user nickname. It can be either "tableau" or "readonly".
   */
  @RequestMapping(value = "externalUsers/{nickName}", method = RequestMethod.DELETE)
  public ResponseEntity<TsmResponse> removeAccessForExternalUsers(@PathVariable String nickName,
      @RequestParam(value = "jobTimeoutSeconds", required = false) @Min(1) Integer jobTimeout) throws Exception {

    StandardRepositoryUser user = getRepositoryUserFromNickname(nickName);

    UpdateRepositoryUsersJobParam param = new UpdateRepositoryUsersJobParam();

    // Only the disable set is filled, so this job carries no password updates.
    param.setUsersToDisable(ImmutableSet.of(user));

    AsyncJobType job = m_asyncJobStore.create(
        JobDefinitions.UpdateRepositoryUsersJob.toString(),
        Arrays.asList(new Object[] { param }), Optional.ofNullable(jobTimeout));

    return AsyncJobUtils.makeAsyncJobResponse("0.5", job, ImmutableMap.of());
  }

  private StandardRepositoryUser getRepositoryUserFromNickname(String nickName) throws Exception {
    // The lowercasing makes the match case-insensitive. For example, "ReadOnly" becomes "readonly"
    // and resolves to READONLY.
    nickName = nickName.toLowerCase();

    StandardRepositoryUser user = REPOSITORY_USER_NICKNAMES.get(nickName);

    // The not-found error echoes the lowercased nickname, not the exact text the caller sent.
    if (user == null) {
      throw new ResourceNotFoundException("errors.resource_not_found.detail.repository_user", new Object[] { nickName });
    }
    return user;
  }
}
