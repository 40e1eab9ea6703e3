/*
 * Builds a ServiceRegistrationInfo for the running service instance from workgroup config and
 * writes it to, or reads it from, a ServiceRegistrationInfoFile in the directory named by
 * config.registration.directory. Writing takes that directory from the bootstrap config, while
 * reading takes it from the config passed in. The record holds the service base name, the host
 * from worker<N>.host, and one primary port that is registered as both the PRIMARY and the STATUS
 * port.
 */
package com.elverel.tabadmin.configuration.discovery;

import com.google.common.base.Preconditions;
import com.vallalor.service.discovery.StandardPort;
import com.elverel.config.ServiceRegistrationInfoFile;
import com.elverel.service.TabServiceEnvironment;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.tabadmin.configuration.IConfigurationSettings;
import com.elverel.tabadmin.configuration.PortConfigurationExtractor;

public class ControlAppRegistrationHelper {

    protected final TabServiceEnvironment m_tabServiceEnvironment;
    private static final String REGISTRATION_DIRECTORY_PROPERTY = "config.registration.directory";

    public ControlAppRegistrationHelper(TabServiceEnvironment tabServiceEnvironment) {
        // A null environment fails here with IllegalArgumentException rather than later when the
        // base name or instance id is read.
        Preconditions.checkArgument(tabServiceEnvironment != null, "tabServiceEnvironment is null");
        m_tabServiceEnvironment = tabServiceEnvironment;
    }
    public void writeRegistrationFile(IConfigurationSettings workgroupConfig,
                                      IConfigurationSettings bootstrapConfig)
                                        {
        ServiceRegistrationInfo regInfo = createServiceRegistrationInfo(workgroupConfig);
        String dir = bootstrapConfig.getString(REGISTRATION_DIRECTORY_PROPERTY);
        ServiceRegistrationInfoFile regInfoFile = new ServiceRegistrationInfoFile(dir);
        regInfoFile.write(regInfo);
    }

    public ServiceRegistrationInfo readRegistrationFile(IConfigurationSettings workgroupConfig) {
        String dir = workgroupConfig.getString(REGISTRATION_DIRECTORY_PROPERTY);
        ServiceRegistrationInfoFile regInfoFile = new ServiceRegistrationInfoFile(dir);
        return regInfoFile.read();
    }

    /**
     * worker_id must parse as an integer or NumberFormatException is thrown. For example,
     * worker_id "2" selects the host from worker2.host. The port comes from
     * PortConfigurationExtractor, keyed by this service's base name, the local worker's node id
     * and this instance's id.
     */
    protected ServiceRegistrationInfo createServiceRegistrationInfo(IConfigurationSettings workgroupConfig) {
        String service = m_tabServiceEnvironment.getBaseName();
        PortConfigurationExtractor portExtractor = new PortConfigurationExtractor(workgroupConfig);
        int workerId = Integer.parseInt(workgroupConfig.getString("worker_id"));
        String nodeId = portExtractor.getLocalWorkerN();
        int primaryPort = portExtractor.getPrimaryPortForServiceInstance(service,
                                                                         nodeId,
                                                                         m_tabServiceEnvironment.getInstanceId());
        return new ServiceRegistrationInfo.Builder()
                .service(service)
                .host(workgroupConfig.getString(String.format("worker%d.host", workerId)))
                .port(StandardPort.PRIMARY, primaryPort)
                .port(StandardPort.STATUS, primaryPort)
                .build();
    }

    protected TabServiceEnvironment getTabServiceEnvironment() {
        return m_tabServiceEnvironment;
    }
}
