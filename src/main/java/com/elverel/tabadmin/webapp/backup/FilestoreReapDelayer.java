/*
 * Keeps a backup-restore service from reaping one host's filestore while this object is open. The
 * constructor takes an already open Thrift transport, and schedulePauseFilestoreReaping repeatedly
 * asks the service to pause reaping for the host's network address. close stops the renewals and
 * then closes the transport, which this object owns from construction on.
 */
package com.elverel.tabadmin.webapp.backup;

import com.google.common.base.Preconditions;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.tabadmin.webapp.backuprestore.BackupRestoreHelper;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilestoreReapDelayer implements AutoCloseable {
  public FilestoreReapDelayer(TTransport backupRestoreTransport, FilestoreHost filestore)
      throws Exception {
    // Fails with IllegalArgumentException before any field is set if the transport is not open.
    Preconditions.checkArgument(backupRestoreTransport.isOpen());

    m_transport = backupRestoreTransport;
    m_executor = Executors.newSingleThreadScheduledExecutor();
    m_filestoreHost = filestore;
  }

  public void schedulePauseFilestoreReaping() {
    BackupRestore.Client backupRestoreClient =
        new BackupRestore.Client(new TBinaryProtocol(m_transport));
    // The first call runs immediately, then every 3 minutes, and each call pauses reaping for 5
    // minutes. A pause therefore still has about 2 minutes left when the next renewal is due, so
    // one failed renewal does not let it lapse.
    m_executor.scheduleAtFixedRate(
        () -> callPauseFilestoreReaping(backupRestoreClient),
        0,
        PAUSE_RESCHEDULE.getSeconds(),
        TimeUnit.SECONDS);
  }

  private void callPauseFilestoreReaping(BackupRestore.Client backupRestoreClient) {
    try {
      // A failed call is only logged, so the next scheduled run renews the pause. An exception
      // thrown from here would stop all later runs of this scheduled task.
      backupRestoreClient.pauseFilestoreReaping(
          m_filestoreHost.getINetAddressHost(), Math.toIntExact(PAUSE.getSeconds()));
    } catch (TException e) {
      S_LOGGER.warn("Failed to pause filestore reaping; will retry at next renewal.", e);
    }
  }

  @Override
  public void close() {
    // shutdownNow interrupts a renewal in progress and cancels later runs before the transport
    // that the task uses is closed.
    m_executor.shutdownNow();
    if (m_transport != null) {
      try {
        m_transport.close();
      } catch (Exception e) {
        // The failure is logged without its exception and not rethrown, so a failing transport
        // close does not propagate out of close.
        S_LOGGER.warn("Failed to close Thrift transport after pausing filestore reap.");
      }
    }
  }

  private static final Logger S_LOGGER = LoggerFactory.getLogger(BackupRestoreHelper.class);

  private static final Duration PAUSE = Duration.ofMinutes(5);
  private static final Duration PAUSE_RESCHEDULE = Duration.ofMinutes(3);
  private TTransport m_transport;
  private ScheduledExecutorService m_executor;
  private FilestoreHost m_filestoreHost;
}
