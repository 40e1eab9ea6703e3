/*
 * Stops every service instance as a two-step asynchronous job. DisableAllServices disables all
 * instances through the topology service, then StopAllServices waits on the ServiceStatusWatcher
 * for user services. The job argument is a set of HostIdentifiers, stored as a JSON
 * StopServerJobParam, whose nodes are left out of the wait. Missing or empty arguments exclude no
 * node. run forwards progress counts through a watcher callback that is cleared in finally.
 * runWithWaitFilterAndIgnoreFailedStates runs the same two steps with an extra caller filter and
 * failed states ignored, and installs no progress callback.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.service.ServiceIdentity;
import com.elverel.service.hosts.HostIdentifier;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.StopServerSteps;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StopServerJob extends JobType
{
    private static Logger s_logger = LoggerFactory.getLogger(StopServerJob.class);
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final TimeoutService m_timeoutService;
    private final ObjectMapper m_objectMapper;

    @Autowired
    public StopServerJob(TopologyService topologyService, ServiceStatusWatcher statusWatcher, JobStepRunner jobStepRunner, TimeoutService timeoutService, final ObjectMapper objectMapper)
    {
        super(jobStepRunner);
        this.m_topologyService = topologyService;
        this.m_statusWatcher = statusWatcher;
        this.m_timeoutService = timeoutService;
        this.m_objectMapper = objectMapper;
    }

    public int getTotalSteps(AsyncJobType jobInfo) {
        return StopServerSteps.values().length;
    }

    public String getType() {
        return JobDefinitions.StopServerJob.toString();
    }

    public void run( AsyncJobType jobInfo ) throws Exception
    {
        // The arguments are parsed before any step, so malformed input fails before any service is
        // disabled.
        final StopServerJobParam param = deserializeInput(m_objectMapper, jobInfo.getArgs());

        runStopStep( jobInfo );
        runWaitStep( jobInfo, ()->{
            // The callback is installed inside the wait step itself, and each update reports the
            // counts as a delta note on StopAllServices.
            m_statusWatcher.setProgressUpdateCallback((servicesInCorrectState, totalServicesCount) -> {
                m_stepRunner.updateStepProgress(jobInfo, StopServerSteps.StopAllServices.toString(), ProgressNoteStatusType.RunningDelta, "job.stop_server.step.stop_all_services.delta", Arrays.asList(servicesInCorrectState.toString(), totalServicesCount.toString()));
            });

            try {
                // Services are skipped when their node id, wrapped in a HostIdentifier, is in the
                // ignore set. For example, an ignore set holding node2's identifier means node2's
                // services are not waited on.
                m_statusWatcher.getBuilder()
                        .withUserServicesOnly()
                        .withServiceFilter( (nodeId, service) -> ! param.getIgnoreNodeStatus().contains( new HostIdentifier( nodeId ) ) )
                        .waitForServices();
            } finally {
                m_statusWatcher.setProgressUpdateCallback(null);
            }
        });
    }

    /**
     * Runs the stop steps, but allows you to specify an override for the filter function
     * that will be passed to the {@link ServiceStatusWatcher.ClusterServiceStateHandlerBuilder#withServiceFilter} call
     * when waiting for services to reach the correct state.
     * Also calls {@link ServiceStatusWatcher.ClusterServiceStateHandlerBuilder#withIgnoreFailedStates} when setting up
     * the state builder.
     *
     * @param jobInfo The job being run
     * @param serviceFilter The service filter to use (in place of any param passed through serializeInput() or the
     *                      serialized input passed to the job)
     * @throws Exception If things fail
     */
    public void runWithWaitFilterAndIgnoreFailedStates(AsyncJobType jobInfo,
                                                       BiPredicate<String, ServiceIdentity> serviceFilter ) throws Exception {
        // The ignore set from the job arguments is still read here. Both its filter and the
        // caller's serviceFilter are passed to the builder, in that order.
        final StopServerJobParam param = deserializeInput(m_objectMapper, jobInfo.getArgs());

        runStopStep( jobInfo );
        runWaitStep( jobInfo,
                () -> m_statusWatcher.getBuilder()
                        .withServiceFilter( (nodeId, service) -> ! param.getIgnoreNodeStatus().contains( new HostIdentifier( nodeId ) ) )
                        .withUserServicesOnly()
                        .withServiceFilter( serviceFilter )
                        .withIgnoreFailedStates()
                        .waitForServices() );
    }

    /**
     * The predicate accepts every pair, so every instance is disabled, including those on nodes in
     * the ignore set; that set only affects the wait.
     */
    private void runStopStep( AsyncJobType jobInfo ) throws Exception
    {
        s_logger.info( "Stopping server" );
        m_stepRunner.runStep(jobInfo, StopServerSteps.DisableAllServices, Collections.emptyList(), ()->{
            m_topologyService.disableServiceInstances((nodeId, service) -> {
                return true;
            });
        });
    }


    /**
     * Both entry points run their wait logic through this method, as the StopAllServices step with
     * no message data.
     */
    private void runWaitStep( AsyncJobType jobInfo, IRunnableThatThrows<? extends Exception> waitRunnable ) throws Exception {
        s_logger.info("Waiting for services to stop");

        List<String> messageData = Collections.emptyList();
        m_stepRunner.runStep(jobInfo, StopServerSteps.StopAllServices, messageData, waitRunnable );
    }


    /**
     * Exactly one argument is accepted, and it must be a Set; it is wrapped as the ignore set of a
     * StopServerJobParam and written as JSON.
     */
    public String serializeInput(List<Object> args) throws Exception
    {
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument(args.get(0) instanceof Set);

        Set<HostIdentifier> ignoreNodeStatus = ( Set<HostIdentifier> )args.get( 0 );

        return m_objectMapper.writeValueAsString( new StopServerJobParam(ignoreNodeStatus) );
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs)
    {
        return m_timeoutService.getStopServerTimeout();
    }

    @Override
    public boolean isCancellationSupportedWhileRunning()
    {
        return true;
    }

    /**
     * Null or empty input yields a param with an empty ignore set, so no node is excluded. A null
     * mapper fails with NullPointerException. Parse failures are rethrown unchanged if unchecked
     * and wrapped in a RuntimeException otherwise.
     */
    public static StopServerJobParam deserializeInput(ObjectMapper mapper, String serialized )
    {
        Preconditions.checkNotNull(mapper, "mapper can't be null" );
        if( Strings.isNullOrEmpty( serialized ) )
        {
            return new StopServerJobParam( Collections.emptySet() );
        }

        try
        {
            return mapper.readValue( serialized, StopServerJobParam.class );
        }
        catch( Exception e )
        {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException( e );
        }
    }
}
