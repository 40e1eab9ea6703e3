/*
 * Puts the server into reset mode through the backup-restore client, optionally deleting all
 * active user sessions. run parses the single flag from the job arguments and opens a
 * BackupRestorePgsqlInteractions helper, which starts services and returns a connected client. It
 * then runs one reset step whose step id follows the flag. The helper is opened in
 * try-with-resources, so it is closed after the reset step whether that step succeeds or throws.
 * serializeInput and deserializeInput round-trip the flag through Jackson as a
 * ResetServerJobParam.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.elverel.backuprestore.endpoint.BackupRestore;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.service.state.ServerNodeStore;
import com.elverel.tabadmin.topology.TopologyStore;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.BackupRestorePgsqlInteractionsSteps;
import com.elverel.tabadmin.webapp.asyncjobs.steps.ResetServerJobSteps;
import com.elverel.tabadmin.webapp.impl.NodeInfoService;
import com.elverel.tabadmin.webapp.impl.ServicePortsService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.impl.status.ServiceStatusWatcher;
import com.elverel.tabadmin.webapp.postgres.PostgresTopologyHelper;
import com.elverel.tabadmin.webapp.repository.BackupRestorePgsqlInteractions;
import com.elverel.tabadmin.webapp.topology.TopologyService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResetServerJob extends JobType {

    /**
     * This is the same runner passed to the base constructor, and it is also handed to each
     * interactions helper so that the helper's steps report on this job.
     */
    private final JobStepRunner m_stepRunner;
    private final TopologyStore m_topologyStore;
    private final ServerNodeStore m_serverNodeStore;
    private final PostgresTopologyHelper m_postgresTopologyHelper;
    private final ServicePortsService m_servicePortsService;
    private final NodeInfoService m_nodeInfoService;
    private final TimeoutService m_timeoutService;
    private final ServiceStatusWatcher m_serviceStatusWatcher;
    private final TopologyService m_topologyService;
    private final ObjectMapper m_objectMapper;
    /**
     * The configuration is used only when building the interactions helper.
     */
    private final IConfiguration m_configuration;

    @Autowired
    public ResetServerJob(JobStepRunner jobStepRunner,
                                 TopologyStore topologyStore,
                                 ServerNodeStore serverNodeStore,
                                 PostgresTopologyHelper postgresTopologyHelper,
                                 ServicePortsService servicePortsService,
                                 NodeInfoService nodeInfoService,
                                 TimeoutService timeoutService,
                                 ServiceStatusWatcher serviceStatusWatcher,
                                 TopologyService topologyService,
                                 ObjectMapper objectMapper,
                                 IConfiguration configuration) {
        super(jobStepRunner);
        m_stepRunner = jobStepRunner;
        m_topologyStore= topologyStore;
        m_serverNodeStore = serverNodeStore;
        m_postgresTopologyHelper = postgresTopologyHelper;
        m_nodeInfoService = nodeInfoService;
        m_timeoutService = timeoutService;
        m_serviceStatusWatcher = serviceStatusWatcher;
        m_topologyService = topologyService;
        m_servicePortsService = servicePortsService;
        m_objectMapper = objectMapper;
        m_configuration = configuration;
    }

    @Override
    public String getType() {
        return JobDefinitions.ResetServerJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        String args = jobInfo.getArgs();
        // The arguments must be a non-null, non-empty JSON form of ResetServerJobParam, as
        // produced by serializeInput.
        ResetServerJobParam params = deserializeInput(args);

        // A new helper is built for every run with this jobInfo, and its steps add to the step
        // count in getTotalSteps.
        try (BackupRestorePgsqlInteractions interactions = getBackupRestoreInteractions(jobInfo)) {
            BackupRestore.Client client = interactions.startServicesAndConnect();
            // The flag picks the step id, and the same flag goes to the client call, so the
            // reported step always matches the action taken.
            ResetServerJobSteps steps = params.isDeleteAllActiveUserSessions() ?
                    ResetServerJobSteps.ResetWithDelete : ResetServerJobSteps.ResetWithoutDelete;

            m_stepRunner.runStep(jobInfo, steps,
                    Collections.emptyList(),
                    (IRunnableThatThrows) () -> client.setTableauServerToResetMode(params.isDeleteAllActiveUserSessions()));
        }
    }

    /**
     * Null or empty input fails with IllegalArgumentException before Jackson sees it.
     */
    private ResetServerJobParam deserializeInput(String serialized) throws Exception {
        Preconditions.checkArgument(serialized != null);
        Preconditions.checkArgument(!serialized.isEmpty());
        return m_objectMapper.readValue(serialized, ResetServerJobParam.class);
    }

    @Override
    public String serializeInput(List<Object> args) throws Exception {
        // Exactly one Boolean is accepted; for example, [true] becomes the JSON of a
        // ResetServerJobParam with deleteAllActiveUserSessions set to true.
        Preconditions.checkArgument(args != null);
        Preconditions.checkArgument(args.size() == 1);
        Preconditions.checkArgument((args.get(0) instanceof Boolean));

        boolean deleteAllActiveUserSessions = (boolean) args.get(0);

        return m_objectMapper.writeValueAsString(new ResetServerJobParam(deleteAllActiveUserSessions));
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) throws Exception {
        // The BackupRestorePgsqlInteractions steps plus the single reset step that runs
        return BackupRestorePgsqlInteractionsSteps.values().length + 1;
    }

    @Override
    public Duration getDefaultTimeout(String serializedJobArgs) {
        // The job reuses the pgsql interactions timeout rather than a reset-specific one, and the
        // arguments are ignored.
        return m_timeoutService.getPgsqlInteractionsTimeout();
    }

    /**
     * All injected collaborators are passed along, and no helper instance is kept between runs.
     */
    private BackupRestorePgsqlInteractions getBackupRestoreInteractions(AsyncJobType jobInfo) {
        return new BackupRestorePgsqlInteractions(jobInfo, m_stepRunner, m_postgresTopologyHelper,
                m_topologyStore, m_serverNodeStore, m_servicePortsService, m_nodeInfoService, m_topologyService,
                m_serviceStatusWatcher, m_configuration);
    }
}
