/*
 * Removes the filestore from a set of nodes as a multi-step async job whose arguments are a
 * JSON-serialized DecommissionFilestoreJobParam. With the delete flag set, it only rewrites the
 * pending topology, skipping validation. Otherwise it enables the filestore, validates and marks
 * the hosts, then decommissions them one after another on a single-thread executor. After that it
 * restores the filestore's earlier running state and, only after success, removes the filestore
 * from the pending topology. An interrupt recommissions the hosts and replaces the executor, and
 * getTotalSteps mirrors the delete-flag branching.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.steps.DecommissionFilestoreSteps;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.filestore.FilestoreSupportService;
import com.elverel.tabadmin.webapp.impl.StatefulTopologyHelper;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DecommissionFilestoreJob extends JobType {

    private final static Logger LOGGER = LoggerFactory.getLogger(DecommissionFilestoreJob.class);

    private final ObjectMapper m_objectMapper;
    private final FilestoreSupportService m_filestoreService;
    private final TimeoutService m_timeoutService;
    /**
     * Not final because run replaces it after an interrupt, once shutdownNow has left the old
     * executor unable to accept work.
     */
    private ExecutorService m_executor;

    @Autowired
    public DecommissionFilestoreJob(final JobStepRunner stepRunner, final ObjectMapper objectMapper, final FilestoreSupportService filestoreService, final TimeoutService timeoutService) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_filestoreService = filestoreService;
        m_timeoutService = timeoutService;
        // A single thread means the decommission task handles hosts serially, and at most one
        // submitted task executes at a time.
        m_executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public String getType() {
        return JobDefinitions.DecommissionFilestoreJob.toString();
    }

    @Override
    public void run(final AsyncJobType jobInfo) throws Exception {
        final DecommissionFilestoreJobParam param = DecommissionFilestoreJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());

        LOGGER.info("Decommissioning filestore on the following nodes: {}", param.getHostnameList());

        // Forced removal runs exactly one step and returns before the filestore is enabled, so
        // none of the cleanup in the finally block below applies. This is why getTotalSteps
        // reports 1 for this case.
        if (param.getDeleteFilestore()) {
            LOGGER.info("Forcefully removing filestore. Any files unique to the removed filestore will be lost.");

            m_stepRunner.runStep(jobInfo,
                    DecommissionFilestoreSteps.UpdatePendingTopology,
                    Collections.emptyList(),
                    () -> { try {
                        m_filestoreService.removeFilestoreFromPendingBypassValidation(param.getHostnameList());
                    } catch (Exception e) {
                        // Unchecked exceptions are rethrown unchanged and checked ones are
                        // wrapped, so the step body surfaces only unchecked exceptions.
                        Throwables.throwIfUnchecked(e);
                        throw new RuntimeException(e);
                    } });
            return;
        }

        LOGGER.info("Bringing up filestore.");
        // The result is kept and later passed to disableFilestore in the finally block, so that
        // step can return the filestore to its state before this job.
        final Optional<StatefulTopologyHelper> instancesStarted = m_stepRunner.runStep(jobInfo,
                                                                                    DecommissionFilestoreSteps.EnsureAllFilestoreNodesEnabled,
                                                                                    Collections.emptyList(),
                                                                                    () -> m_filestoreService.enableFilestore());

        boolean interrupted = false;
        boolean success = false;

        try {
            LOGGER.info("Validating input nodes for decommissioning.");
            m_stepRunner.runStep(jobInfo,
                DecommissionFilestoreSteps.ValidateInput,
                Collections.emptyList(),
                () -> { try {
                    m_filestoreService.decommissioningValidation(param.getHostnameList(), param.failOnHaWarnings());
                } catch(RestException e) {
                    // Before rethrowing, the failure is recorded as a Failed progress note on the
                    // ValidateInput step, carrying the exception's detail key and its params
                    // converted with String.valueOf. A null param therefore becomes the text
                    // "null".
                    final List<String> paramDetails = new ArrayList<>();
                    for (Object o : e.getParams()) {
                        paramDetails.add(String.valueOf(o));
                    }
                    m_stepRunner.updateStepProgress(
                        jobInfo,
                        DecommissionFilestoreSteps.ValidateInput.name(),
                        ProgressNoteStatusType.Failed,
                        e.getDetailKey(),
                        paramDetails
                    );
                    throw e;
                } });

            LOGGER.info("Marking nodes for decommissioning.");
            m_stepRunner.runStep(jobInfo,
                DecommissionFilestoreSteps.MarkNodesForDecommissioning,
                Collections.emptyList(),
                () -> { for (final String hostname : param.getHostnameList()) {
                    LOGGER.info("Marking for decommissioning host {}", hostname);
                    m_filestoreService.prepareHostForDecommissioning(new NodeIdentifier(hostname));
                } });

            LOGGER.info("Starting decommissioning process.");
            m_stepRunner.runStep(jobInfo,
                DecommissionFilestoreSteps.DecommissionFilestoreOnTargetNodes,
                Collections.emptyList(),
                () -> { decommissionHosts(param.getHostnameList()); });

            success = true;
            LOGGER.info("Done with decommissioning.");

        } catch (InterruptedException ex) {
            LOGGER.error("Caught interrupted exception. Cleaning up.", ex);
            interrupted = true;

        } finally {
            // On interrupt, every host in the list is recommissioned. The old executor is forcibly
            // shut down and replaced so later runs can still submit work. The interrupt flag,
            // cleared when InterruptedException was thrown, is set again for callers.
            if (interrupted) {
                for (final String hostname : param.getHostnameList()) {
                    LOGGER.info("Recommissioning host {}", hostname);
                    m_filestoreService.recommissionHost(new NodeIdentifier(hostname));
                }

                m_executor.shutdownNow();
                m_executor = Executors.newSingleThreadExecutor();
                Thread.currentThread().interrupt();
            }
            LOGGER.info("Resume original filestore state.");
            // Runs on every outcome of the non-forced path, including failure and interruption,
            // using the result kept from EnsureAllFilestoreNodesEnabled.
            m_stepRunner.runStep(jobInfo,
                    DecommissionFilestoreSteps.ResumeOriginalRunningState,
                    Collections.emptyList(),
                    () -> m_filestoreService.disableFilestore(instancesStarted)
            );

            // The topology changes only when all three preceding steps completed. A failure or
            // interrupt leaves the pending topology untouched.
            if (success) {
                LOGGER.info("Updating pending topology to remove filestore and data engine.");
                m_stepRunner.runStep(jobInfo,
                        DecommissionFilestoreSteps.UpdatePendingTopology,
                        Collections.emptyList(),
                        () -> { try {
                            updatePendingTopology(param.getHostnameList());
                        } catch (Exception e) {
                            Throwables.throwIfUnchecked(e);
                            throw new RuntimeException(e);
                        } });
            }
        }
    }

    /**
     * Decommission hosts.
     *
     * @param hosts the list of hosts
     * @throws Exception if anything goes wrong
     */
    private void decommissionHosts(final List<String> hosts) throws Exception {
        // The task wraps any host failure in RuntimeException. The first failing host therefore
        // ends the loop, and later hosts are not decommissioned.
        final Future<Void> future = m_executor.submit(() -> {
            try {
                for (final String hostname : hosts) {
                    LOGGER.info("Decommissioning host {}", hostname);
                    m_filestoreService.decommissionHost(new NodeIdentifier(hostname));
                }

                return null;

            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Blocks until every host is done. A failure arrives as an ExecutionException that wraps
        // the RuntimeException. When the job thread is interrupted, the running task is cancelled.
        try {
            future.get();
        } catch (InterruptedException ex) {
            // Cancelling with true interrupts the executor thread running the host loop.
            // Rethrowing lets run's InterruptedException handler recommission the hosts.
            future.cancel(true);
            throw ex;
        }
    }

    /**
     * Update the pending topology to remove the data engine and filestore configuration.
     * @param nodes the list of nodes for which to remove the filestore
     * @throws Exception if there is an issue removing filestore from the topology
     */
    private void updatePendingTopology(final List<String> nodes) throws Exception {
        m_filestoreService.removeFilestoreFromPendingTopology(nodes);
    }

    @Override
    public String serializeInput(final List<Object> args) throws Exception {
        Preconditions.checkArgument(args != null);
        // Index 0 is the force flag and index 1 the delete-filestore flag. The hostnames are every
        // String element anywhere in the list. For example, [true, false, "n1", "n2"] yields hosts
        // [n1, n2] with force true and delete false. A non-String third entry still passes this
        // check but gives an empty host list.
        Preconditions.checkArgument(args.size() >= 3);
        Preconditions.checkArgument(args.get(0) instanceof Boolean);
        final Boolean force = (Boolean) args.get(0);

        Preconditions.checkArgument(args.get(1) instanceof Boolean);
        final Boolean deleteFilestore = (Boolean) args.get(1);

        final List<String> hostnameList = args.stream()
                .filter(o -> o instanceof String)
                .map(o -> (String) o)
                .collect(Collectors.toList());

        LOGGER.info("Serializing input for decommissioning job.  Hostnames = {}, force={}, delete filestore={}", hostnameList.size(), force, deleteFilestore);
        final DecommissionFilestoreJobParam jobParam = new DecommissionFilestoreJobParam(hostnameList, force, deleteFilestore);
        return m_objectMapper.writeValueAsString(jobParam);
    }

    @Override
    public int getTotalSteps(final AsyncJobType jobInfo) {
        final DecommissionFilestoreJobParam param = DecommissionFilestoreJobParam.deserializeInput(m_objectMapper, jobInfo.getArgs());
        // Must agree with run: the delete path executes only UpdatePendingTopology, while the
        // normal path counts every declared step.
        if (param.getDeleteFilestore()) {
            return 1;
        }
        return DecommissionFilestoreSteps.values().length;
    }

    @Override
    public Duration getDefaultTimeout(final String serializedJobArgs) {
        return m_timeoutService.getDecommissionFilestoreTimeout();
    }

    @Override
    public boolean isCancellationSupportedWhileRunning() {
        // When a running job is interrupted, run's InterruptedException handling is what
        // recommissions the hosts and resets the executor.
        return true;
    }

    @PreDestroy
    public void stop() {
        m_executor.shutdownNow();
    }
}
