/*
 * Base for backup actions that runs the subclass's backup work as one tracked job step.
 * runBackupStep hands backup() to the JobStepRunner under the step id fixed at construction. Each
 * call creates a fresh error list that the runner and backup() share.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A base class containing basic functionality for backup actions.
 */
public abstract class AbstractBackupAction implements IBackupAction {
    private final IJobStep m_stepId;

    protected AbstractBackupAction(IJobStep stepId) {
        m_stepId = stepId;
    }

    @Override
    public Set<String> getNodesToBackup(TopologyDeployment clusterTopology) {
        // Default of no nodes. Actions tied to particular nodes override this.
        return ImmutableSet.of();
    }

    @Override
    public void runBackupStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment clusterTopology, GenerateBackupJobParam params) {
        List<String> errorData = new ArrayList<>();

        try {
            // The cast picks the IRunnableThatThrows form for the lambda. errorData is the same
            // list the runner receives, so messages that backup() adds reach it.
            stepRunner.runStep(jobInfo, m_stepId, errorData, (IRunnableThatThrows) () -> backup(clusterTopology, params, errorData));

        } catch (Exception e) {
            // Unchecked exceptions pass through unchanged. Checked ones are wrapped because this
            // method declares none.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Generate the backup files and add them to the "backup_staging" subdirectory in the data directory.
     */
    protected abstract void backup(TopologyDeployment clusterTopology, GenerateBackupJobParam params, List<String> errorsData);
}
