/*
 * Converts between the stored ScheduleJob and the ScheduleJobType view model, and builds or edits
 * ScheduleJob objects from a ScheduleInfo. Both create methods go through createScheduleJob, which
 * derives the cron expression and the next run time from the ScheduleInfo and the current time; a
 * flag decides whether suspended, creation time, run count and previous job ids get fresh
 * defaults. updateScheduleJob starts from a copy of an existing job and recomputes the same
 * schedule-derived fields. A missing timeout is stored as -1 in every path.
 */
package com.elverel.tabadmin.webapp.schedule;

import com.elverel.tabadmin.webapp.viewmodels.ScheduleInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleJobTypeFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleJobTypeFactory.class);

    /**
     * A null job gives null; the cron expression is not copied, because the view carries the time,
     * recurrence and recurrence type instead.
     */
    public static ScheduleJobType buildScheduleJobType(ScheduleJob scheduleJob) {
        if (scheduleJob == null) {
            return null;
        }

        ScheduleJobType scheduleJobType = new ScheduleJobType();
        scheduleJobType.setScheduleJobId(scheduleJob.getScheduleJobId());
        scheduleJobType.setScheduleName(scheduleJob.getScheduleName());
        scheduleJobType.setJobType(scheduleJob.getJobType());
        scheduleJobType.setJobArgs(scheduleJob.getSerializedJobArgs());
        scheduleJobType.setJobTimeout(scheduleJob.getJobTimeOut());
        scheduleJobType.setSuspended(scheduleJob.getSuspended());
        scheduleJobType.setTimesRan(scheduleJob.getTimesRan());
        scheduleJobType.setPreviousJobIds(scheduleJob.getPreviousJobIds());
        ScheduleInfoType scheduleInfoType = new ScheduleInfoType();
        scheduleInfoType.setTimeToRun(scheduleJob.getTimeToRun());
        scheduleInfoType.setRecurence(scheduleJob.getRecurrence());
        // The view's recurrence interval is filled from the job's recurrence type.
        scheduleInfoType.setRecurrenceInterval(scheduleJob.getRecurrenceType());
        scheduleJobType.setScheduleInfoType(scheduleInfoType);
        scheduleJobType.setCreatedAt(scheduleJob.getCreatedAt());
        scheduleJobType.setNextRunAt(scheduleJob.getNextRun());

        return scheduleJobType;
    }

    /**
     * Passing false leaves the default fields unset so they can be copied from the view below; the
     * next run is still recomputed from now rather than taken from the view.
     */
    public static ScheduleJob createScheduleJobWithoutDefaults(ScheduleJobType scheduleJobType,
            ScheduleInfo scheduleInfo) {
        // Create the schedule job without defaults, then copy the remaining fields over.
        ScheduleJob job =
                createScheduleJob(scheduleJobType.getScheduleName(), scheduleJobType.getJobType(),
                        scheduleJobType.getJobArgs(), scheduleInfo,
                        Optional.of(scheduleJobType.getJobTimeout()), false);
        job.setSuspended(scheduleJobType.getSuspended());
        job.setCreatedAt(scheduleJobType.getCreatedAt());
        job.setTimesRan(scheduleJobType.getTimesRan());
        job.setScheduleJobId(scheduleJobType.getScheduleJobId());
        job.setPreviousJobIds(scheduleJobType.getPreviousJobIds());
        return job;
    }

    /**
     * Creates a new scheduled job with default values
     */
    public static ScheduleJob createScheduleJobWithDefaults(String scheduleName, String jobType,
            String serializedJobArgs, ScheduleInfo scheduleInfo, Optional<Integer> jobTimeOut) {
        return createScheduleJob(scheduleName, jobType, serializedJobArgs, scheduleInfo,
                jobTimeOut, true);
    }

    /**
     * The cron string comes from the ScheduleInfo, and the next run is what ScheduleCronGenerator
     * returns for that cron and the current time.
     */
    private static ScheduleJob createScheduleJob(String scheduleName, String jobType,
            String serializedJobArgs, ScheduleInfo scheduleInfo, Optional<Integer> jobTimeOut,
            boolean setDefaults) {
        ScheduleJob newSchedule = new ScheduleJob();
        newSchedule.setScheduleName(scheduleName);
        newSchedule.setJobType(jobType);
        newSchedule.setSerializedJobArgs(serializedJobArgs);

        newSchedule.setCron(scheduleInfo.toCronExp());
        newSchedule.setTimeToRun(scheduleInfo.getTimeAsString());
        newSchedule.setRecurrence(scheduleInfo.getRecurrence());
        newSchedule.setRecurrenceType(scheduleInfo.getRecurrenceType());

        ScheduleCronGenerator cronGenerator = new ScheduleCronGenerator(newSchedule.getCron());
        newSchedule.setNextRun(cronGenerator.next(new Date()));

        // With defaults, a new job starts unsuspended, created now, with zero runs and an empty
        // list of previous job ids.
        if (setDefaults) {
            newSchedule.setSuspended(false);
            newSchedule.setCreatedAt(new Date());
            newSchedule.setTimesRan(0);
            newSchedule.setPreviousJobIds(new ArrayList<Integer>());
        }

        // An absent timeout is stored as -1.
        if (jobTimeOut.isPresent()) {
            newSchedule.setJobTimeOut(jobTimeOut.get());
        } else {
            newSchedule.setJobTimeOut(-1);
        }
        return newSchedule;
    }

    /**
     * Starts from a copy of the old job made by ScheduleJob's copy constructor, then replaces the
     * serialized args, the schedule fields, the next run and the timeout.
     */
    public static ScheduleJob updateScheduleJob(ScheduleJob old, String jobType,
            List<Object> jobArgs, String serializedJobArgs, ScheduleInfo scheduleInfo,
            Optional<Integer> jobTimeOut) {
        ScheduleJob newSchedule = new ScheduleJob(old);
        newSchedule.setSerializedJobArgs(serializedJobArgs);

        newSchedule.setCron(scheduleInfo.toCronExp());
        newSchedule.setTimeToRun(scheduleInfo.getTimeAsString());
        newSchedule.setRecurrence(scheduleInfo.getRecurrence());
        newSchedule.setRecurrenceType(scheduleInfo.getRecurrenceType());

        ScheduleCronGenerator cronGenerator = new ScheduleCronGenerator(newSchedule.getCron());
        // The next run is computed again from now, so an edited schedule follows its new cron at
        // once.
        newSchedule.setNextRun(cronGenerator.next(new Date()));

        if (jobTimeOut.isPresent()) {
            newSchedule.setJobTimeOut(jobTimeOut.get());
        } else {
            newSchedule.setJobTimeOut(-1);
        }

        return newSchedule;
    }
}
