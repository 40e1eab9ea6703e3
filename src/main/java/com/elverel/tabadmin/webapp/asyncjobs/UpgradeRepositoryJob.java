/*
 * Defines the asynchronous job that upgrades the repository database. It runs the whole upgrade as
 * one tracked step that delegates to UpgradeRepositoryRunner. Its input is a single boolean
 * start-server flag serialized to JSON. Its progress total adds the job's own steps to those the
 * runner reports for the same job.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.UpgradeRepositorySteps;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.repository.UpgradeRepositoryRunner;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpgradeRepositoryJob extends JobType {

  private final ObjectMapper m_objectMapper;
  private final TimeoutService m_timeoutService;
  private final UpgradeRepositoryRunner m_upgradeRepositoryRunner;

  @Autowired
  public UpgradeRepositoryJob(JobStepRunner stepRunner,
                              ObjectMapper objectMapper,
                              UpgradeRepositoryRunner upgradeRepositoryRunner,
                              TimeoutService timeoutService) {
    super(stepRunner);
    m_objectMapper = objectMapper;
    m_upgradeRepositoryRunner = upgradeRepositoryRunner;
    m_timeoutService = timeoutService;
  }

  @Override
  public String getType() {
    return JobDefinitions.UpgradeRepositoryJob.toString();
  }

  @Override
  public void run(final AsyncJobType jobInfo) throws Exception {
      // Wraps the runner call in the UpgradeDatabase step so the step runner tracks it; the step
      // gets no extra arguments.
      m_stepRunner.runStep(
        jobInfo,
        UpgradeRepositorySteps.UpgradeDatabase,
        Collections.emptyList(),
        (IRunnableThatThrows) () -> m_upgradeRepositoryRunner.run(jobInfo)
        );
  }

  public String serializeInput(final List<Object> args) throws Exception {

    // Input must be a list of exactly one Boolean; a null list, a different count or another type
    // fails with IllegalArgumentException before anything is serialized.
    Preconditions.checkArgument(args != null);
    Preconditions.checkArgument(args.size() == 1);
    Preconditions.checkArgument(args.get(0) instanceof Boolean);

    boolean startServer = (boolean) args.get(0);

    // Example: arguments [true] become the JSON form of UpgradeServerJobParam with startServer set
    // to true.
    return m_objectMapper.writeValueAsString(new UpgradeServerJobParam(startServer));
  }

  @Override
  public int getTotalSteps(final AsyncJobType jobInfo)  {
    // Example: with one value in UpgradeRepositorySteps and 4 steps reported by the runner,
    // progress counts 5 in total.
    return UpgradeRepositorySteps.values().length + m_upgradeRepositoryRunner.getTotalSteps(jobInfo);
  }

  public Duration getDefaultTimeout(String serializedJobArgs) {
    // Uses the upgrade process timeout whatever the serialized arguments hold.
    return m_timeoutService.getUpgradeProcessTimeout();
  }
}
