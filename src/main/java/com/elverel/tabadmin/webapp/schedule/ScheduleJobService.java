package com.elverel.tabadmin.webapp.schedule;

import com.elverel.core.spring.ConditionalOnAppConfiguration;
import com.elverel.tabadmin.telemetry.TSMEventGenerator;
import com.elverel.tabadmin.telemetry.TSMTelemetryReporter;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.asyncjobs.JobRegistry;
import com.elverel.tabadmin.webapp.asyncjobs.JobType;
import com.elverel.tabadmin.webapp.exceptions.RestException;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleInfoType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobState;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleJobType;
import com.elverel.tabadmin.webapp.viewmodels.ScheduleRecurrenceType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service class for scheduling jobs.
 */
@ConditionalOnAppConfiguration(key = "features.TsmSchedules")
@Component
public class ScheduleJobService {

    private final static Logger LOGGER = LoggerFactory.getLogger(ScheduleJobService.class);
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    private final ScheduleJobStore m_scheduleJobStore;
    /**
     * The cast fails with ClassCastException if the registry holds a non-JobType entry under that
     * name.
     */
    private final Function<String, JobType> m_jobSupplier;
    private final TSMTelemetryReporter m_telemetryReporter;

    @Autowired
    public ScheduleJobService(ScheduleJobStore scheduleJobStore, JobRegistry jobRegistry,
            TSMTelemetryReporter telemetryReporter) {
        m_scheduleJobStore = scheduleJobStore;

        // Looks up the job type by name in the registry.
        m_jobSupplier = jobName -> (JobType) jobRegistry.get(jobName);
        m_telemetryReporter = telemetryReporter;
    }

    /**
     * Get the schedule.
     * 
     * @param version the version of job to get.
     * @param scheduleJobId id of schedule to get.
     * @return ScheduleJob
     */
    public ScheduleJob getSchedule(String version, int scheduleJobId) {
        return m_scheduleJobStore.getSchedule(version, scheduleJobId);
    }

    /**
     * Get all schedules from the version.
     * 
     * @param version the version of schedule.
     * @return List of schedulejob.
     */
    public List<ScheduleJob> getSchedules(final String version) {
        return m_scheduleJobStore.getSchedules(version);
    }

    /**
     * Add a new schedule. This should not be called when importing schedules.
     * 
     * @param jobType the type of job.
     * @param jobArgs the arguments of the job.
     * @param scheduleInfo the information about the schedule.
     * @param jobTimeOut the timeout for the job.
     * @return ScheduleJob
     * @throws Exception
     */
    public ScheduleJob createSchedule(final String jobType, final List<Object> jobArgs, final ScheduleInfoType scheduleInfo,
            Optional<Integer> jobTimeOut) throws Exception {
        // Time and recurrence are checked before anything is serialized or stored, so bad input
        // creates nothing.
        ScheduleInfo scheduleInfoObj = buildScheduleInfo(scheduleInfo);
        String serializedJobArgs = serializeInputs(jobType, jobArgs);
        ScheduleJob schedule = ScheduleJobTypeFactory.createScheduleJobWithDefaults(scheduleInfo.getScheduleName(), jobType,
                serializedJobArgs, scheduleInfoObj, jobTimeOut);

        ScheduleJob createdSchedule = m_scheduleJobStore.create(schedule);
        LOGGER.info("Created schedule id {}. Next run at: {}", createdSchedule.getScheduleJobId(),
                createdSchedule.getNextRun());

        reportScheduleEvent(createdSchedule, ScheduleJobState.ACTIVE);

        return createdSchedule;
    }

    /**
     * Adds the passed list of schedules directly to the "pending" version of the job table.
     * 
     * @param scheduleJobs the schedules to add to the "pending" version of the store.
     * @throws Exception
     */
    public void importSchedules(List<ScheduleJob> scheduleJobs) throws Exception {
        LOGGER.info("Importing {} schedules directly into pending.", scheduleJobs.size());

        // Imported schedules keep their own suspended flag, and telemetry reports each one with
        // the state it arrived in.
        m_scheduleJobStore.importSchedules(scheduleJobs);

        for (ScheduleJob scheduleJob : scheduleJobs) {
            if (scheduleJob.getSuspended()) {
                reportScheduleEvent(scheduleJob, ScheduleJobState.SUSPENDED);
            } else {
                reportScheduleEvent(scheduleJob, ScheduleJobState.ACTIVE);
            }
        }
    }

    /**
     * Delete the schedule from the "pending" version of the job table.
     * 
     * @param scheduleJobId id of schedule to delete from the "pending" version of the store.
     * @throws Exception
     */
    public void deleteSchedule(int scheduleJobId) throws Exception {
        // The schedule is read before the delete so telemetry can still describe it; doing this
        // after the delete would lose it.
        ScheduleJob scheduleJob = m_scheduleJobStore.getSchedule("pending", scheduleJobId);
        reportScheduleEvent(scheduleJob, ScheduleJobState.DELETED);

        m_scheduleJobStore.deletePendingSchedule(scheduleJobId);
    }

    /**
     * Makes pending changes to the schedule store persistent.
     * 
     * @throws Exception
     */
    public void promoteSchedules() throws Exception {
        m_scheduleJobStore.promoteSchedules();
    }

    /**
     * Reverts changes to the schedule store that have been made since the last promote operation.
     * 
     * @throws Exception
     */
    public void revertSchedules() throws Exception {
        m_scheduleJobStore.revertSchedules();
    }

    /**
     * Compares two versions of the schedule job store and returns a map of the differences.
     * 
     * The map contains as key the scheduleJobId where the expected version differs from the original.
     * The type of the ScheduleJob stored for a key k will reflect the state in the 'expected' version.
     * In the event a schedule is deleted, a null will be stored as the value for the key.
     * Only the differing ScheduleJob is returned.
     * 
     * @param original the version to compare from.
     * @param expected the version to compare to.
     * @return map of schedule id to the differing ScheduleJob.
     */
    public Map<Integer, ScheduleJob> diff(String original, String expected) {

        Map<Integer, ScheduleJob> origSchedules = m_scheduleJobStore.getSchedulesAsMap(original);
        Map<Integer, ScheduleJob> expectedSchedules = m_scheduleJobStore.getSchedulesAsMap(expected);

        Map<Integer, ScheduleJob> diff = new HashMap<Integer, ScheduleJob>();

        // A schedule that is the same in both versions is left out of the map. A null value means
        // the schedule was removed, so callers must use containsKey to tell a removal from an
        // absent key.
        for (Map.Entry<Integer, ScheduleJob> schedule : origSchedules.entrySet()) {
            Integer scheduleId = schedule.getKey();
            ScheduleJob scheduleJob = schedule.getValue();

            // Schedule could have been deleted in "expected" version.
            if (!expectedSchedules.containsKey(scheduleId)) {
                diff.put(scheduleId, null);
            } else if (!scheduleJob.equals(expectedSchedules.get(scheduleId))) {
                // Record the difference
                diff.put(scheduleId, expectedSchedules.get(scheduleId));
            }
        }

        // Add in new schedules
        expectedSchedules.keySet().forEach(sId -> {
            if (!origSchedules.containsKey(sId)) {
                diff.put(sId, expectedSchedules.get(sId));
            }
        });

        return diff;
    }

    /**
     * Resume the schedule.
     * 
     * @param scheduleJobId id of schedule to resume.
     * @throws Exception
     */
    public void resumeSchedule(int scheduleJobId) throws Exception {
        ScheduleJob old = m_scheduleJobStore.getSchedule("pending", scheduleJobId);
        // Changes go onto a copy, and the "pending" version is then updated with it;
        // promoteSchedules is what makes them persistent.
        ScheduleJob newSchedule = new ScheduleJob(old);

        newSchedule.setSuspended(false);
        reportScheduleEvent(newSchedule, ScheduleJobState.ACTIVE);

        m_scheduleJobStore.updatePendingSchedule(newSchedule);
    }

    /**
     * Suspend the schedule.
     * 
     * @param scheduleJobId id of schedule to suspend.
     * @throws Exception
     */
    public void suspendSchedule(int scheduleJobId) throws Exception {
        ScheduleJob old = m_scheduleJobStore.getSchedule("pending", scheduleJobId);
        ScheduleJob newSchedule = new ScheduleJob(old);

        newSchedule.setSuspended(true);
        reportScheduleEvent(newSchedule, ScheduleJobState.SUSPENDED);

        m_scheduleJobStore.updatePendingSchedule(newSchedule);
    }

    /**
     * Update the recurrence for the schedule.
     * 
     * @param scheduleJobId id of the schedule to update recurrence.
     * @param scheduleInfoType the new schedule info.
     * @throws Exception
     */
    public void updateScheduleRecurrence(int scheduleJobId, ScheduleInfoType scheduleInfoType) throws Exception {
        ScheduleJob old = m_scheduleJobStore.getSchedule("pending", scheduleJobId);
        ScheduleJob newSchedule = new ScheduleJob(old);
        newSchedule.setRecurrenceType(scheduleInfoType.getRecurrenceInterval());
        newSchedule.setTimeToRun(scheduleInfoType.getTimeToRun());
        newSchedule.setRecurrence(scheduleInfoType.getRecurence());
        ScheduleInfo scheduleInfo = buildScheduleInfo(scheduleInfoType);
        newSchedule.setCron(scheduleInfo.toCronExp());
        ScheduleCronGenerator cronGenerator = new ScheduleCronGenerator(newSchedule.getCron());
        // A new recurrence is counted from the current time rather than from the old next run, so
        // the old next run is dropped.
        newSchedule.setNextRun(cronGenerator.next(new Date()));
        LOGGER.info("Updating schedule {} with next run {}", newSchedule.getScheduleJobId(), newSchedule.getNextRun());

        reportScheduleEvent(newSchedule, ScheduleJobState.UPDATED);
        m_scheduleJobStore.updatePendingSchedule(newSchedule);
    }

    /**
     * Update the arguments for the job for this schedule.
     * 
     * @param jobType the type of job.
     * @param jobArgs the arguments for the job.
     * @param scheduleInfoType the schedule info.
     * @param jobTimeOut timeout for the job.
     * @return ScheduleJob
     * @throws Exception
     */
    public ScheduleJob updateScheduleJobArgs(
            final String jobType,
            final List<Object> jobArgs,
            final ScheduleInfoType scheduleInfoType,
            final Optional<Integer> jobTimeOut) throws Exception {
        int scheduleJobId = scheduleInfoType.getScheduleJobId();
        ScheduleJob old = m_scheduleJobStore.getSchedule("pending", scheduleJobId);
        // A schedule's job type cannot be changed through an argument update; a different type is
        // rejected as forbidden.
        if (!(old.getJobType().equals(jobType))) {
            throw new RestException(RestApiErrorResponseCode.FORBIDDEN, "errors.method_not_allowed.summary",
                    "errors.method_not_allowed.schedule");
        }

        ScheduleInfo scheduleInfo = buildScheduleInfo(scheduleInfoType);
        String serializedJobArgs = serializeInputs(jobType, jobArgs);
        ScheduleJob schedule = ScheduleJobTypeFactory.updateScheduleJob(old, jobType, jobArgs, serializedJobArgs,
                scheduleInfo, jobTimeOut);
        // A null name keeps the existing name, so a partial update does not clear it.
        if (null != scheduleInfoType.getScheduleName()) {
            schedule.setScheduleName(scheduleInfoType.getScheduleName());
        }

        m_scheduleJobStore.updatePendingSchedule(schedule);
        LOGGER.info("Updating schedule id {} with next run {}", schedule.getScheduleJobId(), schedule.getNextRun());

        reportScheduleEvent(schedule, ScheduleJobState.UPDATED);

        // The schedule is read back from the store so the caller gets what was persisted, not the
        // locally built object.
        return m_scheduleJobStore.getSchedule("pending", scheduleJobId);
    }

    /**
     * update nextRunTime and add asyncJobID to the history of this schedule
     * 
     * @param schedule the schedule to update.
     * @param asyncJobID id of the async job that ran for this schedule.
     * @throws Exception
     */
    public void updateNextRunAtAndHistory(ScheduleJob schedule, Integer asyncJobID) throws Exception {
        // Calculate next run time
        ScheduleCronGenerator cronGenerator = new ScheduleCronGenerator(schedule.getCron());
        // The next run is counted forward from the previous scheduled time, not from now, so a
        // late-running job does not shift the schedule; a run that was missed is still followed by
        // the very next cron time after it.
        Date nextRun = cronGenerator.next(schedule.getNextRun());
        List<Integer> previousJobIds = schedule.getPreviousJobIds();
        // This appends to the list belonging to the caller's schedule before the copy is made, so
        // the passed-in schedule sees the new id as well.
        previousJobIds.add(asyncJobID);
        ScheduleJob newSchedule = new ScheduleJob(schedule);
        newSchedule.setNextRun(nextRun);
        newSchedule.setTimesRan(schedule.getTimesRan() + 1);
        newSchedule.setPreviousJobIds(previousJobIds);
        LOGGER.info("Updating schedule {} with new next run at {} and previous job id {}", newSchedule.getScheduleJobId(),
                newSchedule.getNextRun(), asyncJobID);

        // Unlike the user edits, which only touch "pending", run bookkeeping updates every
        // version, so a later revert does not roll back run counts or next-run times.
        m_scheduleJobStore.updateScheduleEverywhere(newSchedule);
    }

    /**
     * Update the next run time.
     * 
     * @param schedule the schedule to update
     * @throws Exception
     */
    public void updateNextRunAt(ScheduleJob schedule) throws Exception {
        // Calculate next run time
        ScheduleCronGenerator cronGenerator = new ScheduleCronGenerator(schedule.getCron());
        Date nextRun = cronGenerator.next(schedule.getNextRun());

        ScheduleJob newSchedule = new ScheduleJob(schedule);
        newSchedule.setNextRun(nextRun);
        LOGGER.info("Updating schedule {} with new next run: {}", newSchedule.getScheduleJobId(), newSchedule.getNextRun());

        m_scheduleJobStore.updateScheduleEverywhere(newSchedule);
    }

    /**
     * Transform the arguments for a given schedule.
     * 
     * @param schedule the schedule whose serialized arguments are transformed.
     * @return List of arguments for the job.
     * @throws Exception
     */
    public List<Object> transformToScheduleArgs(ScheduleJob schedule) throws Exception {
        JobType asyncJob = m_jobSupplier.apply(schedule.getJobType());

        return asyncJob.transformToScheduleArgs(schedule.getSerializedJobArgs());
    }

    /**
     * Build scheduleInfo object from scheduleInfoType by parsing the time and checking bounds.
     * 
     * @param scheduleInfoType a type containing relevant information about the schedule.
     * @return ScheduleInfo.
     */
    public static ScheduleInfo buildScheduleInfo(final ScheduleInfoType scheduleInfoType) {
        Calendar calendar = parseTimeAndCheckBounds(scheduleInfoType.getTimeToRun());
        return buildScheduleInfo(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                scheduleInfoType.getRecurrenceInterval(),
                scheduleInfoType.getRecurence());

    }

    public static ScheduleInfo buildScheduleInfo(int hourToRun, int minToRun, ScheduleRecurrenceType recurrenceType,
            final Set<Integer> recurrence) {

        ScheduleInfo scheduleInfo;

        // A null recurrenceType throws NullPointerException here, not the RuntimeException below.
        switch (recurrenceType) {
        case DAILY:
            scheduleInfo = new DailyScheduleInfo(hourToRun, minToRun, recurrence);
            break;
        case WEEKLY:
            scheduleInfo = new WeekScheduleInfo(hourToRun, minToRun, recurrence);
            break;
        case MONTHLY:
            scheduleInfo = new MonthScheduleInfo(hourToRun, minToRun, recurrence);
            break;
        default:
            throw new RuntimeException("Schedule recurrence type does not exist: " + recurrenceType);
        }
        return scheduleInfo;
    }

    /**
     * Parse time and check bounds.
     * 
     * @param time the time to parse.
     * @return Calendar.
     * @throws RestException
     */
    public static Calendar parseTimeAndCheckBounds(final String time) throws RestException {
        LOGGER.debug("Parsing time and checking bounds");

        Date date;
        try {
            // TIME_FORMAT is a shared static SimpleDateFormat, which keeps per-call state while
            // parsing, so access to it is serialized by locking on it.
            synchronized (TIME_FORMAT) {
                date = TIME_FORMAT.parse(time);
            }
        } catch (ParseException e) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.bad_params.summary",
                    "errors.bad_params.schedule.bad_time");
        }

        // Input such as "7" makes the parse above throw first, so parts always has at least two
        // entries by this point; trailing text after the minutes passes the parse but makes
        // parts[1] fail Integer.valueOf, which is caught below.
        String[] parts = time.split(":");
        // SimpleDateFormat is lenient by default, so "25:70" would parse and roll over to the next
        // day; the explicit range check is what keeps hours in 0..23 and minutes in 0..59.
        try {
            int hour = Integer.valueOf(parts[0]);
            int min = Integer.valueOf(parts[1]);
            // Upper bounds are exclusive: "23:59" passes, while "24:00" is rejected even though a
            // lenient parse would accept it as midnight.
            if (hour < 0 || hour >= 24 || min < 0 || min >= 60) {
                throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.bad_params.summary",
                        "errors.bad_params.schedule.bad_time");
            }
        } catch (NumberFormatException e) {
            throw new RestException(RestApiErrorResponseCode.BAD_PARAMS, "errors.bad_params.summary",
                    "errors.bad_params.schedule.bad_time");
        }

        // The calendar uses the default time zone, the same one the parse used, so HOUR_OF_DAY and
        // MINUTE read back the hour and minute that were typed; for example, "07:05" gives 7 and
        // 5.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        LOGGER.debug("Parsing time and checking bounds complete");

        return calendar;

    }

    /**
     * Serialize the passed inputs to a string.
     * 
     * @param jobType the type of the job.
     * @param jobArgs the args to the job.
     * @return the serialized args.
     * @throws Exception
     */
    private String serializeInputs(String jobType, List<Object> jobArgs) throws Exception {
        JobType asyncJob = m_jobSupplier.apply(jobType);
        return asyncJob.serializeInput(jobArgs);
    }

    /**
     * Events are only reported for on-premise installs; the state is passed in, not taken from the
     * schedule.
     */
    private void reportScheduleEvent(ScheduleJob scheduleJob, ScheduleJobState state) {
        ScheduleJobType scheduleJobType = ScheduleJobTypeFactory.buildScheduleJobType(scheduleJob);
        m_telemetryReporter.reportEventOnPremOnly(TSMEventGenerator.generateScheduleInfoEvent(scheduleJobType, state));
    }

    public ScheduleJob createOrUpdateSchedule(String jobType, List<Object> jobParams, ScheduleInfoType scheduleInfoType,
            Optional<Integer> jobTimeout) throws Exception {
        // A present scheduleJobId means update, and its absence means create; an update goes
        // through updateScheduleJobArgs, which requires the job type to match.
        if (scheduleInfoType.getScheduleJobId() != null) {
            return updateScheduleJobArgs(jobType, jobParams, scheduleInfoType, jobTimeout);
        } else {
            return createSchedule(jobType, jobParams, scheduleInfoType, jobTimeout);
        }
    }
}
