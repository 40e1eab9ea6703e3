/*
 * Reports the status of a gRPC service in three steps: GrpcStatusMonitor opens a plaintext channel
 * to the service's health check port on localhost, runs a health check, and the channel is shut
 * down afterwards. A missing port yields a timestamped STATUS_UNAVAILABLE status naming the
 * instance. A SERVING response maps to ACTIVE and any other serving status to DOWN. Any
 * RuntimeException in these steps, such as a failed call, becomes a DOWN status carrying the
 * exception message.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.GrpcStatusQueryDataType;
import com.elverel.service.status.ServiceInstanceStatusBuilder;

import io.grpc.ManagedChannel;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * GrpcStatusQueryService fetches the status of gRPC enabled service daemons.
 *
 */
@Component
public class GrpcStatusQueryService
        implements IStatusQueryService<GrpcStatusQueryDataType>
{
    private static final Logger S_LOGGER = LoggerFactory.getLogger(GrpcStatusQueryService.class);
    private final GrpcStatusMonitor m_grpcStatusMonitor;

    @Autowired
    public GrpcStatusQueryService(IStatusQueryHelper helper)
    {
        // One monitor is built per service object and holds only the helper. It keeps no channel
        // between calls, because each execute creates and closes its own.
        m_grpcStatusMonitor = new GrpcStatusMonitor(helper);
    }

    @Override
    public Optional<ServiceInstanceStatus> execute(
            GrpcStatusQueryDataType data,
            ServiceEnvironment serviceEnvironment)
    {
        try
        {
            // Create a channel targeting the health check service and port.
            S_LOGGER.debug("Creating a grpc channel for service health check.");
            // The port is looked up under the name "grpc_health_check". An empty result means no
            // channel was created, so that path has nothing to shut down.
            Optional<ManagedChannel> channel = m_grpcStatusMonitor.createGrpcChannel(data, serviceEnvironment);

            if (!channel.isPresent())
            {
                return Optional.of(
                        ServiceInstanceStatusBuilder.newInstance().withCurrentTimestamp()
                                .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                                .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                                .build());
            }

            // Grpc stub + health check request for retrieving health status through grpc endpoint.
            ServiceProcessStatus status;
            try
            {
                status = m_grpcStatusMonitor.getStatus(channel.get());
            }
            finally
            {
                S_LOGGER.debug("Shutting down gRPC channel for health check.");
                // The channel is shut down whether or not the health call throws.
                channel.get().shutdown();
            }
            // The success status carries only the mapped process status, with no timestamp or
            // detail message.
            return Optional.of(ServiceInstanceStatusBuilder.newInstance().withProcessStatus(status).build());
        }
        catch(RuntimeException exception)
        {
            // A failed call is reported as DOWN, not STATUS_UNAVAILABLE, so an unreachable service
            // reads differently from one with no port.
            return Optional.of(
                ServiceInstanceStatusBuilder.newInstance().withProcessStatus(ServiceProcessStatus.DOWN)
                    .withDetailMessage(exception.getMessage())
                    .build());
        }

    }
}
