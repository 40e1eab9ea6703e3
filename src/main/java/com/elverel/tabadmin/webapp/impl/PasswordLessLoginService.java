/*
 * Runs a Thrift binary-protocol server for the passwordless login endpoint on a background thread
 * that Spring starts after construction and stops before destruction. start builds the processor
 * from the manager's handler, then spawns a thread that creates a TSimpleServer over the manager's
 * server transport and blocks in its serve loop. stop closes that transport and then stops the
 * server. The server field is written on the server thread and read by stop on another thread.
 */
package com.elverel.tabadmin.webapp.impl;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.webapp.endpoint.PasswordLessLoginEndpoint;
import com.elverel.tabadmin.webapp.login.IPasswordlessLoginManager;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class manages the lifecycle of the server thread that provides the thrift interface to the
 * PasswordLessLoginEndpoint.
 */
@Component
class PasswordLessLoginService {

  private static final Logger LOGGER = LoggerFactory.getLogger(PasswordLessLoginService.class);

  /**
   * Thread that hosts the blocking serve loop; set by start.
   */
  private Thread m_serverThread;
  /**
   * Assigned inside the server thread, so it stays null until that thread has run its first
   * statement.
   */
  private TServer m_server;

  private final IConfiguration m_configuration;
  private final IPasswordlessLoginManager m_manager;


  @Autowired
  PasswordLessLoginService(final IConfiguration configuration, final IPasswordlessLoginManager manager) {
    m_configuration = configuration;
    m_manager = manager;
  }

  @PostConstruct
  public void start() {
    // Used here only for the debug log.
    String transportName = IPasswordlessLoginManager.getTransportName(m_configuration);


    LOGGER.debug("Creating server transport for PasswordLessLogin. Transport name: "
        + "{}.", transportName);

    // Built on the calling thread, before the server thread exists.
    final TProcessor processor = new  PasswordLessLoginEndpoint.Processor(m_manager.getHandler());
    m_serverThread = new Thread(() -> {
      // The Factory(true, true) arguments turn on strict read and strict write for incoming
      // messages.
      m_server = new TSimpleServer(new TServer
          .Args(m_manager.getServerTransport())
          .processor(processor)
          .inputProtocolFactory(new TBinaryProtocol.Factory(true, true)));
      LOGGER.info("Starting PasswordLessLogin server loop.");
      // Blocks this thread until the loop ends.
      m_server.serve();
      LOGGER.info("PasswordLessLogin server loop ended");
    });
    LOGGER.debug("Starting PasswordLessLogin server thread");
    // Returns at once, so start does not wait for the server to begin listening.
    m_serverThread.start();
  }

  @PreDestroy
  void stop() {
    LOGGER.debug("Stopping the PasswordLessLogin server loop");
    // Closing the transport prompts the server to leave its serve loop; stopping the server
    // afterwards ends the listener thread.
    if (m_manager != null) {

      IOUtils.closeQuietly(m_manager.getServerTransport());
    }
    // Null when stop runs before the server thread has created the server.
    if (m_server != null) {
      m_server.stop();
    }
  }
}
