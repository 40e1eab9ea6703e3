/*
 * Runs the begin, commit and rollback phases of one restore participant as job steps. A subclass
 * supplies filter plus the three phase bodies, and the constructor supplies one step id per phase.
 * Each run*Step method hands JobStepRunner a runnable that filters the full deployment and then
 * calls the matching phase with the result and the job parameters. Unchecked exceptions pass
 * through unchanged, and checked ones are wrapped in RuntimeException. getBackupRestorePort gives
 * subclasses the primary port of the backup/restore service on a host.
 */
package com.elverel.tabadmin.webapp.restore;

import com.google.common.base.Throwables;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.IJobStep;
import com.elverel.tabadmin.webapp.asyncjobs.JobStepRunner;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobConstants;
import com.elverel.tabadmin.webapp.asyncjobs.RestoreJobParam;
import com.elverel.tabadmin.webapp.impl.ServicePortsHelper;
import com.elverel.tabadmin.webapp.topology.TopologyDeployment;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.util.Collections;

public abstract class AbstractRestoreActions implements IRestoreActions {
	protected final ServicePortsHelper m_serverPortsHelper;
	/**
	 * One id per phase; each run*Step method passes only its own id to runStep.
	 */
	private final IJobStep m_beginStepId, m_commitStepId, m_rollbackStepId;
	protected final RestoreMultiNode m_restoreMultiNode;

	protected AbstractRestoreActions(IJobStep beginStepId, IJobStep commitStepId, IJobStep rollbackStepId,
									 ServicePortsHelper serverPortsHelper, RestoreMultiNode restoreMultiNode) {
		m_beginStepId = beginStepId;
		m_commitStepId = commitStepId;
		m_rollbackStepId = rollbackStepId;
		m_serverPortsHelper = serverPortsHelper;
		m_restoreMultiNode = restoreMultiNode;
	}

	/**
	 * Gets the whole deployment and returns the part a phase acts on; it is called again for every
	 * phase rather than cached.
	 */
	protected abstract TopologyDeployment filter(TopologyDeployment servicesPerNode);

	/**
	 *
	 * @param params - RestoreJobParam for current restore
	 */
	protected abstract void begin(TopologyDeployment servicesPerNode, RestoreJobParam params);

	/**
	 *
	 * @param params - RestoreJobParam for current restore
	 */
	protected abstract void commit(TopologyDeployment servicesPerNode, RestoreJobParam params);

	/**
	 *
	 * @param params - RestoreJobParam for current restore
	 */
	protected abstract void rollback(TopologyDeployment servicesPerNode, RestoreJobParam params);

	@Override
	public void runBeginStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment servicesPerNode, RestoreJobParam params) {
		try {
			// The cast selects the IRunnableThatThrows form of runStep. Because filter is called
			// inside the lambda, it runs only when the runner invokes the runnable, so its
			// failures also surface through the step.
			stepRunner.runStep(jobInfo, m_beginStepId, Collections.emptyList(), (IRunnableThatThrows) () -> begin(filter(servicesPerNode), params));
		} catch (Exception e) {
			// Unchecked exceptions propagate as they are; checked ones are wrapped because the
			// interface methods declare none.
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void runCommitStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment servicesPerNode, RestoreJobParam params) {
		try {
			stepRunner.runStep(jobInfo, m_commitStepId, Collections.emptyList(), (IRunnableThatThrows) () -> commit(filter(servicesPerNode), params));
		} catch (Exception e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void runRollbackStep(JobStepRunner stepRunner, AsyncJobType jobInfo, TopologyDeployment servicesPerNode, RestoreJobParam params) {
		try {
			stepRunner.runStep(jobInfo, m_rollbackStepId, Collections.emptyList(), (IRunnableThatThrows) () -> rollback(filter(servicesPerNode), params));
		} catch (Exception e) {
			Throwables.throwIfUnchecked(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Any exception from the helper lookup reaches the caller unwrapped.
	 */
	protected int getBackupRestorePort(String hostName) throws Exception {
		return m_serverPortsHelper.getPrimaryPort(hostName, RestoreJobConstants.BACKUP_RESTORE_SERVICE);
	}

}
