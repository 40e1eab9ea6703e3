/*
 * Enables metadata services as one async job in five steps. It checks that the required services
 * are running and stops the metadata-related service containers. It then recreates the
 * relationship database through the DB maintenance service, writes two global settings over gRPC,
 * and starts the containers again. Each step body is handed to the step runner inherited from
 * MetadataServicesJob, in the order written in run. The job's only argument is an
 * EnableMetadataServicesParam, which serializeInput turns into JSON and setMetadataSettings reads
 * back from the job's args.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.webapp.asyncjobs.steps.MetadataServicesEnableJobSteps;
import com.elverel.tabadmin.webapp.grpc.GlobalSettingsGrpcServiceClient;
import com.elverel.tabadmin.webapp.grpc.IGlobalSettingsGrpcService;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.PgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;
import com.elverel.tabadmin.webapp.viewmodels.JobStatusType;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Job to enable Metadata services
 */
@Component
public class MetadataServicesEnableJob extends MetadataServicesJob {
  private static final Logger LOGGER = LoggerFactory.getLogger(MetadataServicesEnableJob.class);

  @Autowired
  public MetadataServicesEnableJob(JobStepRunner jobStepRunner, NodeInfoService nodeInfoService,
    ObjectMapper objectMapper, PostgresTopologyHelper postgresTopologyHelper,
    @Qualifier("MetadataServiceGrpcClientFactory") MetadataServiceGrpcClientFactory grpcClientFactory,
    ServerNodeStore serverNodeStore, ServicePortsService servicePortsService, ServiceStatusWatcher statusWatcher,
    TimeoutService timeoutService, TopologyService topologyService, TopologyStore topologyStore) {
    super(jobStepRunner, nodeInfoService, objectMapper, postgresTopologyHelper, grpcClientFactory, serverNodeStore,
      servicePortsService, statusWatcher, timeoutService, topologyService, topologyStore);
  }

  @Override
  public String getType() {
    return JobDefinitions.MetadataServicesEnableJob.toString();
  }

  /**
   * @param jobInfo JobInfo for this job
   * @throws Exception
   */
  @Override
  public void run(AsyncJobType jobInfo) throws Exception {
    LOGGER.info("Enable Metadata Services job triggered.");
    // The order matters: the containers that use the metadata store are stopped before the
    // database is recreated. The global settings are written before those containers are enabled
    // again.
    try {
      // Check that the required services are running
      m_stepRunner.runStep(jobInfo, MetadataServicesEnableJobSteps.EnsureRequiredServicesAreRunning,
        Collections.emptyList(), this::ensureRequiredServicesAreRunning);

      // Make sure services that use metadata store are turned off
      m_stepRunner.runStep(jobInfo, MetadataServicesEnableJobSteps.DisableMetadataRelatedServiceContainers,
        Collections.emptyList(), this::disableMetadataRelatedServiceContainers);

      // drop and recreate the metadata database
      m_stepRunner.runStep(jobInfo, MetadataServicesEnableJobSteps.RecreateMetadataDB, Collections.emptyList(),
        () -> recreateMetadataDB(jobInfo));

      // set metadata related global settings in microservices
      m_stepRunner.runStep(jobInfo, MetadataServicesEnableJobSteps.SetMetadataSettings, Collections.emptyList(),
        () -> setMetadataSettings(jobInfo));

      // re-enable metadata and services
      m_stepRunner.runStep(jobInfo, MetadataServicesEnableJobSteps.EnableMetadataRelatedServiceContainers,
        Collections.emptyList(), this::enableMetadataRelatedServiceContainers);
    } catch (Exception ex) {
      // The root cause is logged, but the full exception is rethrown after the job is marked
      // Failed. Unchecked exceptions pass through as they are, and checked ones are wrapped in a
      // RuntimeException.
      LOGGER.error("Error while enabling metadata store", Throwables.getRootCause(ex));
      jobInfo.setStatus(JobStatusType.Failed);
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

  /**
   * The list must hold exactly one EnableMetadataServicesParam. A null list gives a
   * NullPointerException, and a wrong size or type gives an IllegalArgumentException. The result
   * is the parameter as a JSON string, stored as the job's args.
   */
  public String serializeInput(List<Object> args) throws Exception {
    Preconditions.checkNotNull(args);
    Preconditions.checkArgument(args.size() == 1);
    Preconditions.checkArgument(args.get(0) instanceof EnableMetadataServicesParam);
    EnableMetadataServicesParam param = (EnableMetadataServicesParam) args.get(0);
    return m_objectMapper.writeValueAsString(param);
  }

  @Override
  public int getTotalSteps(AsyncJobType jobInfo) {
    // recreateMetadataDB builds a PgsqlInteractions with the same job and step runner, so the
    // PgsqlInteractions.StepId values are added to this job's own step count.
    return MetadataServicesEnableJobSteps.values().length + PgsqlInteractions.StepId.values().length;
  }

  /**
   * @param input String encoded list of args
   * @return return enable metadata services param object
   * @throws IOException
   */
  private EnableMetadataServicesParam deserializeInput(String input) throws IOException {
    return m_objectMapper.readValue(input, EnableMetadataServicesParam.class);
  }

  private void setMetadataSettings(AsyncJobType jobInfo) throws IOException {
    // The args are parsed again on each call, so they must be the JSON written by serializeInput
    // for an EnableMetadataServicesParam.
    EnableMetadataServicesParam jobParam = deserializeInput(jobInfo.getArgs());
    // A new global settings client is built on each call from the metadata gRPC proxy client
    // factory.
    IGlobalSettingsGrpcService client =
      GlobalSettingsGrpcServiceClient.create(m_grpcClientFactory.createProxyClientFactory());

    LOGGER.debug("Setting {} to {}", GlobalSetting.Setting.USE_SITE_WIDE_METADATA_SCOPE.toString(),
      jobParam.shouldUseSiteWideScope());
    // The site-wide scope comes from the caller's parameter and may be true or false.
    client.setBoolean(GlobalSetting.Setting.USE_SITE_WIDE_METADATA_SCOPE.toString(), jobParam.shouldUseSiteWideScope());

    // Set metadata ingestion to true
    LOGGER.debug("Setting {} to true", GlobalSetting.Setting.ENABLE_METADATA_INGESTION.toString());
    // Ingestion is always set to true, whatever the parameter holds. This is the setting that
    // MetadataServicesGetStatusJob reads as its status.
    client.setBoolean(GlobalSetting.Setting.ENABLE_METADATA_INGESTION.toString(), true);
  }
}
