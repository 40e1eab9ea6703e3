/*
 * Downloads a configuration file from the client file service (CFS) into a target path, unless a
 * matching copy is already there. The key-based overload looks up the file ID in the configuration
 * settings and hands it to the ID-based overload. That overload skips the work when the ID is null
 * or empty, or when the existing file matches the hash taken from the ID. Otherwise it builds a
 * FileDownloader through getFileDownloader and downloads under the shared retry policy into a
 * temporary file named after the ID, placed beside the target. It then atomically moves that file
 * onto the target path.
 */
package com.elverel.tabadmin.configuration.cfs;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.ServiceEnvironmentConfigurationResult;
import com.elverel.tabadmin.exceptions.ConfigurationException;
import com.elverel.tabadmin.util.CfsConfigurations;
import com.elverel.tabadmin.util.ConfigurationFileServiceHelper;
import com.elverel.tdfs.client.FileDownloader;
import com.elverel.tdfs.client.FileStoreClientPool;
import com.elverel.tdfs.common.HostLocator;
import com.elverel.tdfs.common.ZkConnectionProvider;
import com.elverel.tdfs.common.ZkFolderPath;
import com.elverel.tdfs.filestore.settings.IFileStoreSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class that encapsulates the CFS client download-related logic needed by configuration jobs
 */
public final class CfsClientHelper {
  private final static Logger LOGGER = LoggerFactory.getLogger(CfsClientHelper.class);

  private CfsClientHelper() {
  }

  /**
   * Failsafe retries on any exception, waiting 1 s, 2 s and 4 s, then 8 s before each later
   * attempt. It allows at most 50 retries, so one download can run up to 51 times before it gives
   * up.
   */
  public static final RetryPolicy CFS_CONNECTION_RETRY_POLICY = new RetryPolicy()
      .retryOn(ImmutableList.of(Exception.class))
      .withBackoff(1000, 8000, TimeUnit.MILLISECONDS)
      .withMaxRetries(50);


  public static void getFileFromCFSIfNecessary(CfsConfigurations cfsKey, Path targetPath,
                                               IConfigurationSettings configSettings, ServiceEnvironment serviceEnvironment) {
    // The file ID is stored in the settings under the enum constant's string form. A null or empty
    // value makes the overload below skip the download.
    final String fileId = configSettings.getString(cfsKey.toString());

    getFileFromCFSIfNecessary(cfsKey, fileId, targetPath, configSettings, serviceEnvironment);
  }

  public static void getFileFromCFSIfNecessary(CfsConfigurations cfsKey, String fileId, Path targetPath,
                                               IConfigurationSettings configSettings, ServiceEnvironment serviceEnvironment) {
    LOGGER.debug("Preparing download of CFS file with key: " + cfsKey);
    if (!Strings.isNullOrEmpty(fileId)) {

      final File configFile = targetPath.toFile();
      // The temporary file sits in the target's own directory and is named by the file ID, so the
      // ATOMIC_MOVE below stays within one directory. A move that cannot be done atomically throws
      // rather than falling back to a copy.
      final File tempDownloadTarget = new File(Paths.get(configFile.getParentFile().toString(), fileId).toString());
      final String hash = ConfigurationFileServiceHelper.getHashFromFileId(fileId);

      // A target that is missing, or whose contents fail the hash check, is downloaded again and
      // replaced. Repeated calls with an unchanged ID therefore cost only a hash check.
      if (configFile.exists() && ConfigurationFileServiceHelper.isHashOfFile(configFile, hash)) { // File is already downloaded. No need to do it again.
        LOGGER.debug("Skipping file download. File already exists in config directory for key: " + cfsKey);
      } else {
        try {
          // download the file to the temp download target
          final FileDownloader fileDownloader = getFileDownloader(configSettings, serviceEnvironment);
          if (fileDownloader == null) {
            throw new IllegalStateException("File downloader was null");
          }

          // Each attempt reruns the whole folder download. Once the retries are exhausted,
          // Failsafe throws, and the catch below turns that into a ConfigurationException.
          Failsafe.with(CFS_CONNECTION_RETRY_POLICY)
              .onRetry((c, f, ctx) -> LOGGER.warn(String.format("Retry #%d due to failure:", ctx.getExecutions()), f))
              .onRetriesExceeded(throwable -> LOGGER.error("Failed to download file. Max retries exceeded."))
              .run(() -> fileDownloader.downloadFolder(
                  tempDownloadTarget.getName(), ClientServiceCFSSettings.CONFIGURATION_FILE_TYPE, tempDownloadTarget.getParent(), null));

          // atomic file move from temp download target to config directory. if successful then config directory file exists.
          Files.move(tempDownloadTarget.toPath(), targetPath, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
          // Every failure in the try block ends up here: the null downloader, the exhausted
          // retries and a failed move. Each is reported as FAILED_GENERATE_CONFIG_FILES, with both
          // the key and the file ID in the message.
          throw new ConfigurationException(ServiceEnvironmentConfigurationResult.FAILED_GENERATE_CONFIG_FILES,
              "Failed to download configuration file from CFS or config file deletion failed for key: " + cfsKey + " " + fileId, e);
        }

        LOGGER.debug("Completed downloading file from CFS for key: " + cfsKey);
      }
    } else {
      LOGGER.debug("Skipping file download. No file exists in CFS for key: " + cfsKey);
    }
  }

  /**
   * Each call builds a new settings object, host locator and client pool. All parts of the
   * returned FileDownloader share that one ClientServiceCFSSettings instance.
   */
  public static FileDownloader getFileDownloader(IConfigurationSettings configSettings, ServiceEnvironment serviceEnvironment) {
    final IFileStoreSettings fileStoreSettings = new ClientServiceCFSSettings(configSettings, serviceEnvironment);
    final HostLocator hostLocator = new HostLocator(
        fileStoreSettings,
        new ZkConnectionProvider(fileStoreSettings),
        new ZkFolderPath(fileStoreSettings));

    return new FileDownloader(hostLocator, new FileStoreClientPool(fileStoreSettings), fileStoreSettings);
  }
}
