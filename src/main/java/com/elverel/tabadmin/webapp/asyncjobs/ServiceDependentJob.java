/*
 * Base for jobs that need certain services up while their own steps run. run asks the status
 * watcher which required services have no running instance, and starts only those, as one step,
 * through the topology service. It then calls the subclass's performJobSteps, and in a finally
 * block stops just the services it started. Services and instances are matched by service name
 * against the identity's base name, on any host. Both the start and the stop step block on the
 * same watcher call for their set before returning.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.elverel.service.ServiceConfiguration;
import com.elverel.service.ServiceIdentity;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ServiceDependentJobSteps;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend this class when you want to run a job which required some services which, may or may not be running.
 * As part of this job all the required services will be started as the first step and stopped as the last step.
 * If any of the required services are already running, they will not be stopped.
 */
public abstract class ServiceDependentJob extends JobType {
    private static Logger s_logger = LoggerFactory.getLogger(ServiceDependentJob.class);
    private final TopologyService m_topologyService;
    private final ServiceStatusWatcher m_statusWatcher;
    private final Set<ServiceConfiguration> m_requiredServices;


    public ServiceDependentJob(JobStepRunner stepRunner, TopologyService topologyService, ServiceStatusWatcher statusWatcher, Set<ServiceConfiguration> requiredServices) {
        super(stepRunner);
        m_topologyService = topologyService;
        m_statusWatcher = statusWatcher;
        // The set is wrapped, not copied, so the set passed in remains the backing store for the
        // required services.
        m_requiredServices = Collections.unmodifiableSet(requiredServices);
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // Declared outside the try so the finally block can read it. It is filled before step 1,
        // so if starting fails part way, the stop step still runs for the whole set.
        Set<ServiceConfiguration> servicesStartedByThisJob = new HashSet<>();
        try {
            s_logger.info("Ensure following services are running: {}", m_requiredServices);

            // The missing set is copied once. Only these services count as started by this job, so
            // services that were already running are never stopped.
            servicesStartedByThisJob.addAll(this.getMissingRequiredServices());

            //Step 1: start the required services and wait for them.
            if (!servicesStartedByThisJob.isEmpty()) {
                m_stepRunner.runStep(jobInfo, ServiceDependentJobSteps.StartRequiredServices, ImmutableList.of(),
                        (IRunnableThatThrows) () -> startServices(servicesStartedByThisJob));
            } else {
                s_logger.info("All required services are already running.");
            }
            performJobSteps(jobInfo);
        } finally {
            // Runs even when performJobSteps throws, so a failed job still stops what it started.
            // If the stop step itself throws, that exception replaces the original one.
            if (!servicesStartedByThisJob.isEmpty()) {
                //Step 2: Stop the services which are not already running.
                m_stepRunner.runStep(jobInfo, ServiceDependentJobSteps.StopRequiredServices, ImmutableList.of(),
                        (IRunnableThatThrows) () -> stopServices(servicesStartedByThisJob));
            }
        }
    }

    protected abstract void performJobSteps(AsyncJobType jobInfo) throws Exception;

    /**
     * Enables the maintenance instances that match the set, then blocks on the status watcher. Any
     * failure is logged and rethrown as a RuntimeException.
     */
    private void startServices(Set<ServiceConfiguration> missingServices)  {
        try {
            s_logger.info("Starting required services: {}", missingServices);
            m_topologyService.enableMaintenanceInstances(getServicesFilter(missingServices));
            waitForServices(missingServices);
            s_logger.info("Services started successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to start the required services.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same shape as startServices: disables the matching instances and waits through the same
     * watcher call.
     */
    private void stopServices(Set<ServiceConfiguration> servicesStartedByThisJob) {
        try {
            s_logger.info("Stopping services started by this job: {}.", servicesStartedByThisJob);
            m_topologyService.disableServiceInstances(getServicesFilter(servicesStartedByThisJob));
            waitForServices(servicesStartedByThisJob);
            s_logger.info("Services stopped successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to stop the required services.", e);
            throw new RuntimeException(e);
        }
    }

    private void waitForServices(Set<ServiceConfiguration> services) throws InterruptedException {
        m_statusWatcher.getBuilder().withServiceFilter(getServicesFilter(services)).waitForServices();
    }


    /**
     * @return set of the required services which are not running.
     */
    private Set<ServiceConfiguration> getMissingRequiredServices() {
        // Example: if required is {A, B} and only A has a running instance, the result is {B}. If
        // none run, every required service is returned.
        Set<ServiceConfiguration> runningServices = m_requiredServices.stream()
                .filter(this::isServiceRunning)
                .collect(Collectors.toSet());
        return Sets.difference(m_requiredServices, runningServices);
    }

    private BiPredicate<String, ServiceIdentity> getServiceFilter(ServiceConfiguration serviceConfiguration) {
        return getServicesFilter(Set.of(serviceConfiguration));
    }

    private BiPredicate<String, ServiceIdentity> getServicesFilter(Set<ServiceConfiguration> services) {
        // The host argument is ignored. An instance matches on any host whenever its base name
        // equals the service name of any configuration in the set.
        return (host, serviceIdentity) -> services.stream().anyMatch(x -> x.getServiceName().equals(serviceIdentity.getBaseName()));
    }


    private boolean isServiceRunning(ServiceConfiguration serviceConfiguration) {
        // Sums the sizes of every list in the returned map. For example, one empty list plus a
        // list holding one instance totals 1, which counts as running.
        return m_statusWatcher.getServicesRunning(getServiceFilter(serviceConfiguration))
                .values().stream().mapToLong(List::size).sum() > 0;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
        // Counts every ServiceDependentJobSteps constant, whether or not the start and stop steps
        // actually run.
        return ServiceDependentJobSteps.values().length;
    }
}
