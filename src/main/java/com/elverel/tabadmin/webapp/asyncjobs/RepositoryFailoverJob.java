/*
 * Runs a repository failover as two ordered job steps: one sends the failover command and one
 * waits until the database master is on the expected host. run reads the job parameter and the
 * local configuration, then decides between an explicit target node and the configured preferred
 * host. It resolves the preferred host to a node id before any step starts, and passes each phase
 * to the shared step runner. The wait phase polls the current master, with ten retries three
 * seconds apart after the first check, and fails the job if the master never matches. Parameters
 * travel as one Jackson-serialized RepositoryFailoverJobParam.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.elverel.cluster.zk.IMasterNodeRetriever;
import com.elverel.cluster.zk.IMasterNodeValue;
import com.elverel.cluster.zk.IRepositoryAPI;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RepositoryFailoverJobSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationVersionHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.net.UnknownHostException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;
import net.jodah.failsafe.SyncFailsafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository Failover Job. <br>
 * Triggers the failover and waits until the failover has completed.
 */
@Component
public class RepositoryFailoverJob extends JobType {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryFailoverJob.class);

    private final ObjectMapper m_objectMapper;
    private final IRepositoryAPI m_repositoryApi;
    private final TimeoutService m_timeoutService;
    private final ConfigurationVersionHelper m_configVersionHelper;
    private final IMasterNodeRetriever m_masterNodeRetriever;
    private final ServerNodeStore m_serverNodeStore;

    @Autowired
    public RepositoryFailoverJob(
            JobStepRunner stepRunner,
            ObjectMapper objectMapper,
            IRepositoryAPI repositoryApi,
            TimeoutService timeoutService,
            ConfigurationVersionHelper configVersionHelper,
            IMasterNodeRetriever masterNodeRetriever,
            ServerNodeStore serverNodeStore) {
        super(stepRunner);
        m_repositoryApi = repositoryApi;
        m_objectMapper = objectMapper;
        m_timeoutService = timeoutService;
        m_configVersionHelper = configVersionHelper;
        m_masterNodeRetriever = masterNodeRetriever;
        m_serverNodeStore = serverNodeStore;
    }

    @Override
    public String getType() {
        return JobDefinitions.RepositoryFailover.toString();
    }

    /**
     * Executes repository failover with the provided argument.
     *
     * @param jobInfo contains the parameter to trigger a failover
     */
    @Override
    public void run(AsyncJobType jobInfo) throws Exception {

        // The args string is parsed back into the parameter object that serializeInput wrote for
        // this job.
        RepositoryFailoverJobParam param = RepositoryFailoverJobParam.deserializeInput(m_objectMapper,
                jobInfo.getArgs());

        // The same configuration object is later passed to the repository API and the master
        // lookup as a Map<String, Object>.
        IConfigurationSettings config = m_configVersionHelper.getConfigurationVersionOnLocalHost();

        // A null or empty target means no explicit node was chosen, and the failover then goes to
        // the preferred host instead.
        Optional<String> failoverHostId = Strings.isNullOrEmpty(param.getTarget()) ? Optional.empty() :
                Optional.of(param.getTarget());

        // The preferred host counts only when the parameter asks for it and the key holds a
        // non-empty value; for example, with isPreferredHostUsed true and an empty key,
        // preferredHost stays empty.
        String configuredPreferredHost = config.getString("pgsql.preferred_host");
        // An empty string disables primary preference.
        Optional<String> preferredHost = param.isPreferredHostUsed() &&
                !Strings.isNullOrEmpty(configuredPreferredHost) ?
                Optional.of(configuredPreferredHost) : Optional.empty();

        // If the preferred host is in use, resolve it to the host id. This is used to validate the failover.
        // This is needed because the external configuration could be a host name instead of a host id.
        String preferredHostId = preferredHost.isPresent() ?
                m_serverNodeStore.resolveHostByName(configuredPreferredHost).getId() : null;

        LOGGER.info("Initiating repository failover.");
        // This step sends only the command; whether the switch really happened is checked by the
        // next step.
        m_stepRunner.runStep(
                jobInfo,
                RepositoryFailoverJobSteps.SendFailoverCommand,
                Collections.emptyList(),
                (IRunnableThatThrows) () -> performFailover(failoverHostId, preferredHost, config));

        LOGGER.info("Waiting for failover to finish.");
        // An explicit target wins; otherwise the preferred host id is used. When neither is set
        // this is null, and equalsIgnoreCase(null) in hasFailoverHappened is always false.
        String targetHostId = failoverHostId.isPresent() ? failoverHostId.get() : preferredHostId;

        m_stepRunner.runStep(
                jobInfo,
                RepositoryFailoverJobSteps.WaitForFailoverToFinish,
                Collections.emptyList(),
                (IRunnableThatThrows) () -> waitForFailover(targetHostId, config));
        LOGGER.info("Done with repository failover.");
    }

    /**
     * The caller must pass a present id, because nodeId.get() throws on an empty Optional;
     * performFailover only calls this from its branch where the target is present. If the store
     * has no canonical address for the id, an UnknownHostException is thrown instead.
     */
    private String getAddressForNodeId(Optional<String> nodeId) throws Exception {
        Optional<String> canonicalAddress = m_serverNodeStore.getCanonicalAddressForNodeId(nodeId.get());
        if (!canonicalAddress.isPresent()) {
            throw new UnknownHostException("Unable to resolve node id:" + nodeId.orElse(null));
        }
        return canonicalAddress.get();
    }

    /**
     * Without a target, no address is sent and the preferred host, which may itself be empty, is
     * passed through. With a target, the node id is first turned into its canonical address and an
     * empty preferred host is sent, so only the target decides.
     */
    private void performFailover(Optional<String> targetNodeId,
                                 Optional<String> preferredHost,
                                 Map<String, Object> config) throws Exception {
        if (!targetNodeId.isPresent()) {
            // No target node ID present means we should fail over to the preferred host.
            LOGGER.info("Executing a failover to the preferred host: {}",
                    preferredHost.orElse("No preferred primary set."));
            m_repositoryApi.failoverRepository(config, null, preferredHost);
        } else {
            String targetNode = getAddressForNodeId(targetNodeId);
            LOGGER.info("Executing a failover to the host: {}", targetNode);
            m_repositoryApi.failoverRepository(config, targetNode, Optional.empty());
        }
    }

    /**
     * The result predicate retries while the check returns false: up to 11 checks with 3000 ms
     * between them, so about 30 seconds of delay in total. When the retries run out, the fallback
     * throws and the wait step fails.
     */
    private void waitForFailover(String targetHostId, Map<String, Object> config) throws Exception {
        // 10 retries with 3 second gap.
        RetryPolicy retryPolicy = new RetryPolicy().withMaxRetries(10)
                .withDelay(3000, TimeUnit.MILLISECONDS)
                .retryIf(result -> !((boolean) result));

        Failsafe.with(retryPolicy)
                .withFallback(() -> {
                    throw new RuntimeException("Failed to verify repository Failover.");
                })
                .get(() -> hasFailoverHappened(targetHostId, config));
    }

    /**
     * Reads the current pgsql master, falling back to configuration, and resolves its host name to
     * a node id. The id is then compared case-insensitively with the target. A null value or host
     * returns false, which makes the retry policy check again.
     */
    private boolean hasFailoverHappened(String targetHostId, Map<String, Object> config) throws Exception {
        IMasterNodeValue masterNodeValue = m_masterNodeRetriever.getPgsqlMasterWithConfigFallback(config);
        if (masterNodeValue != null && masterNodeValue.getHost() != null) {
            NodeIdentifier masterNodeId = m_serverNodeStore.resolveHostByName(masterNodeValue.getHost());
            if (masterNodeId.getId().equalsIgnoreCase(targetHostId)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // The total is one step per enum value, matching the two runStep calls in run.
        return RepositoryFailoverJobSteps.values().length;
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        // The timeout comes from TimeoutService alone; the serialized arguments are ignored.
        return m_timeoutService.getRepositoryFailoverTimeout();
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // Exactly one argument of type RepositoryFailoverJobParam is accepted; anything else fails
        // with IllegalArgumentException from Preconditions.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument((args.get(0) instanceof RepositoryFailoverJobParam));
        RepositoryFailoverJobParam param = (RepositoryFailoverJobParam) args.get(0);

        return m_objectMapper.writeValueAsString(param);
    }
}
