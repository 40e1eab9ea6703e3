/*
 * Declares the three steps of a restore job: begin, commit and rollback. Each step is run through
 * a JobStepRunner for a given job type, against a topology deployment and with the restore job's
 * parameters.
 */
package com.elverel.tabadmin.webapp.restore;

import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

public interface IRestoreActions {
  void runBeginStep(JobStepRunner stepRunner, AsyncJobType jobType, TopologyDeployment topology, RestoreJobParam jobParam);

  void runCommitStep(JobStepRunner stepRunner, AsyncJobType jobType, TopologyDeployment topology, RestoreJobParam jobParam);

  void runRollbackStep(JobStepRunner stepRunner, AsyncJobType jobType, TopologyDeployment topology, RestoreJobParam jobParam);
}
