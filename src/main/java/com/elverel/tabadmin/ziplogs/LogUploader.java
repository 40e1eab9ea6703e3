/*
 * Sends a zipped log package by building a command line for an external crash-reporter
 * application, running it as a child process and waiting for it to exit. The two public upload
 * methods each build a different base command and then share setupAndLaunchTabcrashReporter, which
 * appends the common options, creates the process with its working directory and spawn log, and
 * starts it. Paths and the cluster id are read from configuration in the constructor. The second
 * constructor replaces the app path and config directory and leaves email and case number empty.
 * m_process is assigned in setupWorkingDirectory and must be set before launchTabCrashReporter
 * uses it.
 */
package com.elverel.tabadmin.ziplogs;

import com.google.common.base.Throwables;
import com.vallalor.utils.net.NetworkAddressProvider;
import com.elverel.process.ISystemProcess;
import com.elverel.process.SystemProcessFactoryFactory;
import com.elverel.productversion.ProductVersion;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUploader
{
   private static Logger s_logger = LoggerFactory.getLogger(LogUploader.class);

   private final String m_serverCrashDeployDir;
   private final String m_serverCrashLogDir;
   private String m_serverCrashApp;
   private String m_configDir;
   private final String m_telemetryId;
   private final String m_email;
   private final String m_supportCaseNumber;
   private final String m_logPackagePath;
   private ISystemProcess m_process;

   /**
    * Joined to m_configDir with "/" to form the --config-file argument.
    */
   final String m_configName = "tabcrashreporter.yml";

   public LogUploader(IConfiguration configuration, String email,
         String caseNumber, String logPackagePath)
   {
      m_serverCrashDeployDir = configuration.getProperty("servercrashupload.work.dir");
      m_serverCrashLogDir = configuration.getProperty("servercrashupload.log.dir");
      m_serverCrashApp = configuration.getProperty("servercrashupload.app");
      m_configDir = configuration.getProperty("servercrashupload.config.dir");
      m_telemetryId = configuration.getProperty("shareproductusagedata.cluster.id");
      m_email = email;
      m_supportCaseNumber = caseNumber;
      m_logPackagePath = logPackagePath;
   }

   public LogUploader(final String logPackagePath, final String serverCrashApp,
         final String configDir, final IConfiguration configuration) {
      // Empty strings make uploadServerLogs omit --email and --support-case-number, because
      // ObjectUtils.isEmpty treats both null and "" as empty.
      this(configuration, "", "", logPackagePath);
      m_serverCrashApp = serverCrashApp;
      m_configDir = configDir;
   }


   public void uploadServerLogs() throws Exception
   {
      String commandLine = String.format("\"%s\" --command send-logs --source Server --config-file \"%s\"",
            m_serverCrashApp, m_configDir + "/" + m_configName);

      if (!ObjectUtils.isEmpty(m_email))
      {
         // User-supplied text goes through quoteArgument so embedded quotes and backslashes
         // survive as a single argument.
         commandLine += String.format(" --email %s", quoteArgument(m_email));
      }
      if (!ObjectUtils.isEmpty(m_supportCaseNumber))
      {
         commandLine += String.format(" --support-case-number %s", quoteArgument(m_supportCaseNumber));
      }
      setupAndLaunchTabcrashReporter(commandLine);
   }

   /**
    * Wraps a value in double quotes. Backslashes are counted and emitted as-is unless they precede
    * a quote; then they are doubled and one more is added to escape the quote. Trailing
    * backslashes are doubled so they cannot escape the closing quote. Example: a"b becomes "a\"b",
    * and c:\dir\ becomes "c:\dir\\".
    */
   private static String quoteArgument(final String value)
   {
      final StringBuilder sb = new StringBuilder("\"");
      int backslashes = 0;
      for (final char c : value.toCharArray())
      {
         if (c == '\\')
         {
            backslashes++;
            continue;
         }
         // Example: the input \" has one pending backslash before the quote, so 1*2+1 = 3
         // backslashes are written, giving \\\".
         final int count = (c == '"') ? backslashes * 2 + 1 : backslashes;
         for (int i = 0; i < count; i++)
         {
            sb.append('\\');
         }
         sb.append(c);
         backslashes = 0;
      }
      for (int i = 0; i < backslashes * 2; i++)
      {
         sb.append('\\');
      }
      return sb.append('"').toString();
   }

   public void uploadUpgradeErrorLogs()
   {
      String commandLine = String.format("\"%s\" --command send-logs --type upgrade --source Server --config-file \"%s\"",
            m_serverCrashApp, m_configDir + "/" + m_configName);
      // Uses the configured cluster id, or a fresh UUID generated on each call when none is
      // configured.
      commandLine += String.format(" --pod-id \"%s\"", getTelemetryId());
      // getDomainName throws if the host's fully qualified name is unavailable, which aborts
      // before any process is created.
      commandLine += String.format(" --domain-name \"%s\"", getDomainName());
      commandLine += String.format(" --client-channel \"%s\"", "Upgrade Error Logs");

      setupAndLaunchTabcrashReporter(commandLine);
   }

   private void setupAndLaunchTabcrashReporter(String commandLine) {
      // The defaults are appended first, so the command passed to the process factory and the one
      // logged at launch are both complete.
      commandLine = appendCommandWithDefaultOptions(commandLine);
      setupWorkingDirectory(commandLine);
      launchTabCrashReporter(commandLine);
   }

   private String appendCommandWithDefaultOptions(String commandLine) {
      // Every upload type carries the package path, the build string, the product type and the
      // beta flag.
      commandLine += String.format(" --zipped-logs-file \"%s\"", m_logPackagePath);
      commandLine += String.format(" --client-product-build \"%s\"", ProductVersion.getBuildString());
      commandLine += String.format(" --client-product-type \"%s\"", "Product Server");
      commandLine += String.format(" --client-product-beta \"%s\"", ProductVersion.getIsBeta());

      return commandLine;
   }

   private String getDomainName()
   {
      final NetworkAddressProvider provider = new NetworkAddressProvider();

      final Optional<String> domainName = provider.getLocalHostFQDN();
      return domainName.orElseThrow(() -> new RuntimeException("Couldn't fetch the domain name from the host"));
   }

   private String getTelemetryId()
   {
      if (m_telemetryId == null)
      {
         // No configured cluster id: a fresh UUID is sent as --pod-id instead.
         s_logger.info("Generating unique cluster identifier.");
         final String uniqueId = UUID.randomUUID().toString();
         s_logger.debug("Generated unique ID: {}", uniqueId);
         return uniqueId;
      }

      return m_telemetryId;
   }

   private void setupWorkingDirectory(final String commandLine)
   {
      try {
         final File workingDir = new File(m_serverCrashDeployDir);
         // The directory is created together with any missing parents.
         if (!workingDir.exists()) {
            workingDir.mkdirs();
         }
         s_logger.debug("Created working Dir {}", workingDir);

         // Each launch gets its own spawn log, named from the current time to milliseconds with
         // the zone offset, so repeated runs do not share one file.
         final DateTimeFormatter spawnFilename = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSSZ");
         Path logFile = Paths.get(m_serverCrashLogDir).resolve("spawn." + spawnFilename.format(ZonedDateTime.now()) + ".log");
         s_logger.info("outputfile: {}", logFile);

         // The process is only created here, not started. Its output goes to the spawn log, and it
         // runs in the deploy directory.
         m_process = SystemProcessFactoryFactory.newInstance().newInstance(m_serverCrashApp, commandLine, m_serverCrashDeployDir, logFile.toString());
      } catch (final FileNotFoundException ex) {
         s_logger.error("Invalid working directory path: " + m_serverCrashDeployDir + ". Aborting.", ex);
         throw new RuntimeException(ex);
      } catch (final Exception e) {
         s_logger.warn("An Exception occured when trying to setup working directory to upload logs", e);
         throw new RuntimeException(e);
      }
   }

   private void launchTabCrashReporter(String commandLine)
   {
      try
      {
         s_logger.info("Launching tabcrashreporter.exe with the following command: {}", commandLine);
         m_process.start();
      }
      catch (final Exception e)
      {
         // A failure while terminating is attached as suppressed, so the original start failure is
         // the one that propagates.
         s_logger.error("Failed trying to start the process. Will now stop the new process.", e);
         try {
            m_process.terminate();
         } catch (final Exception ex) {
            e.addSuppressed(ex);
         }
         // Unchecked exceptions are rethrown unchanged; checked ones are wrapped.
         Throwables.throwIfUnchecked(e);
         throw new RuntimeException(e);
      }

      // Blocks until the reporter exits, and any non-zero exit code is turned into an exception.
      m_process.waitForExit();
      if (m_process.getExitCode() != 0)
      {
         throw new RuntimeException("tabcrashreporter.exe exited with non-zero exit code.");
      }
   }
}
