/*
 * Runs one job step and records how it went in JSON job-specific data on the job. That data is
 * saved before the step's exceptions are rethrown, so getTotalSteps can still read it when the job
 * fails. The step reconfigures and deletes the ZNode only when the secure-asset-keys setting is on
 * and the ZNode exists. getTotalSteps reads the saved flags back and counts the reconfigure and
 * delete steps only as far as they succeeded.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.elverel.tabadmin.assetkeys.AssetKeysZookeeperStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.UpgradeAssetKeysSteps;
import com.elverel.tabadmin.webapp.security.AssetKeysService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * During each server job run, moves assetkeys (if present) from zookeeper to tabadmin configuration. The job is safe to
 * be run multiple times immaterial of the state Assetkeys is present as and when job reruns, it will just move the
 * assetkeys from ZNode to tabadmin configuration.
 */
@Component
public class UpgradeAssetKeysJob extends JobType {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeAssetKeysJob.class);

    private final ObjectMapper m_objectMapper;
    private final ReconfigureJob m_reconfigureJob;
    private final AssetKeysService m_assetKeysService;
    private final AssetKeysZookeeperStore m_assetKeysZookeeperStore;

    @Autowired
    public UpgradeAssetKeysJob(
            JobStepRunner stepRunner,
            ObjectMapper objectMapper,
            ReconfigureJob reconfigureJob,
            AssetKeysService assetKeysService,
            AssetKeysZookeeperStore assetKeysZookeeperStore) {
        super(stepRunner);
        m_objectMapper = objectMapper;
        m_reconfigureJob = reconfigureJob;
        m_assetKeysService = assetKeysService;
        m_assetKeysZookeeperStore = assetKeysZookeeperStore;
    }

    @Override
    public String getType() {
        return JobDefinitions.UpgradeAssetKeysJob.toString();
    }

    @Override
    public void run(final AsyncJobType jobInfo) throws Exception {
        // Both flags start true, so a run that skips the move or completes it records success.
        final JobSpecificData jobSpecificData = new JobSpecificData();

        m_stepRunner.runStep(
                jobInfo,
                UpgradeAssetKeysSteps.MoveAssetKeysToConfigurationIfZNodePresent,
                Collections.emptyList(),
                () -> {
                    moveAssetKeysToConfigurationIfPresentInZK(jobInfo, jobSpecificData);
                });

        // Reached only when the step did not throw; the failure paths save their own data before
        // rethrowing.
        updateJobSpecificData(jobInfo, jobSpecificData);
    }

    private void updateJobSpecificData(AsyncJobType jobInfo, JobSpecificData jobSpecificData)
            throws JsonProcessingException {
        jobInfo.setJobTypeSpecificData(m_objectMapper.writeValueAsString(jobSpecificData));
        // The total is recalculated after each save, since it depends on the saved flags and on
        // the live ZooKeeper check.
        jobInfo.getDetailedProgress().setTotalSteps(getTotalSteps(jobInfo));
    }

    /** Move asset keys from zookeeper to configuration, overwriting the current ones, if they are present in zookeeper */
    private void moveAssetKeysToConfigurationIfPresentInZK(
            AsyncJobType jobInfo, JobSpecificData jobSpecificData) throws Exception {
        if (areAssetKeysInZKWhenSecureAssetKeysFFOn()) {
            LOGGER.info("Moving assetKeys to configuration and deleting ZNode");
            final Map<Integer, String> assetKeys = m_assetKeysZookeeperStore.getAssetKeys();
            // Keys are overwritten in the service before reconfiguring, and the ZNode is deleted
            // only after the reconfigure succeeds, so keys are never removed from ZooKeeper before
            // they reach the applied configuration.
            m_assetKeysService.saveAndOverwriteCurrentAssetKeys(assetKeys);

            try {
                m_reconfigureJob.runUpdateConfiguration(jobInfo);
            } catch (Exception e) {
                LOGGER.error("Reconfiguration failed while saving AssetKeys");
                // Saves the failure before rethrowing so the reported total leaves out the
                // reconfigure steps.
                jobSpecificData.setReconfigureSucceeded(false);
                updateJobSpecificData(jobInfo, jobSpecificData);
                throw e;
            }

            try {
                // Retries only on KeeperException.BadVersionException, waiting from 100 ms and
                // backing off up to 5000 ms between attempts; any other exception fails at once.
                Failsafe.with(
                                new RetryPolicy()
                                        .retryOn(
                                                ImmutableList.of(
                                                        KeeperException.BadVersionException.class))
                                        .withBackoff(
                                                100, 5000, TimeUnit.MILLISECONDS))
                        .run(() -> m_assetKeysZookeeperStore.deleteAssetKeysZNode());
            } catch (Exception e) {
                LOGGER.error("Deleting Assetkeys ZNode failed");
                // The reconfigure succeeded by this point, so only the delete flag is set to
                // false.
                jobSpecificData.setDeleteZNodeSucceeded(false);
                updateJobSpecificData(jobInfo, jobSpecificData);
                throw e;
            }
        }
    }

    public String serializeInput(final List<Object> args) throws Exception {
        // Always throws; run takes everything it needs from services rather than from the job's
        // args.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getTotalSteps(final AsyncJobType jobInfo) {
        final JobSpecificData jobSpecificData;

        // Null or empty data means nothing has been saved yet, so the defaults with both flags
        // true are used.
        if (Strings.isNullOrEmpty(jobInfo.getJobTypeSpecificData())) {
            jobSpecificData = new JobSpecificData();
        } else {
            try {
                jobSpecificData =
                        m_objectMapper.readValue(
                                jobInfo.getJobTypeSpecificData(), JobSpecificData.class);
            } catch (IOException ex) {
                // IOException is wrapped because the overridden signature declares no checked
                // exceptions.
                throw new RuntimeException(ex);
            }
        }

        return getTotalSteps(jobSpecificData);
    }

    /**
     * Example: with keys in ZooKeeper, reconfigure taking R steps and both flags true, the total
     * is 1 + 1 + R + 1; if the reconfigure failed it is 2.
     */
    private int getTotalSteps(JobSpecificData jobSpecificData) {
        // The job starts with one step. If asset keys are in zookeeper, a step is added,
        // plus the reconfigure steps and the ZNode deletion step as far as they succeeded.
        int totalSteps = 1;

        // The ZNode check runs live on each call, so the result depends on ZooKeeper's state at
        // that moment.
        if (areAssetKeysInZKWhenSecureAssetKeysFFOn()) {
            totalSteps++;
            if (jobSpecificData.getReconfigureSucceeded()) {
                totalSteps += m_reconfigureJob.getTotalSteps();
            }

            // The delete step is counted only when both flags are true, because deletion is never
            // tried after a failed reconfigure.
            if (jobSpecificData.getReconfigureSucceeded()
                             == true
                    && jobSpecificData.getDeleteZNodeSucceeded() == true) {
                totalSteps++;
            }
        }
        return totalSteps;
    }

    // True when securing asset keys on-prem is enabled and the asset keys ZNode still exists
    private boolean areAssetKeysInZKWhenSecureAssetKeysFFOn() {
        try {
            // Short-circuits, so ZooKeeper is not queried when the setting is off; checked
            // exceptions from either call are wrapped as unchecked.
            return m_assetKeysService.isSecuringAssetKeysOnPremEnabled()
                    && m_assetKeysZookeeperStore.doesAssetKeyZNodeExist();
        } catch (Exception ex) {
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    public Duration getDefaultTimeout(final String serializedJobArgs) {
        // The argument is ignored; the timeout is a fixed constant borrowed from the restore job.
        return RestoreJobConstants.DEFAULT_TIMEOUT;
    }

    /**
     * Serialized with Jackson through its getters and setters, so those names set the JSON
     * property names in the saved data.
     */
    private static class JobSpecificData {

        private boolean m_reconfigureSucceeded;
        private boolean m_deleteZNodeSucceeded;

        public JobSpecificData() {
            m_reconfigureSucceeded = true;
            m_deleteZNodeSucceeded = true;
        }

        public boolean getReconfigureSucceeded() {
            return m_reconfigureSucceeded;
        }

        public boolean getDeleteZNodeSucceeded() {
            return m_deleteZNodeSucceeded;
        }

        public void setReconfigureSucceeded(boolean reconfigureSucceeded) {
            this.m_reconfigureSucceeded = reconfigureSucceeded;
        }

        public void setDeleteZNodeSucceeded(boolean deleteZNodeSucceeded) {
            this.m_deleteZNodeSucceeded = deleteZNodeSucceeded;
        }
    }
}
