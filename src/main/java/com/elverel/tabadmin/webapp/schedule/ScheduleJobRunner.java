/*
 * Once a minute, if the cluster is Initialized, fetches schedules from ScheduleJobService with the
 * "requested" argument and starts an async job for each one that is due. getSchedulesToRun skips
 * schedules that are suspended, whose job type already has a Created or Running async job, or
 * whose next run is still ahead. A schedule more than an hour overdue is rescheduled instead of
 * run. scheduleJobMonitor then creates the job, reports telemetry and records the job id on the
 * schedule.
 */
package com.elverel.tabadmin.webapp.schedule;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobStore;
import com.elverel.tabadmin.webapp.impl.ClusterPropertiesService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.InitializationStateType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Schedule Job Runner object,
 * Scheduler that runs every X seconds to query and run all schedules.
 */
@EnableScheduling
@Component
@ConditionalOnAppConfiguration(key = "features.TsmSchedules")
public class ScheduleJobRunner
{
    private final ScheduleJobService m_scheduleJobService;

    private final AsyncJobStore m_asyncJobStore;

    private final ClusterPropertiesService m_clusterPropertiesService;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleJobRunner.class);

    private final TSMTelemetryReporter m_telemetryReporter;

    @Autowired
    public ScheduleJobRunner(final ScheduleJobService a_scheduleJobService, final AsyncJobStore a_asyncJobStore,
                             final TSMTelemetryReporter a_telemetryReporter,
                             final ClusterPropertiesService a_clusterPropertiesService)
    {
        m_scheduleJobService = a_scheduleJobService;
        m_asyncJobStore = a_asyncJobStore;
        m_clusterPropertiesService = a_clusterPropertiesService;
        m_telemetryReporter = a_telemetryReporter;
    }

    /**
     * Spring's fixedRate spaces start times 60000 ms apart, so a due schedule is normally picked
     * up within a minute.
     */
    @Scheduled(fixedRate = 60 * 1000)
    public void scheduleJobMonitor() throws Exception
    {
        List<ScheduleJob> schedulesToRun = getSchedulesToRun();
        if (schedulesToRun.size() > 0)
        {
            LOGGER.info("Number of schedules to run: " + schedulesToRun.size());
        }
        for (ScheduleJob schedule : schedulesToRun)
        {
            // -1 becomes an empty Optional meaning no timeout; any other value, such as 300, is
            // passed as Optional.of(300).
            Optional<Integer> jobTimeOut = schedule.getJobTimeOut() == -1 ?
                                           Optional.empty() :
                                           Optional.of(schedule.getJobTimeOut());
            List<Object> transformedJobArgs = m_scheduleJobService.transformToScheduleArgs(schedule);
            AsyncJobType asyncJob =
            m_asyncJobStore.create(schedule.getJobType(), transformedJobArgs, jobTimeOut);
            m_telemetryReporter.reportEventOnPremOnly(
            TSMEventGenerator.generateScheduledJobEvent(schedule.getScheduleJobId(), asyncJob.getId()));
            // The next run advances only after the async job exists. If create or telemetry
            // throws, the loop ends there, and that schedule and all later ones keep their past
            // next run. They are reconsidered on the next tick unless they are over an hour late
            // by then.
            m_scheduleJobService.updateNextRunAtAndHistory(schedule, asyncJob.getId());
        }
    }

    @VisibleForTesting
    List<ScheduleJob> getSchedulesToRun() throws Exception
    {
        List<ScheduleJob> schedulesToRun = new ArrayList<>();
        // Before initialization nothing is read, so no schedule runs or is rescheduled.
        if (m_clusterPropertiesService.getInitializationState() != InitializationStateType.Initialized)
        {
            return schedulesToRun;
        }
        final List<ScheduleJob> allSchedules = m_scheduleJobService.getSchedules("requested");
        for (ScheduleJob schedule : allSchedules)
        {
            // User paused the schedule or AsyncJobStore have the same AsyncJob currently running/in the queue.
            if (schedule.getSuspended() || asyncJobStoreHasSameAsyncJob(schedule.getJobType())
                || isNextRunInFuture(schedule))
            {
                continue;
            }
            if (isNextRunBeforeThePastHour(schedule))
            {
                // Overdue by more than an hour: the service moves the next run forward without
                // starting a job, so missed runs are dropped rather than run late.
                m_scheduleJobService.updateNextRunAt(schedule);
                continue;
            }
            schedulesToRun.add(schedule);
        }
        return schedulesToRun;
    }

    @VisibleForTesting
    boolean asyncJobStoreHasSameAsyncJob(String jobType)
    {
        // Only Created or Running jobs of the same type block; finished jobs and jobs with no
        // status do not.
        List<AsyncJobType> sameJobs = m_asyncJobStore.getJobs(asyncJob ->
                                                              jobType.equals(asyncJob.getJobType()) &&
                                                              asyncJob.getStatus() != null &&
                                                              (asyncJob.getStatus() == JobStatusType.Created ||
                                                               asyncJob.getStatus() == JobStatusType.Running));
        return sameJobs.size() > 0;
    }

    @VisibleForTesting
    boolean isNextRunInFuture(ScheduleJob schedule) throws Exception
    {
        final Date nextRunAt = schedule.getNextRun();
        // Strict comparison: a next run equal to the current instant counts as due.
        return nextRunAt.after(new Date());
    }

    @VisibleForTesting
    boolean isNextRunBeforeThePastHour(ScheduleJob schedule) throws Exception
    {
        // Example: at 10:00 the cutoff is 09:00; a next run of 08:45 is before it and is
        // rescheduled, while 09:30 is not and the schedule runs.
        Calendar calendar = Calendar.getInstance();
        // When a schedule's next run is before the past hour,
        // the schedule will not run and its next run will be updated to the future date/time.
        calendar.add(Calendar.MINUTE, -60);
        Date hourAgo = calendar.getTime();
        return schedule.getNextRun().before(hourAgo);
    }
}
