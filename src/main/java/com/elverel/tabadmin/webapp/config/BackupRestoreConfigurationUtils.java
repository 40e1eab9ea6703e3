package com.elverel.tabadmin.webapp.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.sun.jna.Platform;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.RestApiErrorResponseCode;
import com.elverel.tabadmin.webapp.exceptions.BadParameterException;
import com.elverel.tabadmin.webapp.exceptions.ResourceConflictRestException;
import com.elverel.tabadmin.webapp.exceptions.RestException;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidParameterException;

/**
 * Methods specific to backup-restore and data management REST APIs
 */
public class BackupRestoreConfigurationUtils
{
  public static final String CONFIGURATION_ERROR_SUMMARY_KEY = "errors.configuration.summary";

  /**
   * This method is used to resolve by the rest service backup files. The path to the backup file will be returned and
   * an error will be thrown if the path is invalid.
   * @param springEnvironment service that can get configuration attributes
   * @param configKey key for the location of backups
   * @param writePath file path relative to the backup location
   * @param errorOnOverwrite should an error be thrown if the file exists
   * @return The full path of the backup file
   * @throws IOException if the path fails to resolve. Validation failures are rethrown as REST exceptions.
   */
  public static Path validateFixedFileForRestService(
      final IConfiguration springEnvironment,
      final String configKey,
      final String writePath,
      final boolean errorOnOverwrite) throws IOException
  {
    // Read before the call so that the absolute-path error can report the configured base path.
    String basePath = springEnvironment.getProperty(configKey);

    try
    {
      return BackupRestoreConfigurationUtils.validateFixedFile(springEnvironment, configKey, writePath, errorOnOverwrite);
    }
    catch (FileSystemException fileException)
    {
      // Only the overwrite refusal raised in validateFixedFile carries this reason string; the
      // check must stay in step with that text.
      if (fileException.getReason() != null && fileException.getReason().equals("errors.resource_conflict.detail.cannot_overwrite"))
      {
        throw new ResourceConflictRestException(RestApiErrorResponseCode.SERVER_CANNOT_OVERWRITE_FILE,
                                                "errors.resource_conflict.detail.cannot_overwrite",
                                                fileException,
                                                fileException.getFile());
      }

      // Any other file system failure, including a null reason, is reported as an internal server
      // error carrying the original message.
      throw new ResourceConflictRestException(RestApiErrorResponseCode.INTERNAL_SERVER_ERROR, fileException.getMessage(), fileException);
    }
    catch (InvalidParameterException invalidException)
    {
      String errorKey = invalidException.getMessage();

      // The error key is the exception message, so this check depends on getFixedFilePath throwing
      // with exactly this text.
      if (errorKey.equals("errors.bad_params.path.absolute.detail"))
      {
        // Add the configured base path to the error message
        throw new BadParameterException(errorKey, invalidException, Paths.get(basePath).toString());
      }

      throw new BadParameterException(errorKey, invalidException);
    }
    catch (IllegalStateException ise)
    {
      String errorKey = ise.getMessage();

      // A relative base path is a server-side setting problem rather than a bad request, so it is
      // reported against configKey.
      if (errorKey.equals("errors.configuration.backup_restore.base_filepath.relative.detail"))
      {
        // Report a relative base path as a server configuration error
        throw new RestException(RestApiErrorResponseCode.CONFIGURATION_VALIDATION_ERROR,
                                CONFIGURATION_ERROR_SUMMARY_KEY,
                                errorKey,
                                ise,
                                configKey);
      }

      // Any other IllegalStateException, such as the precondition failure in validateFixedFile, is
      // rethrown as it is.
      throw ise;
    }
  }

  /**
   * This method is used to resolve local backup files. The path to the backup file will be returned and
   * an error will be thrown if the path is invalid.
   * @param springEnvironment service that can get configuration attributes
   * @param configKey key for the location of backups
   * @param writePath file path relative to the backup location
   * @param errorOnOverwrite should an error be thrown if the file exists
   * @return The full path of the backup file
   * @throws IOException if the path fails to resolve or the file exists and must not be overwritten.
   */
  public static Path validateFixedFile(final IConfiguration springEnvironment,
                                       final String configKey,
                                       final String writePath,
                                       final boolean errorOnOverwrite)
                                       throws IOException
  {
    // The fixed-location path handling applies only when web file I/O is off; calling it otherwise
    // fails with IllegalStateException.
    Preconditions.checkState(!isTSMWebFileIOEnabled(springEnvironment),
                             "getValidatedFixedFileOutputPath should only be called if fixed file locations are used");

    Path specifiedPath = Paths.get(writePath);
    Path outputPath = BackupRestoreConfigurationUtils.getFixedFilePath(springEnvironment, configKey, specifiedPath);

    // The existence check and the later write are separate steps, so a file created in between is
    // not caught here.
    if (errorOnOverwrite && Files.exists(outputPath))
    {
      throw new FileSystemException(outputPath.toString(),
                                    "File exists should not be overwriten",
                                    "errors.resource_conflict.detail.cannot_overwrite");
    }

    return outputPath;
  }

  /**
   * Checks whether web file I/O is enabled; when it isn't, fixed file locations are used.
   */
  public static boolean isTSMWebFileIOEnabled(final IConfiguration springEnvironment)
  {
    // A missing setting counts as disabled.
    return springEnvironment.getProperty("features.TsmWebFileIO", Boolean.class, false);
  }

  /**
   * Generate the path on the server where files should be written to / read from for the fixed path experience.
   *
   * This method verifies that specified paths (coming from users) relative to the backup/restore root don't go above
   * the root directory.
   *
   * @param configKey that identifies the base path of the fixed file.
   * @param specifiedPathFragment The fragment of the path for which a full path is needed.
   *
   * @return full Path for the requested location
   * @throws InvalidParameterException if <code>specifiedPathFragment</code> is invalid
   */
  public static Path getFixedFilePath(final IConfiguration springEnvironment,
                                      final String configKey,
                                      final Path specifiedPathFragment)
    throws IOException
  {
    // An absolute fragment, or one with a root or drive, would make resolve ignore the root entirely,
    // so it is rejected before resolving.
    if (specifiedPathFragment.isAbsolute() || specifiedPathFragment.getRoot() != null)
    {
      throw new InvalidParameterException("errors.bad_params.path.absolute.detail");
    }

    // Any fragment whose text contains "..", even inside a name such as "a..b", is rejected. This
    // keeps the result under the root without normalizing the path.
    if (specifiedPathFragment.toString().contains(".."))
    {
      throw new InvalidParameterException("errors.bad_params.path.no_parent.detail");
    }

    // This may create the root directory, so validation has side effects even when no file is
    // written later.
    Path rootDir = getBaseFilePath(springEnvironment, configKey);

    // For example, root /var/backups and fragment "a/b.tsbak" give /var/backups/a/b.tsbak.
    return rootDir.resolve(specifiedPathFragment);
  }

  /**
   * Gets the base file path for TSM backup/restore from configuration file.
   */
  @VisibleForTesting
  static Path getBaseFilePath(final IConfiguration springEnvironment, final String configKey) throws IOException
  {
    // Paths.get throws if the property is missing, and an empty value becomes a relative path that
    // is rejected below.
    Path rootDir = Paths.get(springEnvironment.getProperty(configKey));

    // A relative root would resolve against the process working directory, so it is treated as a
    // configuration error.
    if (!rootDir.isAbsolute())
    {
      throw new IllegalStateException("errors.configuration.backup_restore.base_filepath.relative.detail");
    }

    try
    {
      // Does nothing if the directory already exists, so calling it on every request is harmless.
      Files.createDirectories(rootDir);
    }
    catch (IOException ex)
    {
      // if the directory wasn't writable create a nicer message to return to the user
      if (!Files.isWritable(rootDir))
      {
        // name the service account that needs write access to the directory
        String user = Platform.isWindows() ? "NT AUTHORITY\\NetworkService" : springEnvironment.getProperty("service.linux.unprivileged_user");

        // The service account is named in the message so the administrator knows whose access to
        // grant.
        throw new BadParameterException("errors.bad_params.path.permission.detail", user, rootDir);
      }

      // Errors for directories that are writable, such as a missing parent that cannot be created,
      // pass through unchanged.
      throw ex;
    }

    return rootDir;
  }
}
