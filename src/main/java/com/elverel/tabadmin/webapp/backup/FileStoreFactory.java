package com.elverel.tabadmin.webapp.backup;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.service.thrift.TSocketWithRetry;
import com.elverel.tdfs.thrift.interfaces.filestore.FileTransferManagerService;
import com.elverel.tdfs.thrift.interfaces.filestore.NodeState;

import java.time.Duration;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.springframework.stereotype.Component;

/**
 * Generate a FileStore FileTransferManagerService & check node state.
 */
@Component
public class FileStoreFactory {

  /**
   * Generate a FileStore FileTransferManagerService & check node state.
   * @param socketTimeout How long to wait for server side to return from thrift calls(millis)
   * @param connectionTimeout How long to wait to establish connection(millis)
   */
  public IIsWritable getFileStoreServiceProvider(
      String hostName,
      int port,
      int connectionTimeout,
      int socketTimeout) throws Exception{
    // Opens the connection at once; the caller owns the result and must close it.
    return new FileStoreServiceProvider(hostName, port, connectionTimeout, socketTimeout);
  }

  /*
    Interface to check if a file store is writable based on node state
   */
  public interface IIsWritable extends AutoCloseable {
    /**
     * True only when the node state is exactly ReadWrite; any other state counts as not writable.
     */
    boolean isWritable() throws Exception;
  }

  @VisibleForTesting
  /**
   * Transport wrapper used to pull node state from FileTransferManagerService.Client.
   * Has to be used with try with so transport gets closed.
   */
  public static class FileStoreServiceProvider implements IIsWritable {
    private final TSocket m_transport;
    private final FileTransferManagerService.Client m_client;

    public FileStoreServiceProvider(
        String hostName,
        int port,
        int connectionTimeout,
        int socketTimeout) throws TTransportException {
      // Connection is retried up to 20 times, 500 ms apart; note the socket timeout comes before
      // the connection timeout here.
      m_transport = new TSocketWithRetry(
          hostName,
          port,
          socketTimeout,
          connectionTimeout,
          20, //Max connection attempts
          Duration.ofMillis(500)
      );
      // If open throws, the constructor fails and no instance exists to close.
      m_transport.open();
      TProtocol protocol = new TBinaryProtocol(m_transport);
      m_client = new FileTransferManagerService.Client(protocol);
    }

    @Override
    public void close() throws Exception{
      // m_transport is always set once construction succeeds; the check only guards a half-built
      // object.
      if (m_transport != null) {
        m_transport.close();
      }
    }

    @Override
    public boolean isWritable() throws Exception {
      return m_client.getNodeState() == NodeState.ReadWrite;
    }
  }
}
