/*
 * Checks a stats service instance through the standard gRPC health protocol. It looks up the
 * instance's grpc_health_check port, opens a plaintext channel to localhost on it, sends one
 * blocking health check and maps SERVING to ACTIVE and anything else to DOWN. A missing port
 * yields STATUS_UNAVAILABLE with a timestamp and the instance name. Any exception, including a
 * refused connection, yields DOWN with no detail message, so execute always returns a present
 * Optional.
 */
package com.elverel.tabadmin.status;

import com.elverel.service.ServiceEnvironment;
import com.elverel.service.ServiceInstanceStatus;
import com.elverel.service.ServiceProcessStatus;
import com.elverel.service.status.ServiceInstanceStatusBuilder;
import com.elverel.service.status.StatsServiceStatusQueryDataType;

import grpc.health.v1.HealthGrpc;
import grpc.health.v1.HealthOuterClass;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the status query service for Tableau Stats.
 *
 * Queries the gRPC health endpoint on the configured health check port.
 *
 */
@Component
public class StatsServiceStatusQueryService implements IStatusQueryService<StatsServiceStatusQueryDataType>
{
    /**
     * Built once in the constructor and reused for every check.
     */
    final HealthOuterClass.HealthCheckRequest m_healthCheckRequest;
    private final IStatusQueryHelper m_helper;

    /**
     * Constructor.
     */
    @Autowired
    public StatsServiceStatusQueryService(IStatusQueryHelper helper)
    {
        m_helper = helper;
        m_healthCheckRequest = HealthOuterClass.HealthCheckRequest.newBuilder().setService("grpc.health.v1.Health").build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<ServiceInstanceStatus> execute(StatsServiceStatusQueryDataType data,
                                                   ServiceEnvironment serviceEnvironment)
    {
        try
        {
            // Looked up by port type rather than as the instance's primary port.
            Optional<Integer> port = m_helper.getPort(serviceEnvironment, "grpc_health_check");
            if (!port.isPresent())
            {
                return Optional.of(ServiceInstanceStatusBuilder.newInstance()
                       .withCurrentTimestamp()
                       .withProcessStatus(ServiceProcessStatus.STATUS_UNAVAILABLE)
                       .withDetailMessage("No port found for " + serviceEnvironment.getInstanceName())
                       .build());
            }

            // Example: port 9000 gives the target "localhost:9000".
            String target = "localhost:" + port.get().toString();

            // The channel is plaintext and is shut down once the check is done.
            ManagedChannel channel = ManagedChannelBuilder.forTarget(target).usePlaintext().build();
            try
            {
                HealthGrpc.HealthBlockingStub healthStub = HealthGrpc.newBlockingStub(channel);
                HealthOuterClass.HealthCheckResponse response = healthStub.check(m_healthCheckRequest);
                HealthOuterClass.HealthCheckResponse.ServingStatus status = response.getStatus();
                // NOT_SERVING, UNKNOWN or any other serving status counts as DOWN.
                ServiceProcessStatus processStatus = (status == HealthOuterClass.HealthCheckResponse.ServingStatus.SERVING? ServiceProcessStatus.ACTIVE : ServiceProcessStatus.DOWN);

                return Optional.of(ServiceInstanceStatusBuilder.newInstance().withProcessStatus(processStatus).build());
            }
            finally
            {
                // Runs on success and on failure, so the channel never outlives the call.
                channel.shutdownNow();
            }
        }
        catch (Exception e)
        {
            // Reported as DOWN rather than unavailable, with no timestamp or message.
            return Optional.of(ServiceInstanceStatusBuilder.newInstance().withProcessStatus(ServiceProcessStatus.DOWN).build());
        }
    }
}
