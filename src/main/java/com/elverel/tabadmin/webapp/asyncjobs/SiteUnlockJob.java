/*
 * Runs an asynchronous job that unlocks one site through the site import/export helper service and
 * sets the site to a requested status. run reads the JSON job arguments into a SiteUnlockJobParam
 * and uses active when no status is given. It then runs a step that starts the needed services,
 * looks up the address and port of the node that step returns, and opens a SiteUnlockJobClient for
 * the unlock step. Any failure is logged and rethrown unchecked. serializeInput writes the one
 * SiteUnlockJobParam as JSON with the same ObjectMapper that deserializeInput later reads it with.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.domain.site.ISite;
import com.elverel.service.NodeIdentifier;
import com.elverel.service.NodeInfoProvider;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.asyncjobs.steps.SiteUnlockSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.sites.SiteImportExportClient;
import com.elverel.tabadmin.webapp.sites.SiteImportExportEnvironment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SiteUnlockJob extends JobType
{
    private static Logger s_logger = LoggerFactory.getLogger(SiteUnlockJob.class);

    /**
     * Supplies the job timeout; getDefaultTimeout ignores the serialized arguments.
     */
    protected final TimeoutService m_timeoutService;
    private final SiteImportExportEnvironment m_siteImportExportHelper;
    private final NodeInfoProvider m_nodeInfoProvider;
    private final NodeInfoService m_nodeInfoService;
    private final IConfiguration m_configuration;

    /**
     * Used for both directions of the argument format, so what serializeInput writes is what
     * deserializeInput expects.
     */
    protected final ObjectMapper m_objectMapper;

    @Autowired
    public SiteUnlockJob(final JobStepRunner jobStepRunner,
                         final TimeoutService timeoutService,
                         final SiteImportExportEnvironment siteImportExportHelper,
                         final ObjectMapper objectMapper,
                         final NodeInfoProvider nodeInfoProvider,
                         final NodeInfoService nodeInfoService,
                         final IConfiguration configuration)
    {
        super(jobStepRunner);

        m_timeoutService = timeoutService;
        m_siteImportExportHelper = siteImportExportHelper;

        m_objectMapper = objectMapper;

        m_nodeInfoProvider = nodeInfoProvider;
        m_nodeInfoService  = nodeInfoService;
        m_configuration    = configuration;
    }

    @Override
    public String getType()
    {
        return JobDefinitions.SiteUnlockJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception
    {
        final SiteUnlockJobParam jobParam = this.deserializeInput(jobInfo.getArgs());

        // Starts as the local node's unique identifier and is replaced by the node that
        // ensureNeededServices returns.
        NodeIdentifier workerNode = this.getWorkerNode();
        ISite.Status desiredState = jobParam.getDesiredState();

        // A serialized param without a state leaves this null, so an unlock that names no state
        // sets the site to active.
        if (desiredState == null)
        {
            desiredState = ISite.Status.active;
        }

        s_logger.info("Unlocking site {} on node {}, setting state to {}",
                      jobParam.getSiteUrl(), workerNode.getId(), desiredState.toString());

        //Make sure our needed services are started.
        workerNode = this.ensureNeededServices(jobInfo, workerNode);

        // Connect to the import/export helper service.
        final String hostname = this.getHostnameForNode(workerNode);
        // Hostname and port are looked up after ensureNeededServices, so they refer to the node
        // that step returned, not the initial one.
        final int port = this.getImportExportPort(workerNode);

        s_logger.info("Connecting to siteimportexport job on host {} port {}.", hostname, port);
        //Create our client.
        try (final SiteImportExportClient siteImportExportClient = new SiteImportExportClient(port, hostname, m_configuration))
        {
            // The unlock step runs inside try-with-resources, so the client is closed whether the
            // step returns or throws.
            this.unlockSite(jobInfo, jobParam.getSiteUrl(), desiredState, siteImportExportClient);
        }
        catch (Throwable t)
        {
            s_logger.error("Failure while trying to unlock site {}", jobParam.getSiteUrl(), t);
            // RuntimeExceptions and Errors are rethrown unchanged; checked exceptions are wrapped
            // in a RuntimeException on the next line.
            Throwables.throwIfUnchecked(t);
            throw new RuntimeException(t);
        }
    }

    protected String getHostnameForNode(final NodeIdentifier nodeID)
    {
        // This will throw if the node info can't be found.
        return m_nodeInfoService.getNodeInfo(nodeID.getId()).get().getAddress();
    }

    protected int getImportExportPort(final NodeIdentifier node) throws Exception
    {
        return m_siteImportExportHelper.getSiteImportExportPort(node);
    }

    protected NodeIdentifier getWorkerNode()
    {
        return new NodeIdentifier(m_nodeInfoProvider.getUniqueNodeIdentifier());
    }

    /**
     * runStep passes back the lambda's result, so the NodeIdentifier produced by the helper
     * becomes the node that run uses from here on.
     */
    protected NodeIdentifier ensureNeededServices(final AsyncJobType jobInfo, NodeIdentifier workerNode) throws Exception
    {
        return m_stepRunner.runStep(jobInfo, SiteUnlockSteps.EnsureNeededServices, Collections.emptyList(),
                                    () -> m_siteImportExportHelper.ensureNeededServicesAreStarted(workerNode));
    }

    protected void unlockSite(AsyncJobType jobInfo, String siteUrl, ISite.Status desiredState, SiteImportExportClient siteImportExportClient) throws Exception
    {
        m_stepRunner.runStep(jobInfo, SiteUnlockSteps.UnlockSite, Collections.emptyList(),
                             () -> siteImportExportClient.unlockSite(siteUrl, desiredState.toString()));
    }

    /**
     * Exactly one argument is accepted, and it must be a SiteUnlockJobParam; anything else fails
     * with IllegalArgumentException before anything is written.
     */
    public String serializeInput(List<Object> args) throws Exception {
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof SiteUnlockJobParam);

        return m_objectMapper.writeValueAsString(args.get(0));
    }

    @Override
    public int getTotalSteps(final AsyncJobType jobInfo)
    {
        // The step total is the number of SiteUnlockSteps constants and does not depend on the job
        // arguments.
        return SiteUnlockSteps.values().length;
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs)
    {
        return m_timeoutService.getSiteUnlockTimeout();
    }

    /**
     * Null or empty input fails with IllegalArgumentException, and malformed JSON surfaces as a
     * RuntimeException wrapping the IOException. StopServerJob instead treats empty input as a
     * default.
     */
    private SiteUnlockJobParam deserializeInput(final String serialized)
    {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());

        SiteUnlockJobParam result = null;
        try
        {
            result = m_objectMapper.readValue(serialized, SiteUnlockJobParam.class);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }

        return result;
    }
}
