/*
 * Runs, as one async job, five steps that disable metadata services: it checks that the required
 * services are running, disables the metadata-related containers, recreates the metadata database,
 * turns ingestion off and re-enables the containers. All steps but the ingestion switch use
 * helpers from MetadataServicesJob. Any failure is logged, the job is marked Failed and the
 * exception is rethrown. The job takes no arguments.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.elverel.core.configuration.GlobalSetting;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.MetadataServicesDisableJobSteps;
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

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MetadataServicesDisableJob extends MetadataServicesJob {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataServicesDisableJob.class);

    @Autowired
    public MetadataServicesDisableJob(JobStepRunner jobStepRunner,
                                      NodeInfoService nodeInfoService,
                                      ObjectMapper objectMapper,
                                      PostgresTopologyHelper postgresTopologyHelper,
                                      @Qualifier("MetadataServiceGrpcClientFactory") MetadataServiceGrpcClientFactory grpcClientFactory,
                                      ServerNodeStore serverNodeStore,
                                      ServicePortsService servicePortsService,
                                      ServiceStatusWatcher statusWatcher,
                                      TimeoutService timeoutService,
                                      TopologyService topologyService,
                                      TopologyStore topologyStore
    ) {
        super(jobStepRunner, nodeInfoService, objectMapper, postgresTopologyHelper, grpcClientFactory, serverNodeStore,
                servicePortsService, statusWatcher, timeoutService, topologyService, topologyStore);
    }

    @Override
    public String getType() {
        return JobDefinitions.MetadataServicesDisableJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        LOGGER.info("Disable Metadata Services job triggered.");

        // The order is fixed: the containers stay disabled while the database is recreated and
        // ingestion is switched off, and they come back only after both steps succeed.
        try {
            m_stepRunner.runStep(jobInfo, MetadataServicesDisableJobSteps.EnsureRequiredServicesAreRunning, Collections.emptyList(), (IRunnableThatThrows) () -> ensureRequiredServicesAreRunning());
            m_stepRunner.runStep(jobInfo, MetadataServicesDisableJobSteps.DisableMetadataRelatedServiceContainers, Collections.emptyList(), (IRunnableThatThrows) () -> disableMetadataRelatedServiceContainers());
            m_stepRunner.runStep(jobInfo, MetadataServicesDisableJobSteps.RecreateMetadataDB, Collections.emptyList(), (IRunnableThatThrows) () -> recreateMetadataDB(jobInfo));
            m_stepRunner.runStep(jobInfo, MetadataServicesDisableJobSteps.TurnOffIngestion, Collections.emptyList(), (IRunnableThatThrows) () -> turnOffIngestion());
            m_stepRunner.runStep(jobInfo, MetadataServicesDisableJobSteps.EnableMetadataRelatedServiceContainers, Collections.emptyList(), (IRunnableThatThrows) () -> enableMetadataRelatedServiceContainers());

        } catch (Exception ex) {
            LOGGER.error("Error while disabling metadata store", Throwables.getRootCause(ex));
            jobInfo.setStatus(JobStatusType.Failed);
            Throwables.throwIfUnchecked(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * There are no arguments to encode, so the serialized form is always the empty string.
     */
    public String serializeInput(List<Object> args) throws Exception {
        return "";
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Adds the count of PgsqlInteractions.StepId values to this job's own steps.
        return MetadataServicesDisableJobSteps.values().length + PgsqlInteractions.StepId.values().length;
    }

    /**
     * Creates a new gRPC client on each call and sets the global ingestion setting, keyed by its
     * enum name, to false.
     */
    private void turnOffIngestion() {
        IGlobalSettingsGrpcService client = GlobalSettingsGrpcServiceClient.create(m_grpcClientFactory.createProxyClientFactory());
        LOGGER.debug("Setting {} to false", GlobalSetting.Setting.ENABLE_METADATA_INGESTION.toString());
        client.setBoolean(GlobalSetting.Setting.ENABLE_METADATA_INGESTION.toString(), false);
    }
}
