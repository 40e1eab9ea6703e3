/*
 * Reports whether metadata services are enabled, using two runner steps. The first checks that the
 * required services are running. The second reads the ENABLE_METADATA_INGESTION global setting
 * over gRPC. The result is not returned from run; it is stored on the job as the string "true" or
 * "false" through setJobTypeSpecificData. The job takes no input, and any failure marks it Failed
 * and rethrows.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.MetadataServicesGetStatusJobSteps;
import com.elverel.tabadmin.webapp.grpc.GlobalSettingsGrpcServiceClient;
import com.elverel.tabadmin.webapp.grpc.IGlobalSettingsGrpcService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Job to get status of metadata services
 */
@Component
public class MetadataServicesGetStatusJob extends MetadataServicesJob {
  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataServicesGetStatusJob.class);

  @Autowired
  public MetadataServicesGetStatusJob(JobStepRunner jobStepRunner, NodeInfoService nodeInfoService,
    ObjectMapper objectMapper, PostgresTopologyHelper postgresTopologyHelper,
    @Qualifier("MetadataServiceGrpcClientFactory") MetadataServiceGrpcClientFactory grpcClientFactory,
    ServerNodeStore serverNodeStore, ServicePortsService servicePortsService, ServiceStatusWatcher statusWatcher,
    TimeoutService timeoutService, TopologyService topologyService, TopologyStore topologyStore) {
    super(jobStepRunner, nodeInfoService, objectMapper, postgresTopologyHelper, grpcClientFactory, serverNodeStore,
      servicePortsService, statusWatcher, timeoutService, topologyService, topologyStore);
  }

  @Override
  public String getType() {
    return JobDefinitions.MetadataServicesGetStatusJob.toString();
  }

  /**
   * @param jobInfo JobInfo for this job
   * @throws Exception
   */
  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    LOGGER.info("Metadata Services get status job triggered.");
    try {
      // Check that the required services are running
      m_stepRunner.runStep(jobInfo, MetadataServicesGetStatusJobSteps.EnsureRequiredServicesAreRunning,
        Collections.emptyList(), this::ensureRequiredServicesAreRunning);

      // Get the current status of metadata services
      boolean metadataServicesEnabled = m_stepRunner.runStep(jobInfo, MetadataServicesGetStatusJobSteps.GetStatus,
        Collections.emptyList(), this::getStatus);
      // Callers read the status from the job's type-specific data as "true" or "false".
      jobInfo.setJobTypeSpecificData(Boolean.toString(metadataServicesEnabled));
    } catch (Exception ex) {
      // Same failure handling as the enable job: log the root cause, mark the job Failed, then
      // rethrow, wrapping checked exceptions in a RuntimeException.
      LOGGER.error("Error while getting metadata services status", Throwables.getRootCause(ex));
      jobInfo.setStatus(JobStatusType.Failed);
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * The job has no arguments, so the list is ignored and an empty string is stored as its input.
   */
  public String serializeInput(List<Object> args) throws Exception {
    return "";
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // Only this job's own steps are counted, because this job does no database work through
    // PgsqlInteractions.
    return MetadataServicesGetStatusJobSteps.values().length;
  }

  private boolean getStatus() {
    IGlobalSettingsGrpcService client =
      GlobalSettingsGrpcServiceClient.create(m_grpcClientFactory.createProxyClientFactory());

    // The ingestion flag is the one the enable job sets to true, so it stands for whether metadata
    // services are on. The call passes false as its default argument.
    boolean metadataServicesEnabled =
      client.getBoolean(GlobalSetting.Setting.ENABLE_METADATA_INGESTION.toString(), false);
    return metadataServicesEnabled;
  }
}
