/*
 * Finalizes ZooKeeper certificates while the server is down. run stops the server through
 * StopServerJob. It then copies the current ZooKeeper server and client certificate, key and
 * password properties into the matching previous.* keys of the pending configuration. Next it
 * applies configuration through the reconfigure path for an already stopped server, and finally
 * starts the server again. The stop, reconfigure and start work is borrowed from other jobs, whose
 * step counts make up getTotalSteps; the job takes no arguments and refuses cancellation while
 * running.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.webapp.asyncjobs.steps.FinalizeZooKeeperTruststoreSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Job used to finalize the ZooKeeper truststore.
 */
@Component
public class FinalizeZooKeeperTruststoreJob extends JobType {

    private final TimeoutService m_timeoutService;
    private final ConfigurationService m_configurationService;
    /**
     * Only read here: it supplies the current zookeeper.* values that generateTruststores copies.
     */
    private final IConfiguration m_springEnvironment;
    private final ReconfigureJob m_reconfigureJob;
    private final StopServerJob m_stopServerJob;
    private final StartServerJob m_startServerJob;


    @Autowired
    public FinalizeZooKeeperTruststoreJob(
        JobStepRunner stepRunner,
        TimeoutService timeoutService,
        ConfigurationService configurationService,
        IConfiguration springEnvironment,
        ReconfigureJob reconfigureJob,
        StopServerJob stopServerJob,
        StartServerJob startServerJob) {
        super(stepRunner);
        m_timeoutService = timeoutService;
        m_configurationService = configurationService;
        m_springEnvironment = springEnvironment;
        m_reconfigureJob = reconfigureJob;
        m_stopServerJob = stopServerJob;
        m_startServerJob = startServerJob;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo) {
        // Adds the stop, reconfigure and start counts. For example, 3, 7 and 3 give 13.
        return m_reconfigureJob.getTotalSteps(false) + m_stopServerJob
            .getTotalSteps(jobInfo) + m_startServerJob.getTotalSteps(jobInfo);
    }

    @Override
    public String getType() {
        return JobDefinitions.FinalizeZookeeperTruststoreJob.toString();
    }

    @Override
    public boolean isCancellationSupportedWhileRunning() {
        // Once started, this job reports itself as not cancellable, which covers the span in which
        // the server is stopped.
        return false;
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception {
        // The server is stopped before the truststore step, and reconfigure then uses its
        // already-stopped-server variant. For that reason these four calls must keep this order.
        m_stopServerJob.run(jobInfo);
        m_stepRunner.runStep(jobInfo, FinalizeZooKeeperTruststoreSteps.FinalizeTruststores, Collections.emptyList(), () -> {
            generateTruststores();
        });
        m_reconfigureJob.runUpdateConfigurationWithAlreadyStoppedServer(jobInfo);
        m_startServerJob.run(jobInfo);
    }

    public Duration getDefaultTimeout(String serializedJobArgs) {
        return m_timeoutService.getFinalizeZookeeperTruststoreJobTimeout();
    }

    public String serializeInput(List<Object> args) throws Exception {
        // This job stores no arguments, so serialization yields null.
        return null;
    }

    /**
     *  Overwrites the previous ZooKeeper certificate settings with the current ones.
     */
    private void generateTruststores() throws Exception {
        // The six current values are read first, then each is written under the previous.* key
        // with the same suffix. For example, zookeeper.client.key goes to
        // previous.zookeeper.client.key.
        String new_zookeeper_server_certificate = m_springEnvironment.getProperty("zookeeper.server.certificate");
        String new_zookeeper_server_key = m_springEnvironment.getProperty("zookeeper.server.key");
        String new_zookeeper_server_password = m_springEnvironment.getProperty("zookeeper.server.password");
        String new_zookeeper_client_certificate = m_springEnvironment.getProperty("zookeeper.client.certificate");
        String new_zookeeper_client_key = m_springEnvironment.getProperty("zookeeper.client.key");
        String new_zookeeper_client_password = m_springEnvironment.getProperty("zookeeper.client.password");

        // Write only the new cert information.
        IConfigurationSettings patch = new ConfigurationSettingsImpl();
        patch.put("previous.zookeeper.server.certificate", new_zookeeper_server_certificate);
        patch.put("previous.zookeeper.server.key", new_zookeeper_server_key);
        patch.put("previous.zookeeper.server.password", new_zookeeper_server_password);
        patch.put("previous.zookeeper.client.certificate", new_zookeeper_client_certificate);
        patch.put("previous.zookeeper.client.key", new_zookeeper_client_key);
        patch.put("previous.zookeeper.client.password", new_zookeeper_client_password);

        // Only merged into pending configuration. The reconfigure call that follows in run comes
        // after this step.
        m_configurationService.mergePendingConfiguration(patch);
    }

}
