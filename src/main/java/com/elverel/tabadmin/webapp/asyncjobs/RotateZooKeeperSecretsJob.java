/*
 * Rotates ZooKeeper server and client certificate/key pairs. The server is stopped first, then two
 * new pairs are generated and merged into the pending configuration under pending.* keys. The
 * configuration is applied while the server is still stopped, and a second patch moves the current
 * values to previous.*, makes the new pairs current and sets new keystore and truststore
 * passwords. Finally the pending configuration is promoted and nodes are updated. The same two
 * pairs feed both patches, so the pending.* and current keys end up with the same material.
 */
package com.elverel.tabadmin.webapp.asyncjobs;

import com.vallalor.utils.PasswordGenerator;
import com.elverel.service.ServiceEnvironment;
import com.elverel.tabadmin.agent.util.configuration.IConfiguration;
import com.elverel.tabadmin.certmanager.AbstractSecurityService;
import com.elverel.tabadmin.certmanager.ZooKeeperSecurityService;
import com.elverel.tabadmin.configuration.ConfigurationSettingsImpl;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.util.IRunnableThatThrows;
import com.elverel.tabadmin.webapp.asyncjobs.steps.RotateZooKeeperSecretsSteps;
import com.elverel.tabadmin.webapp.config.ConfigurationService;
import com.elverel.tabadmin.webapp.impl.TimeoutService;
import com.elverel.tabadmin.webapp.viewmodels.AsyncJobType;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An async job type that rotates ZooKeeper secrets.
 */
@Component
public class RotateZooKeeperSecretsJob extends JobType
{
    private final StopServerJob m_stopServerJob;
    private final TimeoutService m_timeoutService;
    private final IConfiguration m_springEnvironment;
    private final ConfigurationService m_configurationService;
    private final ReconfigureJob m_reconfigureJob;
    private final ServiceEnvironment m_serviceEnvironment;

    @Autowired
    public RotateZooKeeperSecretsJob(JobStepRunner stepRunner,
                                     StopServerJob stopServerJob,
                                     TimeoutService timeoutService, IConfiguration springEnvironment,
                                     ConfigurationService configurationService, ReconfigureJob reconfigureJob,
                                     ServiceEnvironment serviceEnvironment)
    {
        super(stepRunner);
        m_stopServerJob = stopServerJob;
        m_timeoutService = timeoutService;
        m_springEnvironment = springEnvironment;
        m_configurationService = configurationService;
        m_reconfigureJob = reconfigureJob;
        m_serviceEnvironment = serviceEnvironment;
    }

    @Override
    public int getTotalSteps(AsyncJobType jobInfo)
    {
        // Adds the step counts of the same three parts that run executes: the stop-server steps,
        // the reconfigure steps and this job's own step enum.
        return m_stopServerJob.getTotalSteps(jobInfo) + m_reconfigureJob.getTotalSteps(false) + RotateZooKeeperSecretsSteps.values().length;
    }

    @Override
    public String getType()
    {
        return JobDefinitions.RotateZookeeperSecretsJob.toString();
    }

    @Override
    public void run(AsyncJobType jobInfo) throws Exception
    {
        // The server must be fully stopped before rotation, because the reconfigure call below
        // expects an already stopped server.
        m_stopServerJob.run(jobInfo);
        rotateZookeeperSecrets(jobInfo);
    }

    public Duration getDefaultTimeout(String serializedJobArgs)
    {
        return m_timeoutService.getRotateZookeeperSecretsJobTimeout();
    }

    public String serializeInput(List<Object> args) throws Exception
    {
        // The job takes no arguments, so there is nothing to serialize.
        return null;
    }

    @Override
    public boolean isCancellationSupportedWhileRunning()
    {
        // Cancellation is refused once running, so a rotation cannot stop partway between the
        // pending, current and previous patches.
        return false;
    }

    private void rotateZookeeperSecrets(final AsyncJobType jobInfo) throws Exception
    {
        // Generate new certificate/key pairs for the server and the client
        ZooKeeperSecurityService zkSecSvc = new ZooKeeperSecurityService(m_serviceEnvironment);
        // Generated outside any step, so both step lambdas capture the same two pairs. Two
        // separate calls give the server and client distinct pairs.
        AbstractSecurityService.CertificateKeyPair serverCert = zkSecSvc.generateCertificateAndKey();
        AbstractSecurityService.CertificateKeyPair clientCert = zkSecSvc.generateCertificateAndKey();

        // Put the new pairs into the pending configuration as pending.* entries
        m_stepRunner.runStep(
            jobInfo,
            RotateZooKeeperSecretsSteps.DeployTruststores,
            Collections.emptyList(),
            () -> generateTruststores(jobInfo, serverCert, clientCert)
        );

        // Apply the configuration while the server is still stopped
        m_reconfigureJob.runUpdateConfigurationWithAlreadyStoppedServer(jobInfo);

        // Move the current secrets to previous.*, make the new pairs current and rotate the store passwords
        m_stepRunner.runStep(
            jobInfo,
            RotateZooKeeperSecretsSteps.WriteNewSecretsToConfiguration,
            Collections.emptyList(),
            () -> updateZookeeperSecrets(serverCert, clientCert)
        );

        // The cast picks the runStep overload for an action that returns no result.
        m_stepRunner.runStep(
            jobInfo,
            RotateZooKeeperSecretsSteps.PromoteConfiguration,
            Collections.emptyList(),
            (IRunnableThatThrows) () -> m_configurationService.promotePendingSetRequestedAndUpdateNodes()
        );
    }

    private void generateTruststores(AsyncJobType jobInfo, AbstractSecurityService.CertificateKeyPair serverCert, AbstractSecurityService.CertificateKeyPair clientCert) throws Exception
    {
        // Only pending.* keys are written here; the current keys are not changed until the later
        // secrets step.
        IConfigurationSettings truststorePatch = new ConfigurationSettingsImpl();
        truststorePatch.put("pending.zookeeper.server.certificate", serverCert.getCertificate());
        truststorePatch.put("pending.zookeeper.server.key", serverCert.getKey());
        truststorePatch.put("pending.zookeeper.server.password", serverCert.getPassword());

        truststorePatch.put("pending.zookeeper.client.certificate", clientCert.getCertificate());
        truststorePatch.put("pending.zookeeper.client.key", clientCert.getKey());
        truststorePatch.put("pending.zookeeper.client.password", clientCert.getPassword());
        m_configurationService.mergePendingConfiguration(truststorePatch);
    }

    private void updateZookeeperSecrets(AbstractSecurityService.CertificateKeyPair serverCert, AbstractSecurityService.CertificateKeyPair clientCert) throws Exception
    {
        IConfigurationSettings keystorePatch = new ConfigurationSettingsImpl();
        // Order matters: the current values are read from the configuration and saved as
        // previous.* before the new pairs are put into the same patch under the current keys.
        copyCurrentConfigToPrevious(keystorePatch);
        copyNewConfigToCurrent(serverCert, clientCert, keystorePatch);
        rotatePasswords(keystorePatch);
        m_configurationService.mergePendingConfiguration(keystorePatch);
    }

    private void copyCurrentConfigToPrevious(IConfigurationSettings keystorePatch)
    {
        // Reads all six current values, server and client certificate, key and password, so they
        // can be kept under previous.* keys.
        String serverCertificate = m_springEnvironment.getProperty("zookeeper.server.certificate");
        String serverKey = m_springEnvironment.getProperty("zookeeper.server.key");
        String serverPassword = m_springEnvironment.getProperty("zookeeper.server.password");
        String clientCertificate = m_springEnvironment.getProperty("zookeeper.client.certificate");
        String clientKey = m_springEnvironment.getProperty("zookeeper.client.key");
        String clientPassword = m_springEnvironment.getProperty("zookeeper.client.password");
        keystorePatch.put("previous.zookeeper.server.certificate", serverCertificate);
        keystorePatch.put("previous.zookeeper.server.key", serverKey);
        keystorePatch.put("previous.zookeeper.server.password", serverPassword);

        keystorePatch.put("previous.zookeeper.client.certificate", clientCertificate);
        keystorePatch.put("previous.zookeeper.client.key", clientKey);
        keystorePatch.put("previous.zookeeper.client.password", clientPassword);
    }

    private void copyNewConfigToCurrent(AbstractSecurityService.CertificateKeyPair serverCert, AbstractSecurityService.CertificateKeyPair clientCert, IConfigurationSettings keystorePatch)
    {
        keystorePatch.put("zookeeper.server.certificate", serverCert.getCertificate());
        keystorePatch.put("zookeeper.server.key", serverCert.getKey());
        keystorePatch.put("zookeeper.server.password", serverCert.getPassword());

        keystorePatch.put("zookeeper.client.certificate", clientCert.getCertificate());
        keystorePatch.put("zookeeper.client.key", clientCert.getKey());
        keystorePatch.put("zookeeper.client.password", clientCert.getPassword());
    }

    private void rotatePasswords(IConfigurationSettings keystorePatch)
    {
        // The three store passwords are generated fresh on each run and are independent of the
        // passwords that come with the certificate pairs.
        keystorePatch.put("zookeeper.server.keystore.password", PasswordGenerator.generatePassword());
        keystorePatch.put("zookeeper.client.keystore.password", PasswordGenerator.generatePassword());
        keystorePatch.put("zookeeper.truststore.password", PasswordGenerator.generatePassword());
    }
}
