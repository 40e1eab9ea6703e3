package com.elverel.tabadmin.async;

import com.elverel.commandline.commons.LocalizedString;
import com.elverel.tabadmin.cli.ServerApi;
import com.elverel.tabadmin.webapp.asyncjobs.AsyncJobHelper;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.DetailedProgressType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for server operations which have progress updates which break down into multiple
 * steps.
 *
 * The progress details as reported by the server may include duplicate progress notes.
 * This class abstracts out printing the deduped steps to the console.
 */
public abstract class AbstractMultiStepAsyncJobStrategy implements IAsyncJobStrategy {
    private static final Logger S_LOGGER = LoggerFactory.getLogger(AbstractMultiStepAsyncJobStrategy.class);

    private final LocalizedString m_loc = LocalizedString.getInstance("tabadmin_cli_messages");
    protected final ServerApi m_serverApi;

    /**
     * Counts completed notes already written to the console; it only grows, except when the final
     * step is erased and reprinted after success.
     */
    private int m_printedCompletedStepsCount = 0;
    private Optional<String> m_lastCompletedMessage = Optional.empty();
    /**
     * The running line ends without a newline so the next update can overwrite it with a carriage
     * return; this remembers its text so it can be blanked.
     */
    private Optional<String> m_lastRunningMessage = Optional.empty();

    public AbstractMultiStepAsyncJobStrategy(ServerApi serverApi) {
        m_serverApi = serverApi;
    }

    @Override
    public void handleProgressUpdate(AsyncJobType job) {
        DetailedProgressType progress = job.getDetailedProgress();

        List<ProgressNoteType> completedNotes = AsyncJobHelper.getCompletedNotes(job);
        erasePreviousMessageIfNeeded(job, completedNotes);

        // Kept so we know whether this update printed any completed step, which decides if the
        // running line needs a fresh line first.
        int initialPrintedCompletedStepsCount = m_printedCompletedStepsCount;
        if (completedNotes != null) {
            // Print any newly completed steps.
            while (m_printedCompletedStepsCount < completedNotes.size()) {
                // m_printedCompletedStepsCount is 0-based, but percent completes are 1-based
                // (e.g., if the first of a total of 2 steps is done, we should print 50% as our
                // "progress").
                int percentDone = (m_printedCompletedStepsCount+1) * 100 / progress.getTotalSteps();

                // Integer division can leave the last step below 100, e.g. 2 of 3 steps gives 66,
                // so a succeeded job's final printed step is forced to 100.
                if (job.getStatus() == JobStatusType.Succeeded &&
                    m_printedCompletedStepsCount == completedNotes.size()-1) {
                    // If the job is completed and we just printed the last step, we need to
                    // force the progress to be 100% complete
                    percentDone = 100;
                }
                ProgressNoteType completedNote = completedNotes.get(m_printedCompletedStepsCount);
                String message = String.format("%d%% - %s", percentDone, completedNote.getMessage());
                m_lastCompletedMessage = Optional.of(message);
                // No newline after the last completed step, so a later update can erase and
                // reprint it on the same line.
                System.out.print(message);
                S_LOGGER.info(message);
                m_printedCompletedStepsCount++;

                if (m_printedCompletedStepsCount < completedNotes.size()) {
                    System.out.println();
                }
            }
            // Resyncs the counter to the list size after the loop finishes.
            m_printedCompletedStepsCount = completedNotes.size();
        }

        List<ProgressNoteType> runningNotes = AsyncJobHelper.getRunningNotesForIncompleteSteps(job);
        Map<String, ProgressNoteType> runningDeltas = AsyncJobHelper.getLastRunningDeltaForAllSteps(job);

        // runningNotes is used without a null check here, unlike completedNotes above.
        if (runningNotes.size() > 0) {
            // Print the last running progress after the last "progress %" line
            // that ends in a newline (to keep the running progress on one line)
            if (initialPrintedCompletedStepsCount != m_printedCompletedStepsCount) {
                // Ends the last completed-step line, which was printed without a newline.
                System.out.println();
            }

            String runningMessage;
            if (runningNotes.size() == 1) {
                // If there is only one running step,
                // It doesn't matter what step this belongs to, just print the message
                ProgressNoteType singletonNote = runningNotes.get(0);
                runningMessage = getStepMessageWithLastDelta(singletonNote, runningDeltas);
            } else {
                // Several steps are running at once; print each in brackets on one line.
                List<ProgressNoteType> stepsWithRunningDeltas = runningNotes;
                runningMessage = stepsWithRunningDeltas.stream()
                    .map(note -> String.format("[%s]", getStepMessageWithLastDelta(note, runningDeltas)))
                    .collect(Collectors.joining(" "));
            }
            // The final text goes through a localized resource, so its length can differ from
            // runningMessage; the stored copy is what the next erase measures.
            String finalRunningMessage = m_loc.getString("async.multistep.last_running", runningMessage);
            System.out.print(finalRunningMessage);
            S_LOGGER.info(finalRunningMessage);
            m_lastRunningMessage = Optional.of(finalRunningMessage);
        }

        // Only a finished job gets the trailing newline; while running, the cursor stays on the
        // running line so it can be overwritten.
        if (job.getStatus().isComplete()) {
            // If the job is complete, print our own newline at the end
            // to ensure follow-on text isn't printed on this line.
            System.out.println();
        }
    }

    @Override
    public IAsyncJobPollingErrorStrategy getPollingErrorStrategy() {
        return getPollingErrorStrategyImpl();
    }

    /**
     * Joins a progress message with the last running "delta" of its step, separated by a
     * space, to build a single-line progress message for the CLI console.
     */
    private String getStepMessageWithLastDelta(ProgressNoteType runningNote, Map<String, ProgressNoteType> runningDeltas) {
        // Deltas are keyed by step name; a step with no delta prints only its own message.
        ProgressNoteType lastRunningDelta = runningDeltas.get(runningNote.getStep());
        if (lastRunningDelta != null) {
            return String.format("%s %s", runningNote.getMessage(), lastRunningDelta.getMessage());
        }
        return runningNote.getMessage();
    }

    /**
     * Cleans up a pending "running"/"delta" message in order to print a new
     * step-completion message in its place.
     */
    private void erasePreviousMessageIfNeeded(AsyncJobType job, List<ProgressNoteType> completedNotes) {
        // If there is a previous message, erase it and prepare to overwrite it
        // by going back to the beginning of the line and overwriting it
        if (m_lastRunningMessage.isPresent()) {
            // Each ideographic code point takes two columns, so one extra space per such character
            // is added, e.g. a 10-character message with 4 ideographs needs 14 spaces.
            long extraSpacesNeeded = determineExtraSpacesNeededForIdeographicLanguages(m_lastRunningMessage.get());
            long eraseLength = m_lastRunningMessage.get().length() + extraSpacesNeeded;
            // Returns to line start, writes spaces over the old text, then returns again so the
            // next print starts at column zero.
            System.out.print("\r" + String.format("%" + eraseLength + "s", "") + "\r");
            m_lastRunningMessage = Optional.empty();
        } else if (job.getStatus() == JobStatusType.Succeeded &&
                   completedNotes != null &&
                   m_printedCompletedStepsCount == completedNotes.size() &&
                   m_lastCompletedMessage.isPresent()) {
            // The job succeeded and every completed step has already been printed,
            // so erase the last completed message in order to print it again.
            long extraSpacesNeeded = determineExtraSpacesNeededForIdeographicLanguages(m_lastCompletedMessage.get());
            long eraseLength = m_lastCompletedMessage.get().length() + extraSpacesNeeded;
            System.out.print("\r" + String.format("%" + eraseLength + "s", "") + "\r");
            // Since the erased message will be printed again, set the
            // printed message count back one.
            m_printedCompletedStepsCount--;
        } else if (m_printedCompletedStepsCount > 0) {
            // We've printed something for this step.
            // To make sure we don't accidentally append to the last step complete message,
            // print a newline so we have a clean line for the running progress.
            System.out.println();
        }
    }

    /**
     * This returns the number of ideographic characters found in message,
     * with the purpose of using it for calculating padding on single-line messages.
     * 
     * In most western locales, all characters will be the same width, so
     * this code trivially returns a 0.
     * 
     * Characters which are defined to be ideographic are displayed two columns wide,
     * so we have to compensate for this by emitting extra spaces.
     * 
     * This function returns the number of extra spaces that need to be emitted.
     */
    private long determineExtraSpacesNeededForIdeographicLanguages(String message) {
        // Counts code points, not chars, so supplementary characters are counted once.
        return message.codePoints().filter(Character::isIdeographic).count();
    }
}
