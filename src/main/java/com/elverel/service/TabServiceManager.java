package com.elverel.service;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.elverel.files.FileUtils;
import com.elverel.service.thrift.ServerTransportFactory;
import com.elverel.tabsvc.TabSvcService;
import com.elverel.tabsvc.TabSvcServiceState;
import com.elverel.tabsvc.TabSvcServiceStatus;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service management over the TabSvc pipe. Assumes that the server is already installed as a TabSvc service.
 */
public final class TabServiceManager implements IServiceManager, Closeable, AutoCloseable
{

    private static final Logger LOGGER = LoggerFactory.getLogger(TabServiceManager.class);
    
    private static final int DEFAULT_MAX_RETRIES = 20;
    private static final int DEFAULT_RETRY_DELAY_SECONDS = 1;
    private static final int DEFAULT_RETRY_MAX_DELAY_SECONDS = 10;

    private TabSvcService.Client m_client;
    private final TTransport m_transport;
    private final Path m_serviceDirectoryPath;

    /**
     * Creates a TabSvc client over the given transport and opens the transport
     * @param serviceDirectoryPath Full path to the directory that contains binaries of a service
     * @param transport Transport used to reach TabSvc
     * @param retryOptions Retry policy used while opening the transport
     */
    private TabServiceManager(Path serviceDirectoryPath, TTransport transport, RetryPolicy retryOptions)
    {
        // Opening the transport is retried under retryOptions. When retries run out, the failure
        // is rethrown as a RuntimeException, so a constructed instance always has an open
        // transport.
        m_serviceDirectoryPath = serviceDirectoryPath;
        m_transport = transport;
         // Create a client and open the transport. Retry on failure as configured.
        try
        {
            TProtocol protocol = new TBinaryProtocol(m_transport);
            m_client = new TabSvcService.Client(protocol);
            Failsafe.with(retryOptions)
                .onFailedAttempt(failure ->  LOGGER.warn("TabSvc connection attempt failed: {}", failure.getMessage()))
                .run(() -> m_transport.open()) ;
        }
        catch(Exception e)
        {
            LOGGER.error("Could not connect to the TabSvc service transports", e);
            throw new RuntimeException(e);
        }

        LOGGER.debug("Successfully connected to TabSvc for service directory: {}", m_serviceDirectoryPath);
    }

    /**
     * @param serviceDirectoryPath Path to the install path
     * @param transportName Name of the tabsvc transport
     * @return A TabServiceManager for the specified service. Will use default "retrying" options
     */
    public static TabServiceManager newInstance(Path serviceDirectoryPath, String transportName)
    {
        return newInstance(serviceDirectoryPath, transportName, newDefaultRetryOptions());
    }

    /**
     * @param serviceDirectoryPath Path to the install path
     * @param transportName Name of the tabsvc transport
     * @param retryOptions Options when using the Failsafe retry handler
     * @return A TabServiceManager for the specified service
     */
    public static TabServiceManager newInstance(Path serviceDirectoryPath, String transportName, RetryPolicy retryOptions)
    {
        Preconditions.checkNotNull(serviceDirectoryPath);
        // Fails fast on a missing service directory or an empty transport name before any
        // connection is attempted.
        Preconditions.checkArgument(Files.exists(serviceDirectoryPath));
        Preconditions.checkArgument(Files.isDirectory(serviceDirectoryPath));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(transportName));

        LOGGER.info("Creating a new transport instance with transport name {}", transportName);
        TTransport transport = ServerTransportFactory.newTransportInstance(transportName);
        return new TabServiceManager(serviceDirectoryPath, transport, retryOptions);
    }

    /**
     * Creates the "default" retry policy with a delay, delay maximum and initial maximum number of retries
     * @return The default retry policy
     */
    public static RetryPolicy newDefaultRetryOptions()
    {
        return new RetryPolicy().withBackoff(DEFAULT_RETRY_DELAY_SECONDS, DEFAULT_RETRY_MAX_DELAY_SECONDS, TimeUnit.SECONDS)
                         .withMaxRetries(DEFAULT_MAX_RETRIES);
    }

    @Override
    public void enable()
    {
        try
        {
            LOGGER.info("Calling TabSvc: Enabling service {}", m_serviceDirectoryPath);
            m_client.enableService(m_serviceDirectoryPath.toString());
        }
        catch(TException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void disable()
    {
        try
        {
            LOGGER.info("Calling TabSvc: Disabling service {}", m_serviceDirectoryPath);
            m_client.disableService(m_serviceDirectoryPath.toString());
        }
        catch(TException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void restart()
    {
        // Restart is skipped unless TabSvc reports the service ENABLED, so a disabled service is
        // not started by restart().
        if (!isRunning()) 
        {
            LOGGER.info("Cannot restart service {}: the service isn't enabled.", m_serviceDirectoryPath);
            return;
        }
            
        try
        {
            LOGGER.info("Calling TabSvc: Restarting service {}", m_serviceDirectoryPath);
            m_client.restartService(m_serviceDirectoryPath.toString());
        }
        catch (TException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void install()
    {
        try
        {
            LOGGER.info("Calling TabSvc: Installing service {}", m_serviceDirectoryPath);
            m_client.installService(m_serviceDirectoryPath.toString());
        }
        catch(TException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void install(String username, String password, boolean enableService)
    {
        install(username, password, enableService, true);
    }

    @Override
    public Runnable getRollbackInstallAction(String username, String password, boolean enableService)
    {
        // Always throws, and the four-argument install does the same, so only the no-argument
        // install works here. The three-argument install ends in the same exception.
        throw new RuntimeException("Not implemented.");
    }

 
    @Override
    public void install(String username, String password, boolean productionLevelServiceReliability, boolean startAfterInstall)
    {
        throw new UnsupportedOperationException("TabServiceManager cannot install services with user defined run-as user");
    }

    @Override
    public void uninstall()
    {
        try
        {
            LOGGER.info("Calling TabSvc: Uninstalling service {}", m_serviceDirectoryPath);
            m_client.uninstallService(m_serviceDirectoryPath.toString());
        }
        catch(TException e)
        {
            throw new RuntimeException(e);
        }
    }

    public Map<String, TabSvcServiceStatus> getServiceStatuses()
    {
        try
        {
            LOGGER.debug("Calling TabSvc: Get service statuses");
            return m_client.getServicesStatus();
        }
        catch(TException e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close()
    {
        LOGGER.debug("Closing the TabSvc client transport");
        m_transport.close();
    }

    private static String getClusterId(ServiceEnvironment environment) {
        Preconditions.checkNotNull(environment, "Environment was not properly set");
        return environment.getEnvironmentManifest().getClusterId();
    }

    private static String getFullTransportName(String pipeBaseName, ServiceEnvironment environment) {
        return String.format("%s_%s", pipeBaseName, getClusterId(environment));
    }

    /**
     * The server always uses the formatted name. A client falls back to the legacy data-dir pipe
     * name, suffixed with the cluster id, when the formatted pipe does not exist.
     */
    public static String getTransportName(ServiceEnvironment environment, boolean isServer) {
        String pipeName = "tabsvc";
        // Only the config name "tabsvc" gets the plain pipe name. For example, config "foo" yields
        // base name "tabsvc.foo".
        if (!environment.getConfigName().equals("tabsvc")) {
            pipeName += "." + environment.getConfigName();
        }
        String transportName = Services.formatPipeName(pipeName);

        if (!isServer && !Services.pipeExists(transportName)) {
            // If the client can't find the pipe, fall back to the old naming convention under the data dir
            Path dataDir = Paths.get(environment.getEnvironmentManifest().getRoots().getData());
            pipeName = FileUtils.formatPipeName(dataDir, environment.getConfigName(), "tabsvc");
            pipeName = getFullTransportName(pipeName, environment);
            LOGGER.info("Tabsvc client falling back to old transportName: " + pipeName);
            return pipeName;
        } else {
            if (isServer) {
                LOGGER.info("Tabsvc server using transport name: " + transportName);
            } else {
                LOGGER.info("Tabsvc client using existing server transport: " + transportName);
            }
            return transportName;
        }
    }

    /**
     * Returns a value that indicates whether the server is managed by tabsvc and currently running.
     * @return True if the server is managed by tabsvc, and running; otherwise false.
     */
    public boolean isRunning()
    {
        LOGGER.debug("Calling TabSvc: Get service status for {}", m_serviceDirectoryPath);
        try 
        {
            TabSvcServiceStatus status = m_client.getServiceStatus(m_serviceDirectoryPath.toString());
            // Only the ENABLED state counts as running. Failures to reach TabSvc propagate as
            // exceptions rather than returning false.
            return status.getState() == TabSvcServiceState.ENABLED;
        } 
        catch (Exception e) 
        {
            LOGGER.error("Unable to get status: {}", e.getMessage());
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isInstalled()
    {
        LOGGER.debug("Calling TabSvc: Checking if {} is installed", m_serviceDirectoryPath);
        try 
        {
            TabSvcServiceStatus status = m_client.getServiceStatus(m_serviceDirectoryPath.toString());
            // Any state other than NOT_PRESENT counts as installed, including disabled.
            return !status.getState().equals(TabSvcServiceState.NOT_PRESENT);
        } 
        catch (Exception e) 
        {
            LOGGER.error("Unable to reach TabSvc: {}", e.getMessage());
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }
}
