/*
 * Contract for one backup step of a job: which nodes it covers for a topology, how it runs through
 * a job step runner, and its per-node size estimate.
 */
package com.elverel.tabadmin.webapp.backup;

import com.elverel.service.NodeIdentifier;
import com.elverel.tabadmin.webapp.asyncjobs.GenerateBackupJobParam;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Map;
import java.util.Set;

public interface IBackupAction
{
    Set<String> getNodesToBackup(TopologyDeployment newTopology);

    void runBackupStep(final JobStepRunner stepRunnerExecutor, final AsyncJobType asyncJobType, TopologyDeployment newTopology, GenerateBackupJobParam param);

    Map<NodeIdentifier, Long> estimateBackupSize(TopologyDeployment clusterTopology);
}
