/*
 * Reads the progress notes of an async job and picks notes or statuses from them. Notes are
 * filtered by status through the shared predicates, then grouped or matched by step name. A step
 * counts as finished once it has a Succeeded or Failed note. Results follow the order of the job's
 * note list, so "last" means latest in that list.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.google.common.base.Preconditions;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteStatusType;
import com.elverel.tabadmin.webapp.viewmodels.ProgressNoteType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum AsyncJobHelper
{
  /**
   * The empty constant list means the enum has no instances and only holds static members.
   */
  ;

  /**
   * Succeeded and Failed both count as completion, so a failed step is not treated as still
   * running.
   */
  public static final Predicate<ProgressNoteType> COMPLETED_PREDICATE = note -> note.getStatus() == ProgressNoteStatusType.Succeeded ||
                                                                                note.getStatus() == ProgressNoteStatusType.Failed;

  public static final Predicate<ProgressNoteType> RUNNING_PREDICATE = note -> note.getStatus() == ProgressNoteStatusType.Running;

  public static final Predicate<ProgressNoteType> RUNNING_DELTAS_PREDICATE = note -> note.getStatus() == ProgressNoteStatusType.RunningDelta;

  /**
   * Matches notes by the step's name() and keeps only the last matching status through the reduce.
   * For example, notes Running then Succeeded for the same step give Succeeded. If no note names
   * the step, the result is an empty Optional.
   */
  public static Optional<ProgressNoteStatusType> getStepStatus(AsyncJobType asyncJob, IJobStep step)
  {
    return asyncJob.getDetailedProgress().getProgressNotes().stream()
            .filter(note -> note.getStep().equals(step.name()))
            .map(ProgressNoteType::getStatus)
            .reduce((previous, current) -> current);
  }

  public static List<ProgressNoteType> getCompletedNotes(AsyncJobType asyncJob)
  {
    return getNotes(asyncJob, COMPLETED_PREDICATE);
  }

  public static List<ProgressNoteType> getNotes(AsyncJobType asyncJob, Predicate<ProgressNoteType> predicate)
  {
    return asyncJob.getDetailedProgress().getProgressNotes().stream()
            .filter(predicate)
            .collect(Collectors.toList());
  }

  /**
   * Keeps Running notes whose step has no completed note anywhere in the job, whatever the order
   * of notes. Each running note is checked against the whole completed list.
   */
  public static List<ProgressNoteType> getRunningNotesForIncompleteSteps(AsyncJobType asyncJob)
  {
    // A null job, detailed progress or note list fails here with NullPointerException instead of
    // failing inside the stream.
    Preconditions.checkNotNull(asyncJob);
    Preconditions.checkNotNull(asyncJob.getDetailedProgress());
    Preconditions.checkNotNull(asyncJob.getDetailedProgress().getProgressNotes());

    final List<ProgressNoteType> completedNotes = getCompletedNotes(asyncJob);
    final List<ProgressNoteType> runningNotes = getNotes(asyncJob, RUNNING_PREDICATE);

    return runningNotes.stream()
                    .filter(rn -> completedNotes.stream().noneMatch(cn -> cn.getStep().equals(rn.getStep())))
                    .collect(Collectors.toList());
  }

  /**
   * The key is the step string, and the value is the RunningDelta note for that step that comes
   * last in the note list.
   */
  public static Map<String, ProgressNoteType> getLastRunningDeltaForAllSteps(AsyncJobType asyncJob)
  {
    Preconditions.checkNotNull(asyncJob);
    Preconditions.checkNotNull(asyncJob.getDetailedProgress());
    Preconditions.checkNotNull(asyncJob.getDetailedProgress().getProgressNotes());

    final List<ProgressNoteType> allRunningDeltas =
            asyncJob.getDetailedProgress().getProgressNotes().stream()
                    .filter(RUNNING_DELTAS_PREDICATE)
                    .collect(Collectors.toList());

    Map<String, ProgressNoteType> stepToLastDelta = new HashMap<>();
    // Each later delta for a step overwrites the earlier one. For example, deltas A1, B1, A2 give
    // {A=A2, B=B1}.
    for (ProgressNoteType runningDelta : allRunningDeltas)
    {
      stepToLastDelta.put(runningDelta.getStep(), runningDelta);
    }

    return stepToLastDelta;
  }
}
