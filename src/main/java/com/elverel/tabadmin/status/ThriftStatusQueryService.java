/*
 * Queries a service's status over Thrift by calling StatusService.getStatus through a binary
 * protocol. The transport is either a localhost TCP port or a named pipe, chosen by the query
 * data's transport type. For ports, the port number comes from the status helper, and mutual TLS
 * is used only when the query is marked secure and features.ThriftMTLS is true. Pipe names come
 * from the query data for the current platform or are derived from the environment's unique name.
 * Failures are folded into the returned status: transport errors mean DOWN and anything else means
 * STATUS_UNAVAILABLE.
 */
package com.elverel.tabadmin.status;

import com.sun.jna.Platform;
import com.elverel.files.FileUtils;
import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.Services;
import com.elverel.service.StatusService;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.ThriftStatusQueryDataType;
import com.elverel.service.thrift.ServerTransportFactory;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.util.SecureThriftHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ThriftStatusQueryService implements IStatusQueryService<ThriftStatusQueryDataType> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThriftStatusQueryService.class);
    /**
     * Connect and read timeout of the port transports, in milliseconds, so 4000 is 4 seconds; a
     * service that accepts but never answers is then reported down.
     */
    private static final int STATUS_QUERY_TIMEOUT = 4000;  // 4s
    private final IStatusQueryHelper m_helper;
    private final IConfiguration m_configuration;

    @Autowired
    public ThriftStatusQueryService(IStatusQueryHelper helper, IConfiguration configuration) {
        m_helper = helper;
        m_configuration = configuration;
    }

    @Override
    @SuppressWarnings("java:S3776")
    public Optional<ServiceInstanceStatus> execute(ThriftStatusQueryDataType data, ServiceEnvironment environment) {
        // The port stays empty for named pipes. getTransport calls port.get() only in the port
        // branch, where the check below has already ensured that a value is present.
        Optional<Integer> port = Optional.empty();
        if (data.getTransportType().equals(ThriftStatusQueryDataType.ThriftStatusQueryType.port)) {
            port = m_helper.getStatusPort(environment);
            if (!port.isPresent()) {
                return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                                                               .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                                                               .withDetailMessage("No port found for "
                                                                                  + environment.getInstanceName())
                                                               .build());
            }
        }

        ServiceInstanceStatus status;
        // getTransport hands back a transport that is already open, and try-with-resources closes
        // it after getStatus, even when that call throws.
        try (TTransport transport = getTransport(data, environment, port)) {
            TProtocol protocol = new TBinaryProtocol(transport);
            StatusService.Client client = new StatusService.Client(protocol);
            status = client.getStatus();
        } catch (Exception e) {
            status =  ServiceInstanceStatusBuilder.newInstance()
                    .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                    .withDetailMessage(e.getMessage())
                    .build();
            // change the process status to down based on the transport status exception triggered by process being
            // unreachable
            if (e instanceof TTransportException) {
                // A TTransportException, such as a failed socket or pipe open, means the process
                // could not be reached, so the status becomes DOWN instead of unavailable. The
                // detail message still holds the exception's text.
                LOGGER.info("Changing process status to DOWN based on process being unreachable with TTransportException.");
                status.setProcessStatus(ServiceProcessStatus.DOWN);
            }

        }
        return Optional.of(status);
    }

    /**
     * Returns an opened transport or throws, and the caller owns closing it.
     */
    private TTransport getTransport(ThriftStatusQueryDataType data,
                                    ServiceEnvironment environment,
                                    Optional<Integer> port)
            throws TTransportException {

        ThriftStatusQueryDataType.ThriftStatusQueryType transportType = data.getTransportType();
        switch (transportType) {
            case port : {
                // && short-circuits, so the feature flag is read only for queries marked secure.
                final boolean useMTLS = data.getIsSecure() &&
                                        m_configuration.getRequiredProperty("features.ThriftMTLS", Boolean.class);
                if (useMTLS) {
                    TSSLTransportFactory.TSSLTransportParameters params = SecureThriftHelper.getSecurityParams(m_configuration);
                    // getClientSocket returns a socket that is already connected, so no open()
                    // call follows here.
                    return TSSLTransportFactory.getClientSocket("localhost", port.get(), STATUS_QUERY_TIMEOUT, params);
                } else {
                    TTransport socketTransport = new TSocket("localhost", port.get(), STATUS_QUERY_TIMEOUT);
                    // Opening here means connection failures surface inside the try in execute,
                    // which maps them to DOWN.
                    socketTransport.open();
                    return socketTransport;
                }
            }
            case namedPipe: {
                String clientPipeName;
                // A pipe name given in the query data for the current platform is used first. A
                // Linux name is ignored on Windows, and the reverse is also true.
                if (Platform.isLinux() && (data.getLinuxPipeName() != null)) {
                    clientPipeName = data.getLinuxPipeName();
                } else if (Platform.isWindows() && (data.getWindowsPipeName() != null)) {
                    clientPipeName = data.getWindowsPipeName();
                } else {
                    // Without an explicit name, Linux tries the plain formatted name and then the
                    // data-directory form. Any other platform uses the plain formatted name only.
                    if (Platform.isLinux()) {
                        clientPipeName = getPipeNameWithFallback(Paths.get(environment.getEnvironmentManifest().getRoots().getData()), environment.getConfigName(), environment.getUniqueName());
                    } else {
                        clientPipeName = Services.formatPipeName(environment.getUniqueName());
                    }
                }
                // The pipe is opened before it is returned, for the same reason as the plain
                // socket.
                TTransport pipeTransport = ServerTransportFactory.newTransportInstance(clientPipeName);
                pipeTransport.open();
                return pipeTransport;
            }
            default:
                // Any transport type value other than port and namedPipe ends here.
                throw new IllegalArgumentException("Unknown type " + data.getTransportType());
        }
    }

    /**
     * Determines the pipe name. The pipe name is checked in its plain form first; if no such pipe exists,
     * the form under the data directory is used.
     * @param dataDir data directory
     * @param configName workgroup config name
     * @param serviceInstanceUniqueName service instance to be looked up
     * @return string formatted as a pipe
     */
    private String getPipeNameWithFallback(Path dataDir, String configName, String serviceInstanceUniqueName) {
        // pipeExists is checked at call time, so the plain name wins whenever such a pipe exists,
        // even if a data-directory pipe also exists.
        String pipeName = Services.formatPipeName(serviceInstanceUniqueName);
        if (!Services.pipeExists(pipeName)) {
            pipeName = FileUtils.formatPipeName(dataDir, configName, serviceInstanceUniqueName);
        }

        return pipeName;
    }
}
