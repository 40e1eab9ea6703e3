/*
 * Resets the metadata graph in five ordered job steps. It starts any missing required services,
 * stops running metadata services, recreates the metadata database, and then puts both groups
 * back. Each of the first two steps returns the exact set of services it changed, and the restore
 * steps use only those sets. For example, if pgsql was running but clustercontroller was not, only
 * clustercontroller is stopped at the end. Service lookup, start, stop and recreation helpers come
 * from the MetadataServicesJob base class. Any failure marks the job Failed and rethrows.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.elverel.service.ServiceConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ResetMetadataGraphSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.PgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Reset Metadata Graph job resets the metadata graph for this server.<br>
 *
 * Missing required services (clustercontroller and pgsql) are started and running metadata services are stopped.
 * Then, the metadata graph is recreated and the services are restored to their previous state.
 */
@Component
public class ResetMetadataGraphJob extends MetadataServicesJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResetMetadataGraphJob.class);

    /**
     * Services that need to be running to recreate the metadata DB.
     */
    @VisibleForTesting
    static final Set<String> REQUIRED_SERVICES = ImmutableSet.of(
            ServiceConfiguration.CLUSTERCONTROLLER.getServiceName(),
            ServiceConfiguration.PGSQL.getServiceName());

    @Autowired
    public ResetMetadataGraphJob(JobStepRunner stepRunner,
                                 NodeInfoService nodeInfoService,
                                 ObjectMapper objectMapper,
                                 PostgresTopologyHelper postgresTopologyHelper,
                                 @Qualifier("MetadataServiceGrpcClientFactory") MetadataServiceGrpcClientFactory grpcClientFactory,
                                 ServerNodeStore serverNodeStore,
                                 ServicePortsService servicePortsService,
                                 ServiceStatusWatcher statusWatcher,
                                 TimeoutService timeoutService,
                                 TopologyService topologyService,
                                 TopologyStore topologyStore) {
        super(stepRunner,
              nodeInfoService,
              objectMapper,
              postgresTopologyHelper,
              grpcClientFactory,
              serverNodeStore,
              servicePortsService,
              statusWatcher,
              timeoutService,
              topologyService,
              topologyStore);
    }

    @Override
    public String getType() {
        return JobDefinitions.ResetMetadataGraphJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        LOGGER.info("ResetMetadataGraphJob triggered.");
        try {
            // The step runner returns an untyped result, so it is cast back to the Set<String>
            // that the supplier produced; later restore steps depend on it.
            Set<String> requiredServicesStarted = (Set<String>) m_stepRunner.runStep(jobInfo,
                    ResetMetadataGraphSteps.EnableRequiredServicesIfNeeded,
                    Collections.emptyList(),
                    (ISupplierThatThrows) this::enableRequiredServicesIfNeeded);

            // This step runs after the required services are up; the set it returns is what
            // RestoreMetadataServices starts again.
            Set<String> metadataServicesDisabled = (Set<String>) m_stepRunner.runStep(jobInfo,
                    ResetMetadataGraphSteps.DisableMetadataServicesIfNeeded,
                    Collections.emptyList(),
                    (ISupplierThatThrows) this::disableMetadataServicesIfNeeded);

            // jobInfo is passed into the recreation so that its own PgsqlInteractions sub-steps
            // report against this job, which is why getTotalSteps adds their count.
            m_stepRunner.runStep(jobInfo,
                    ResetMetadataGraphSteps.RecreateMetadataGraph,
                    Collections.emptyList(),
                    (IRunnableThatThrows) () -> recreateMetadataDB(jobInfo));

            // Only services that were running before this job started are started again; an empty
            // set restarts nothing.
            m_stepRunner.runStep(jobInfo,
                    ResetMetadataGraphSteps.RestoreMetadataServices,
                    Collections.emptyList(),
                    (IRunnableThatThrows) () -> enableServices(metadataServicesDisabled));

            // Only the required services this job started are stopped, and only after the metadata
            // services are restored, so services that were already running stay running.
            m_stepRunner.runStep(jobInfo,
                    ResetMetadataGraphSteps.RestoreRequiredServices,
                    Collections.emptyList(),
                    (IRunnableThatThrows) () -> disableServices(requiredServicesStarted));
        } catch(Exception e) {
            // If any step throws, the remaining steps do not run, so services started or stopped
            // by earlier steps stay as they are. The root cause is logged, unchecked exceptions
            // are rethrown as they are, and checked ones are wrapped in a RuntimeException.
            LOGGER.error("Error resetting metadata graph.", Throwables.getRootCause(e));
            jobInfo.setStatus(JobStatusType.Failed);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * If the required services are not enabled, will start them.  Returns the services it started
     * @return {@link Set<String>} of the services enabled in this pass; empty if no services were enabled
     */
    private Set<String> enableRequiredServicesIfNeeded() throws Exception {
        // The returned set is the set of services that this pass started, and it is the same set
        // the final step stops.
        Set<String> missingServices = getMissingRequiredServices(REQUIRED_SERVICES);
        if (missingServices.isEmpty()) {
            // nothing is missing. We are good.
            LOGGER.info("All required services were present: {}", REQUIRED_SERVICES);
        } else {
            LOGGER.info("Starting missing required services: {}", missingServices);
            // Only the missing services are started; required services that are already running
            // are left alone.
            enableServices(missingServices);
        }
        return missingServices;
    }

    /** Stop metadata services if they are running
     *
     * @return {@link Set<String>} of the disabled services. If services are not running, will return empty set
     */
    private Set<String> disableMetadataServicesIfNeeded() throws Exception {
        // The check covers every name in METADATA_SERVICES_CONTAINERS; only those found running
        // are stopped and returned.
        Set<String> runningMetadataServices = getRunningServices(METADATA_SERVICES_CONTAINERS);
        if (runningMetadataServices.isEmpty()) {
            LOGGER.info("All metadata services were already disabled.");
        } else {
            LOGGER.info("Found running metadata services: {}", runningMetadataServices);
            disableServices(runningMetadataServices);
        }
        return runningMetadataServices;
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // This always throws, so no arguments for this job can be serialized through this path.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // The RecreateMetadataGraph step is interconnected with these PgsqlInteractions.StepId steps, so it gets the sum
        return ResetMetadataGraphSteps.values().length + PgsqlInteractions.StepId.values().length;
    }
}
