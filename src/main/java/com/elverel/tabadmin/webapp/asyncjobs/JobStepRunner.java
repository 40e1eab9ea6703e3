/*
 * Runs one job step inside progress notes. It marks the step Running, then calls the supplied
 * work, then marks it Succeeded. If the work throws, it records a Failed note, adds the error
 * message to the job and rethrows. updateStepProgress is synchronized and is the single path that
 * appends notes. It throttles RunningDelta notes and keeps only the newest per step, advances the
 * done-step count and percentage on Succeeded or Failed, and saves the job through the store after
 * every accepted note.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Throwables;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.util.ISupplierThatThrows;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteType;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JobStepRunner {

    /**
     * Limit RunningDeltas to every 5 seconds instead of as often as possible.
     */
    private static final Duration RUNNING_DELTA_UPDATE_LIMIT = Duration.ofSeconds(5);
    private static Logger s_logger = LoggerFactory.getLogger(JobStepRunner.class);
    private final AsyncJobStore m_asyncJobStore;
    /**
     * Stays false until setExtendedJobProgress is called, and while false every RunningDelta
     * update is dropped before touching the job.
     */
    private boolean m_isExtendedJobProgressEnabled = false;
    /**
     * Last RunningDelta publish time for the calling thread, shared by every job and step that
     * thread updates, so the throttle is per thread rather than per step.
     */
    private ThreadLocal<Instant> m_lastRunningDeltaUpdateTime = new ThreadLocal<>();

    @Autowired
    public JobStepRunner(AsyncJobStore asyncJobStore) {
        m_asyncJobStore = asyncJobStore;
    }

    public void setExtendedJobProgress(boolean isEnabled) {
        m_isExtendedJobProgressEnabled = isEnabled;
        s_logger.info("Extended job progress is {}", m_isExtendedJobProgressEnabled);
    }

    public void runStep(AsyncJobType jobInfo, IJobStep step, List<String> messageData,
        IRunnableThatThrows<? extends Exception> runnable) throws Exception {
        // Adapts a void runnable to a supplier that returns null so both overloads share the same
        // progress and failure handling.
        runStep(jobInfo, step, messageData, () -> {
            runnable.run();
            return null;
        });
    }

    public <Result> Result runStep(AsyncJobType jobInfo, IJobStep step, List<String> messageData,
        ISupplierThatThrows<Result, ? extends Exception> supplier) throws Exception {
        try {
            // Resolved once and reused for both the Running and Succeeded notes; a missing key
            // becomes a placeholder instead of failing the step.
            String messageKey = getMessageKeySafely(step);
            updateStepProgress(jobInfo, step.name(), ProgressNoteStatusType.Running, messageKey, messageData);
            Result result = supplier.get();
            updateStepProgress(jobInfo, step.name(), ProgressNoteStatusType.Succeeded, messageKey, messageData);
            return result;
        } catch (Exception e) {
            // See if step was already marked as failed
            s_logger.error("Running step {} failed", step.name(), e);
            // The catch also receives exceptions from either progress update. It looks for a
            // Failed note already recorded for this step, for instance one written from inside the
            // supplier through updateStepProgress, so a second Failed note is not added and the
            // step is not counted twice.
            Optional<ProgressNoteType> failedNote = jobInfo.getDetailedProgress().getProgressNotes().stream()
                .filter(x -> x.getStep().equals(step.name()))
                .filter(x -> x.getStatus().equals(ProgressNoteStatusType.Failed)).findFirst();
            if (failedNote.isPresent()) {
                s_logger.warn("Previously failed step due to [{}] threw additional exception: [{}]. Ignoring.", failedNote.get().getMessageKey(), e.getMessage());
            } else {
                String errorKey = getErrorKeySafely(step);
                updateStepProgress(jobInfo, step.name(), ProgressNoteStatusType.Failed, errorKey, messageData);
            }
            // The message is added to the job on both branches, even when no new note is written.
            jobInfo.addErrorMessage(e.getMessage());
            // The original exception is rethrown, so callers still see the failure after it has
            // been recorded.
            throw e;
        }
    }

    public synchronized void updateStepProgress(AsyncJobType jobInfo, String stepId, ProgressNoteStatusType status, String messageKey, List<String> messageData) {
        try {
            if(status == ProgressNoteStatusType.RunningDelta) {
                if(! m_isExtendedJobProgressEnabled) {
                    return; // Don't publish unless the feature is enabled
                }

                // The first RunningDelta on a thread finds no stored time and is published at
                // once.
                if(m_lastRunningDeltaUpdateTime.get() != null) {
                    Duration elapsed = Duration.between(m_lastRunningDeltaUpdateTime.get(), Instant.now());
                    // Example: a previous publish 3 seconds ago gives 3000 ms < 5000 ms, so this
                    // update is dropped and the stored time is left unchanged.
                    if(elapsed.toMillis() < RUNNING_DELTA_UPDATE_LIMIT.toMillis()) {
                        return; // Too soon
                    }
                }

                m_lastRunningDeltaUpdateTime.set(Instant.now());

                // Clean up old RunningDeltas of this step so only the most recent one is kept.
                List<ProgressNoteType> runningDeltas = jobInfo.getDetailedProgress().getProgressNotes().stream()
                        .filter(x -> x.getStatus() == ProgressNoteStatusType.RunningDelta)
                        .filter(x -> x.getStep().equals(stepId))
                        .collect(Collectors.toList());

                // Removing this step's earlier RunningDelta notes before the add below leaves
                // exactly one, the newest, for the step.
                jobInfo.getDetailedProgress().getProgressNotes().removeAll(runningDeltas);
            }

            jobInfo.getDetailedProgress().addProgressNote(stepId, status, messageKey, messageData);
            s_logger.info("Progress update for job {}, id: {}, step: {}, status: {}, message key: {}, message data: {}",
                jobInfo.getJobType(), jobInfo.getId(), stepId, status, messageKey, messageData == null ? "null" : String.join(",", messageData));

            // Increment the number of steps that have finished and update progress
            if (ProgressNoteStatusType.Succeeded == status
                || ProgressNoteStatusType.Failed == status) {
                // A Failed step counts as done as well, so progress still reaches 100 when steps
                // fail.
                int doneSteps = jobInfo.getDetailedProgress().getDoneSteps() + 1;
                int totalSteps = jobInfo.getDetailedProgress().getTotalSteps();
                if (totalSteps != 0) {
                    // Integer arithmetic truncates. With 3 of 4 steps done it gives 75, and 1 of 3
                    // gives 33. A total of zero skips the percentage, but the done count is still
                    // stored.
                    int progress = 100 * doneSteps / totalSteps;
                    jobInfo.setProgress(progress);
                }
                jobInfo.getDetailedProgress().setDoneSteps(doneSteps);
            }

            // Every note that passes the checks above is saved immediately, while throttled
            // RunningDelta updates return before this and save nothing.
            m_asyncJobStore.update(jobInfo);
        } catch (Exception e) {
            s_logger.error("Failed to update job {}, id: {}, step: {}, status: {}, message key: {}, message data: {}",
                jobInfo.getJobType(), jobInfo.getId(), stepId, status, messageKey, messageData == null ? "null" : String.join(",", messageData), e);
            // Unchecked exceptions propagate as they are, and checked ones are wrapped so the
            // method signature can stay free of throws.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the step's message key, or a placeholder key instead of throwing when it is missing.
     */
    private String getMessageKeySafely(IJobStep step) {
        String messageKey = step.messageKey();
        if (messageKey == null || messageKey.length() == 0) {
            s_logger.warn("Invalid message key [{}] for step [{}]", messageKey, step.name());
            messageKey = "not.defined";
        }
        return messageKey;
    }

    /**
     * A null or empty error key is replaced with a placeholder so the Failed note always carries a
     * key.
     */
    private String getErrorKeySafely(IJobStep step) {
        String errorKey = step.errorKey();
        if (errorKey == null || errorKey.length() == 0) {
            s_logger.warn("Invalid error key [{}] for step [{}]", errorKey, step.name());
            errorKey = "not.defined.error";
        }
        return errorKey;
    }
}
