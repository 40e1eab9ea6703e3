package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.GrpcStatusQueryDataType;

import grpc.health.v1.HealthGrpc;
import grpc.health.v1.HealthOuterClass;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a utility function to make the grpc health check calls. It
 * is used by the GrpcStatusQueryService.
 *
 */
public final class GrpcStatusMonitor
{
    /**
     * Helper that opens a plaintext gRPC channel to a service's health check port and runs the
     * standard gRPC health check.
     */
    private static Logger s_logger = LoggerFactory.getLogger(GrpcStatusMonitor.class);
    private final IStatusQueryHelper m_statusQueryHelper;

    public GrpcStatusMonitor (IStatusQueryHelper statusQueryHelper)
    {
        m_statusQueryHelper = statusQueryHelper;
    }

    /**
     * Creates a gRPC channel targeting the health check port for a given service.
     */
    public Optional<ManagedChannel> createGrpcChannel(
            GrpcStatusQueryDataType statusQueryData,
            ServiceEnvironment serviceEnvironment)
    {
        // Returns empty when the environment has no "grpc_health_check" port. The caller must shut
        // down any channel it receives.
        s_logger.debug("Getting port from service environment.");
        Optional<ManagedChannel> channel = Optional.empty();
        Optional<Integer> port = m_statusQueryHelper.getPort(serviceEnvironment, "grpc_health_check");
        if (port.isPresent())
        {
            String target = "localhost:" + port.get().toString();
            s_logger.debug("Creating a gRPC Channel with health check target: {}", target);
            // The channel is plaintext with no TLS, and it always targets localhost.
            channel = Optional.of(ManagedChannelBuilder.forTarget(target).usePlaintext().build());
        }

        return channel;
    }

    /**
     * Makes a grpc call to fetch the service status.
     * Returns ACTIVE if the service is serving, DOWN otherwise.
     */
    public ServiceProcessStatus getStatus(ManagedChannel channel)
    {
        // A blocking call. Any RPC failure, such as the server being unreachable, propagates as a
        // runtime exception.
        HealthGrpc.HealthBlockingStub healthStub = HealthGrpc.newBlockingStub(channel);
        HealthOuterClass.HealthCheckRequest healthCheckRequest =
                HealthOuterClass.HealthCheckRequest.newBuilder().setService("grpc.health.v1.Health").build();
        HealthOuterClass.HealthCheckResponse response = healthStub.check(healthCheckRequest);
        HealthOuterClass.HealthCheckResponse.ServingStatus respStatus = response.getStatus();

        // Only SERVING maps to ACTIVE. UNKNOWN, NOT_SERVING and any other value all map to DOWN.
        return (respStatus == HealthOuterClass.HealthCheckResponse.ServingStatus.SERVING) ? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN;
    }
}
