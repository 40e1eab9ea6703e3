package com.elverel.tabadmin.restore;

import com.google.common.collect.ImmutableSet;

import java.nio.file.Path;

/**
 * STRAWMAN class for post tag CommandHandler class(s) to implement back-up/restore commands.
 */
public class RestoreCommandHandler {

  /**
   * Returns information about the items needed to restore the specified restore file.
   *
   * @param fileRestoreAction The name of the restore file to analyze
   * @return Information about the items needed to restore the specified restore file
   */
  public RestoreRequirements determineRequired(Path fileRestoreAction) {
    // Always reports no required files and zero bytes, whatever the path; callers cannot yet tell
    // an empty manifest from an unanalysed one.
    return new RestoreRequirements(ImmutableSet.of(), 0L);
  }


  /**
   * Begins the restore process defined in the manifest file specified.
   *
   * @param fileRestoreRequest The manifest file with details about what to restore
   */
  public void begin(Path fileRestoreRequest) {
    // no-op
  }

  /**
   * Explicitly commits the restore request manifest file and information (meta data, pointers to
   * downloaded data) about a specific restore that took place.
   *
   * @param fileRestoreResult The result manifest file that contains details about what to restore
   */
  public void commit(Path fileRestoreResult) {
    // no-op
  }

  /**
   * Rolls back the results of a particular restore prior to it being committed.
   *
   * @param fileRestoreResult The result manifest file that contains details about what to restore
   */
  public void rollback(Path fileRestoreResult) {
    // no-op
  }
}
